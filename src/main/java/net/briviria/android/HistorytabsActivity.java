/*
 * Shows the user's tracked codes in an Active and an Archive tab, built from the history JSON the
 * server returns. On start, historyBuilder draws the last cached JSON (pref historyJsonString),
 * then historyAjax requests a fresh copy; each get answered with status ok is cached again and
 * redrawn. Adding, swiping and renaming all go through historyAjax, which reads the code and the
 * new name from the static fields historyTrackCode and newDescription, so callers set those first,
 * and each such action that gets an answer is chained to another get. Pulling the Active list
 * calls historyMultiTrackingAjax, which starts one trackingAjax per stale active code and counts
 * them in multiTrackingCount; the last request to finish triggers the reload. Clipboard codes are
 * offered through a Snackbar and prefilled into the add dialog, and the drawer menu navigates,
 * shares, rates and logs out.
 */
package net.briviria.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener. onCreate registers it, and authToggle registers it again
 * each time it updates the menu, so onNavigationItemSelected receives the drawer taps.
 */
public class HistorytabsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "HistorytabsActivity";
    private static final int REQUEST_CAMERA_RESULT = 1;
    /**
     * Request code handed to requestPermissions when scanner() asks for the camera.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;

    static final int DELTA = 50;

    private Activity context;

    /**
     * Both spinners are switched together. historyAjax turns both on in onStart and off after a
     * get or on failure, whichever tab started the request.
     */
    private SwipeRefreshLayout swipeLayoutActive, swipeLayoutArchive;
    private View swiperefreshActive, swiperefreshArchive;

    RelativeLayout dialog_view;
    ArrayList<HashMap<String, String>> historyList;


    /**
     * Read once when the class is loaded and shared by all instances. apiKey goes into every
     * trackingAjax URL, and secretKey is the key passed to EasyAES.decryptString for the stored
     * security key.
     */
    public  static final String apiKey = myFunctions.getApikey();
    public  static final String secretKey = myFunctions.getSecretKey();

    /**
     * Overwritten from the pref securityKeyEncrypted at the start of each trackingAjax call, so a
     * value saved elsewhere is picked up on the next request.
     */
    public static String securityKeyEncrypted = "";
    /**
     * Sent as the application query value when historyMultiTrackingAjax starts a trackingAjax
     * request.
     */
    public static final String apiAppName = "net.briviria.android.1.109";

    /**
     * Staleness threshold in minutes. An active code whose trackUpdateDiffMinutes is 60 or more
     * gets an update request, so a code last updated 59 minutes ago is skipped.
     */
    static final int defaultTrackUpdateDiffMinutes = 60; // for track update request
    /**
     * Static, so it keeps counting across activity instances. It counts pull refreshes that found
     * nothing stale; the third one shows the no-update toast and sets it back to 0.
     */
    static int refreshTrackUpdateCounter = 0;

    /**
     * 60 × 1000 = 60000 ms, passed to setTimeout on every AsyncHttpClient this class creates.
     */
    static final int httpTimeout = 60 * 1000; // milliseconds

    /**
     * These static fields act as the argument slots of historyAjax. They are shared by every
     * instance and every pending callback, so each value must be set right before the call that
     * reads it.
     */
    public static String historyTrackCode = null; // public var for historyAjax
    public static String newDescription = null; // public var for historyAjax
    public static String newTrackCode;

    /**
     * Holds one of the language labels matched in historyAjax, historyBuilder and trackingAjax.
     * Each of those reloads it from prefs, falling back to getDefaultValueByLocale.
     */
    public static String setting_events_language = "Original";


    /**
     * Cleared by historyMultiTrackingAjax when it sends nothing, or by the trackingAjax onFinish
     * that brings the count to zero.
     */
    boolean historyMultiTrackingTrigger = false; // set while a multi tracking refresh is running
    /**
     * Number of trackingAjax requests still outstanding in a pull refresh: raised once per request
     * launched and lowered in each onFinish. It is not reset when a batch starts, so the next
     * batch counts on from wherever the last one ended, normally 0.
     */
    int multiTrackingCount = 0;
    int testingCnt = 0;
    int activeTrackCodeCount = 0;
    int archiveTrackCodeCount = 0;

    float historicX = Float.NaN;
    float historicY = Float.NaN;

    Calendar c = Calendar.getInstance();
    SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Formatted once, as dd.MM.yyyy HH:mm:ss, when the activity object is created. historyBuilder
     * and the adapter measure all day and hour gaps against this moment, so the gaps do not grow
     * while the screen stays open.
     */
    String nowdatetime = dateformat.format(c.getTime());

    /**
     * Comma-prefixed list of active codes rebuilt by historyBuilder, e.g.
     * ",AB123456789,CD987654321" after two active rows. snack and the add dialog test it with
     * indexOf, which is a substring match, to skip codes already tracked.
     */
    String allTrackCodesInHistoryList = "";
    String allTrackCodesInHistoryListForGreenBg = "";

    /**
     * Stays null unless the launching intent came from the scanner; snack checks it for null
     * before suggesting anything.
     */
    public String fromActivity;

    /**
     * Kept as fields, not locals, so the add dialog's delayed description Runnable and the rename
     * dialog can still read the text after the dialog has closed.
     */
    public String addInputedTrackCode;
    public String addInputedTrackName;

    private Toolbar toolbar;

    private FloatingActionButton fab;

    /**
     * Replaced by fresh lists in onCreate, then cleared and refilled in place by historyBuilder.
     * The adapters hold these same list objects, so the swipe callbacks and long-press handlers
     * index them by the row position the adapter shows.
     */
    List<Data> dataActive = new ArrayList<>();
    List<Data> dataArchive = new ArrayList<>();

    /**
     * One row of either tab, with every value kept as a string. historyBuilder fills the fields in
     * constructor order: code, name, last operation time, operation attribute, place name, service
     * name, delivered status, awaiting flag, days in transit, days since the last operation, and
     * the merged flag.
     */
    public class Data {
        public String tc, tn, td, to, tp, ts, ds, as, it, fu, me;

        /**
         * Values are stored as given. The adapter compares ds with "1" and both as and me with
         * "true", and parses it with Long.valueOf, so it must hold digits.
         */
        Data(String tc, String tn, String td, String to, String tp, String ts, String ds, String as, String it, String fu, String merged) {
            this.tc = tc;
            this.tn = tn;
            this.td = td;
            this.to = to;
            this.tp = tp;
            this.ts = ts;
            this.ds = ds;
            this.as = as;
            this.it = it;
            this.fu = fu;
            this.me = merged;
        }
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;


    /**
     * Swipe handling for the Active list. RIGHT is the only swipe direction enabled, and since
     * onMove returns false and long-press drag is off, rows are not reordered.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallbackActive = new ItemTouchHelper.SimpleCallback(110, ItemTouchHelper.RIGHT) {

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }


        // Only a right swipe acts. The row leaves dataActive and the list at once and the server is
        // told "remove". The history reload that historyAjax chains after it rebuilds both lists.
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
        {

            if(swipeDir == ItemTouchHelper.RIGHT) {
                try {

                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row is no
                    // longer bound. dataActive.get(-1) then throws, and the catch below shows the
                    // message as a toast.
                    int position = viewHolder.getAdapterPosition();
                    String trackCode = dataActive.get(position).tc;

                    // This list is the adapter's own list, so removing from it and then calling
                    // notifyItemRemoved with the same index keeps the adapter count and the
                    // animation in step. Reversing the order would announce a removal the list has
                    // not yet had.
                    dataActive.remove(position); // remove data from dataset
                    ((RecyclerView) findViewById(R.id.recyclerviewActive)).getAdapter().notifyItemRemoved(position);
                    showToast(trackCode+" "+getResources().getText(R.string.removed_to_archive));

                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                    final String login = sharedPreferences.getString("login", null);
                    final String authKey = sharedPreferences.getString("authKey", null);

                    // historyAjax reads this static while building its params, so it is set
                    // immediately before the call, when the row is already gone from the screen.
                    historyTrackCode = trackCode; // var for historyAjax
                    historyAjax(login, authKey, "remove");

                }catch(Exception e){
                    Log.e("ItemTouchHelper Error: ", e.getMessage());
                    showToast("ItemTouch Error: "+e.getMessage());

                }
            }

        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }


    };


    /**
     * Archive list swipes: RIGHT posts remove for the code, and LEFT posts send with the toast key
     * removed_to_active. Where the code ends up afterwards comes from the server's answer to the
     * chained get.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallbackArchive = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            return false;
        }


        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
        {

            // Same steps as the Active callback, but against dataArchive and recyclerviewArchive.
            if(swipeDir == ItemTouchHelper.RIGHT) {
                try {

                    int position = viewHolder.getAdapterPosition();
                    String trackCode = dataArchive.get(position).tc;

                    dataArchive.remove(position); // remove data from dataset
                    ((RecyclerView) findViewById(R.id.recyclerviewArchive)).getAdapter().notifyItemRemoved(position);
                    showToast(trackCode+" "+getResources().getText(R.string.removed));

                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                    final String login = sharedPreferences.getString("login", null);
                    final String authKey = sharedPreferences.getString("authKey", null);

                    historyTrackCode = trackCode; // var for historyAjax
                    historyAjax(login, authKey, "remove");

                }catch(Exception e){
                    Log.e("ItemTouchHelper Error: ", e.getMessage());
                    showToast("ItemTouch Error: "+e.getMessage());

                }
            }else
            if(swipeDir == ItemTouchHelper.LEFT) {
                try {

                    int position = viewHolder.getAdapterPosition();
                    String trackCode = dataArchive.get(position).tc;

                    dataArchive.remove(position); // remove data from dataset
                    ((RecyclerView) findViewById(R.id.recyclerviewArchive)).getAdapter().notifyItemRemoved(position);
                    showToast(trackCode+" "+getResources().getText(R.string.removed_to_active));

                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                    final String login = sharedPreferences.getString("login", null);
                    final String authKey = sharedPreferences.getString("authKey", null);

                    historyTrackCode = trackCode; // var for historyAjax
                    historyAjax(login, authKey, "send");

                }catch(Exception e){
                    Log.e("ItemTouchHelper Error: ", e.getMessage());
                    showToast("ItemTouch Error: "+e.getMessage());

                }
            }

        }

    };


    /**
     * Builds the screen in a fixed order: theme, toolbar, tabs, drawer, FAB dialog, auth state and
     * lists, then the intent extras, the cached and fresh history, and finally the touch, scroll
     * and swipe handlers. The handlers attach to the RecyclerViews, not the adapters, so
     * historyBuilder swapping adapters later leaves them in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historytabs);

        // initTheme applies the dark-theme pref through AppCompatDelegate night modes once the
        // layout is set.
        initTheme();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getText(R.string.history_tracking));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing connection only shows a toast. The cached history below is still drawn, and
        // the network request still fires.
        if(!myFunctions.isConnectingToInternet(getApplicationContext())){
            showToast(getString(R.string.error_check_internet_connection));
        }


        TabHost tabHost=findViewById(R.id.tabHost);

        // setup() must run before addTab on a TabHost found by id. Tab 0 is Active and tab 1 is
        // Archive, and historyBuilder renames them by these indexes, so the order here matters.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tabActive);
        spec.setIndicator(getResources().getText(R.string.active));

        tabHost.addTab(spec);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tabArchive);
        spec2.setIndicator(getResources().getText(R.string.archive));

        tabHost.addTab(spec2);




        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle is tied to the same toolbar and to the two strings it announces when the
        // drawer opens and closes. syncState draws the icon for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 holds the version text set here and the user line that authToggle fills.
        View headerView = navigationView.getHeaderView(0);
        TextView appVersionInMenu = headerView.findViewById(R.id.appVersionInMenu);

        appVersionInMenu.setText("(1.109)");

        // These values are read once and used for the first get below. Listeners and callbacks
        // read the prefs again when they run, so they see a logout that happens in between.
        final SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        final String login = sharedPreferences.getString("login", null);
        final String authKey = sharedPreferences.getString("authKey", null);

        // The last answer saved by a successful get. It is null on first use, and the lists then
        // stay empty until the fresh request returns.
        final String historyJsonString = sharedPreferences.getString("historyJsonString", null);


        // Besides a user tap, this listener also runs through performClick when the screen is
        // opened from the scanner.
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // historyAjax reads historyTrackCode, so it is emptied here before the dialog
                    // fills it again. This also keeps the add-tracking confirmation further down
                    // in onCreate from showing.
                    historyTrackCode = ""; // clear var for AlertDialog for tracking inputbox
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistorytabsActivity.this);

                    LayoutInflater inflater = HistorytabsActivity.this.getLayoutInflater();
                    final View mView = inflater.inflate(R.layout.dialog_add_track_code, null);
                    final View contentView = inflater.inflate(R.layout.dialog_add_track_code_title, null);

                    final EditText addTrackCode = mView.findViewById(R.id.addTrackCode);

                    // fill add Track Code input with last copied
                    if (myFunctions.getClipboardText(getApplicationContext()) != null && isAuthorised()){
                        // Prefill runs only for a signed-in user with clipboard text. Whitespace
                        // is stripped first, so "AB 1234 5678 9" becomes "AB123456789" (11
                        // characters) before it is tested.
                        String clipboardTrackCode = myFunctions.getClipboardText(getApplicationContext()).replaceAll("\\s+", "");

                        // This key differs from the one snack uses, so a code the Snackbar has
                        // already offered can still be prefilled here once, and the other way
                        // round.
                        String lastClipboardTrackCode = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).getString("lastClipboardTrackCode_2", null);

                        // The pattern accepts 9 to 30 digits and capital letters: "AB123456789"
                        // passes, "ab123456789" fails on case, and "AB1234" fails on length. Only
                        // a code that passes is saved, so a failing clipboard is tested again next
                        // time.
                        if (!clipboardTrackCode.equals(lastClipboardTrackCode) && clipboardTrackCode.matches("^[0-9A-Z]{9,30}$")) {
                            // save to pref to do not suggest twice
                            SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                            editor.putString("lastClipboardTrackCode_2", clipboardTrackCode);
                            // commit writes synchronously, so the key is stored before the dialog
                            // opens.
                            editor.commit();

                            // A code already in the Active list is remembered but not prefilled.
                            // Archived codes are not in allTrackCodesInHistoryList, so they can
                            // still be prefilled.
                            if (allTrackCodesInHistoryList.indexOf(clipboardTrackCode) < 0) {
                                addTrackCode.setText(clipboardTrackCode);
                            }

                        }

                        // move carret to end of string line
                        int pos = addTrackCode.getText().length();
                        // Runs whenever the outer check passed, even when nothing was prefilled;
                        // both bounds are then 0.
                        addTrackCode.setSelection(pos, pos);
                    }

                    alertDialogBuilder.setView(mView);
                    alertDialogBuilder.setCustomTitle(contentView);

                    // The scan icon sits in the view passed to setCustomTitle, so its listener is
                    // attached to that title view.
                    ImageView imageButton = contentView.findViewById(R.id.imageViewBarcodeScan);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            try {
                                // The icon flips 360 degrees around X in 400 ms at a constant
                                // rate. The phone vibrates for 20 ms when the animation starts,
                                // and the scanner opens when it ends, so the scan waits for the
                                // animation.
                                view.animate()
                                        .rotationX(360.0f)
                                        .setDuration(400)
                                        .setInterpolator(new LinearInterpolator())
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                                vibe.vibrate(20);
                                            }
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                // rotationX(360) animates to an absolute angle.
                                                // Without this reset, a second tap would start at
                                                // 360 and show no flip.
                                                view.setRotationX(0.0f); // back to base
                                                scanner();
                                            }
                                        });

                            } catch (Exception e) {
                                // Any failure while setting up the animation is shown as a toast,
                                // and the scanner does not open.
                                showToast("Vibrate error "+e.getMessage());
                            }



                        }
                    });


                    alertDialogBuilder.setPositiveButton(getResources().getText(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    EditText addTrackCode = mView.findViewById(R.id.addTrackCode);
                                    // Whitespace is removed from the code, as in the prefill,
                                    // while the name is kept as typed.
                                    addInputedTrackCode = addTrackCode.getText().toString().replaceAll("\\s+", "");


                                    EditText addTrackName = mView.findViewById(R.id.addTrackName);
                                    addInputedTrackName = addTrackName.getText().toString();


                                    Log.i("add_track_code_dialog", addInputedTrackCode);
                                    Log.i("add_track_code_dialog", addInputedTrackName);

                                    // An empty code sends nothing; only the error marker is set on
                                    // the field.
                                    if (!TextUtils.isEmpty(addInputedTrackCode)) {
                                        // add new tracking

                                        SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                        final String login = sharedPreferences.getString("login", null);
                                        final String authKey = sharedPreferences.getString("authKey", null);

                                        historyTrackCode = addInputedTrackCode; // var for historyAjax
                                        // The add and the optional description are two separate
                                        // posts, and each one chains its own get.
                                        historyAjax(login, authKey, "send");

                                        // send description if exist
                                        if (!TextUtils.isEmpty(addInputedTrackName)) {
                                            // The description goes out 1500 ms after the add
                                            // request so that it reaches the server after the code
                                            // exists there. historyTrackCode is set again inside
                                            // because another call may have replaced the static
                                            // value in the meantime.
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            Log.i("SEND DESCRIPTIONS", addInputedTrackCode);
                                                            historyTrackCode = addInputedTrackCode; // var for historyAjax
                                                            newDescription = addInputedTrackName; // var for historyAjax
                                                            historyAjax(login, authKey, "description");
                                                        }
                                                    },
                                                    1500);
                                        }



                                    } else {
                                        addTrackCode.setError(getString(R.string.error_field_required));
                                    }
                                }
                            });


                    // Cancel does nothing itself; the dialog closes on either button.
                    alertDialogBuilder.setNegativeButton(getResources().getText(R.string.action_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // getButton returns null until the dialog is shown, so the colour is set after
                    // show().
                    AlertDialog alertDialog = alertDialogBuilder.show();
                    final Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    buttonOk.setTextColor(getResources().getColor(R.color.colorPrimary));

                }catch (Exception e){
                    // Any exception while building the dialog is only logged, and the FAB then
                    // does nothing visible.
                    Log.i("add dialog Exception: ", e.getMessage());
                }
            }
        });





        // The drawer items and the header line follow the stored credentials.
        if(isAuthorised()){
            authToggle(true);
        }else{
            authToggle(false);
        }


        swiperefreshActive = findViewById(R.id.swiperefreshActive);
        swiperefreshArchive = findViewById(R.id.swiperefreshArchive);

        historyList = new ArrayList<HashMap<String, String>>();

        // Fresh lists here, although the field initialisers already made a pair; historyBuilder
        // refills whichever pair is current.
        dataActive = new ArrayList<>();
        dataArchive = new ArrayList<>();


        swipeLayoutActive = findViewById(R.id.swiperefreshActive);
        // The same three-colour spinner is used on both tabs.
        swipeLayoutActive.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green), getResources().getColor(R.color.skyblue));

        swipeLayoutArchive = findViewById(R.id.swiperefreshArchive);
        swipeLayoutArchive.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green), getResources().getColor(R.color.skyblue));



        // finish() does not stop onCreate. The code below keeps running, so each later step that
        // needs a login checks isAuthorised again.
        if (!isAuthorised()) {
            openSigninActivity();
            finish();
        }


        // The FAB tutorial is shown only to a signed-in user.
        if(isAuthorised()) {
            showCase(); // instructions
        }

        // receive intent from ScannerActivity
        Intent intent = getIntent();
        // The value is null when the extra is absent and "" when the screen is opened from the
        // drawer; both skip the add prompt below. Any other value is offered for adding.
        historyTrackCode = intent.getStringExtra("trackCode");
        String fromActivity = intent.getStringExtra("fromActivity");
        if(fromActivity != null){
            // contains is used, so any launcher value that holds "scannerActivity" takes this
            // path.
            if(fromActivity.contains("scannerActivity")) {
                this.fromActivity = fromActivity; // snack() offers nothing on top of the add dialog
                String scannerTrackCode = intent.getStringExtra("scannedTrackCode");

                // Sets clipboard and calls the add dialog
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("clipboardTrackCode", scannerTrackCode);
                // The scanned code goes onto the clipboard because the add dialog fills its field
                // from there. It still has to pass the same pattern and the
                // lastClipboardTrackCode_2 check.
                clipboard.setPrimaryClip(clipData);
                // performClick runs the FAB listener immediately, and that listener sets
                // historyTrackCode to "". So the confirmation below is skipped, and the scanned
                // code is offered only through the add dialog, which reads it back from the
                // clipboard.
                fab.performClick();

            }
        }



        // A non-empty trackCode extra from any other launcher leads to this yes/no prompt, and No
        // leaves the list as it is.
        if(historyTrackCode != null) {
            if (!historyTrackCode.equals("")) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(historyTrackCode)
                        .setMessage(getResources().getText(R.string.q_add_tracking_number))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {

                                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                    final String login = sharedPreferences.getString("login", null);
                                    final String authKey = sharedPreferences.getString("authKey", null);

                                    // The code comes from historyTrackCode as it stands when Yes
                                    // is tapped.
                                    historyAjax(login, authKey, "send");

                                } catch (Exception e) {
                                    Log.i("historyAjaxSend : ", e.getMessage());
                                }
                            }
                        }).create().show();

            }
        }





        // show cached history, then request a fresh one
        try {
            // Drawing the cache first gives the lists content before the network answers. A
            // failure here is only logged, and the fresh get still runs.
            if (historyJsonString != null && isAuthorised()) {
                historyBuilder(historyJsonString);
            }
        }catch (Exception e){
            Log.i("historyBuilder: ", e.getMessage());
        }

        try {
            if (isAuthorised()) {
                // This get redraws both tabs and replaces the cache when it returns status ok.
                historyAjax(login, authKey, "get");
            }
        }catch(Exception e){
            Log.i("historyAjax: ", e.getMessage());
        }

        // Request on swipe down to update all active
        swipeLayoutActive.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                final String login = sharedPreferences.getString("login", null);
                final String authKey = sharedPreferences.getString("authKey", null);


                // While a batch is running, a second pull only shows a please-wait toast. The
                // trigger is cleared when the batch ends in historyMultiTrackingAjax or in the
                // last trackingAjax onFinish.
                if(historyMultiTrackingTrigger == false) {
                    historyMultiTrackingAjax();
                }else{
                    showToast(String.valueOf(getResources().getText(R.string.please_wait)));
                }

            }
        });

        // Request on swipe down to update all archive
        swipeLayoutArchive.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                final String login = sharedPreferences.getString("login", null);
                final String authKey = sharedPreferences.getString("authKey", null);

                // The Archive pull only reloads the list and starts no per-code updates.
                historyAjax(login, authKey, "get");


            }
        });


        RecyclerView recyclerViewActive = findViewById(R.id.recyclerviewActive);
        RecyclerView recyclerViewArchive = findViewById(R.id.recyclerviewArchive);

        // Taps and long presses are detected by CustomRVItemTouchListener, which passes the row
        // view and its layout position.
        recyclerViewActive.addOnItemTouchListener(new CustomRVItemTouchListener(this, recyclerViewActive, new RecyclerViewItemClickListener() {


            @Override
            public void onClick(View view, final int position) {

                // The code and name are read from the row's text views, so an unnamed code passes
                // the no_description placeholder text as trackName.
                final TextView tcTextView = view.findViewById(R.id.tc);
                final String trackCodeSelected = tcTextView.getText().toString();

                final TextView tnTextView = view.findViewById(R.id.tn);
                final String trackNameSelected = tnTextView.getText().toString();

                Intent intent = new Intent(HistorytabsActivity.this, TrackingActivity.class);
                intent.putExtra("trackCode", trackCodeSelected);
                intent.putExtra("trackName", trackNameSelected);
                // fromTab tells the tracking screen which list the row came from: active here,
                // archive in the Archive handler.
                intent.putExtra("fromTab", "active");
                HistorytabsActivity.this.startActivity(intent);

            }

            @Override
            public void onLongClick(View view, final int position) {

                // The position comes from the layout, and dataActive is indexed with it. The row's
                // code and name are captured as finals for the OK handler.
                Data d = dataActive.get(position);
                final String trackCodeSelectedForDesc = d.tc;
                final String tn = d.tn;

                try {
                    // Cleared so the slot holds no earlier code while the dialog is open; OK sets
                    // it again.
                    historyTrackCode = ""; // clear vars for AlertDialog for tracking inputbox
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistorytabsActivity.this);

                    LayoutInflater inflater = HistorytabsActivity.this.getLayoutInflater();
                    final View mView = inflater.inflate(R.layout.dialog_edit_track_name, null);
                    final View contentView = inflater.inflate(R.layout.dialog_edit_track_name_title, null);

                    final EditText addTrackName = mView.findViewById(R.id.addTrackName);


                    // The field starts empty for unnamed codes, because the placeholder text that
                    // historyBuilder puts into tn is not copied into it.
                    if (!TextUtils.isEmpty(tn)) {

                        if (!tn.equals(HistorytabsActivity.this.getResources().getText(R.string.no_description))) {

                            addTrackName.setText(tn);
                            // move carret to end of string line
                            int pos = addTrackName.getText().length();
                            addTrackName.setSelection(pos, pos);

                        }

                    }


                    alertDialogBuilder.setView(mView);
                    alertDialogBuilder.setCustomTitle(contentView);


                    alertDialogBuilder.setPositiveButton(getResources().getText(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {


                                    EditText addTrackName = mView.findViewById(R.id.addTrackName);
                                    // An empty field is still sent, so clearing the text posts an
                                    // empty description.
                                    addInputedTrackName = addTrackName.getText().toString();


                                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                    final String login = sharedPreferences.getString("login", null);
                                    final String authKey = sharedPreferences.getString("authKey", null);


                                        // Send Description
                                        historyTrackCode = trackCodeSelectedForDesc; // var for historyAjax
                                        // Both static slots are set right before the call that
                                        // reads them.
                                        newDescription = addInputedTrackName; // var for historyAjax
                                        historyAjax(login, authKey, "description");



                                }
                            });


                    alertDialogBuilder.setNegativeButton(getResources().getText(R.string.action_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.show();
                    final Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    buttonOk.setTextColor(getResources().getColor(R.color.colorPrimary));

                }catch (Exception e){
                    Log.i("add dialog Exception: ", e.getMessage());
                }




            }
        }));

        recyclerViewArchive.addOnItemTouchListener(new CustomRVItemTouchListener(this, recyclerViewArchive, new RecyclerViewItemClickListener() {


            @Override
            public void onClick(View view, final int position) {

                final TextView tcTextView = view.findViewById(R.id.tc);
                final String trackCodeSelected = tcTextView.getText().toString();

                final TextView tnTextView = view.findViewById(R.id.tn);
                final String trackNameSelected = tnTextView.getText().toString();

                Intent intent = new Intent(HistorytabsActivity.this, TrackingActivity.class);
                intent.putExtra("trackCode", trackCodeSelected);
                intent.putExtra("trackName", trackNameSelected);
                intent.putExtra("fromTab", "archive");
                HistorytabsActivity.this.startActivity(intent);

            }

            @Override
            public void onLongClick(View view, final int position) {

                // Archive rows use a two-step flow: first a yes/no question, then a plain EditText
                // dialog.
                Data d = dataArchive.get(position);
                final String trackCodeSelectedForDesc = d.tc;

                new android.app.AlertDialog.Builder(HistorytabsActivity.this)
                        .setTitle(trackCodeSelectedForDesc)
                        .setMessage(getResources().getText(R.string.q_add_change_descriptions))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {

                                    final EditText txtDesc = new EditText(HistorytabsActivity.this);
                                    // Prefilled with the stored name as it is, so an unnamed code
                                    // starts with the placeholder text. position is the value
                                    // captured at the long press.
                                    txtDesc.setText(dataArchive.get(position).tn, TextView.BufferType.EDITABLE);

                                    new android.app.AlertDialog.Builder(HistorytabsActivity.this)
                                            .setTitle(HistorytabsActivity.this.getResources().getText(R.string.description) + " ")
                                            .setMessage(HistorytabsActivity.this.getResources().getText(R.string.action_add_description_2))
                                            .setView(txtDesc)
                                            .setPositiveButton(HistorytabsActivity.this.getResources().getText(R.string.action_ok), new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {

                                                    Log.i("AlertDialog", trackCodeSelectedForDesc);
                                                    Log.i("AlertDialog", txtDesc.getText().toString());

                                                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                                    final String login = sharedPreferences.getString("login", null);
                                                    final String authKey = sharedPreferences.getString("authKey", null);

                                                    historyTrackCode = trackCodeSelectedForDesc; // var for historyAjax
                                                    newDescription = txtDesc.getText().toString(); // var for historyAjax

                                                    // Same description action as the Active rename; its
                                                    // chained get redraws the row.
                                                    historyAjax(login, authKey, "description");

                                                }
                                            }).setNegativeButton(HistorytabsActivity.this.getResources().getText(R.string.action_cancel), new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    }).show();

                                } catch (Exception e) {
                                }
                            }
                        }).setNegativeButton(HistorytabsActivity.this.getResources().getText(R.string.action_cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();


            }
        }));

        recyclerViewActive.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A scroll step of more than 30 px down hides the FAB, and more than 15 px up
                // shows it. A step in between, such as dy = 20, leaves it as it is.
                if (dy > 30) {
                    if(fab.isShown())
                        fab.hide();
                }else
                if (dy < -15) {
                    if(!fab.isShown())
                        fab.show();
                }


            }
        });

        // The Archive list uses the same hide and show thresholds and acts on the same FAB.
        recyclerViewArchive.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 30) {
                    if(fab.isShown())
                        fab.hide();
                }else
                if (dy < -15) {
                    if(!fab.isShown())
                        fab.show();
                }


            }
        });

        // Each list gets its own ItemTouchHelper and callback, so the two tabs keep different
        // swipe rules.
        ItemTouchHelper helper = new ItemTouchHelper(simpleItemTouchCallbackActive);
        helper.attachToRecyclerView(recyclerViewActive);

        ItemTouchHelper helper2 = new ItemTouchHelper(simpleItemTouchCallbackArchive);
        helper2.attachToRecyclerView(recyclerViewArchive);

    }


    /**
     * Short toast on the application context rather than on a dialog's context.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

    }


    /**
     * Posts one history action to the url_history endpoint. The track code for "send" and
     * "remove", and the element id for "description", come from the static historyTrackCode
     * field, and the new text comes from newDescription. Callers must set these right before the
     * call. Every successful action other than "get" is followed by a "get" that rebuilds both
     * lists.
     */
    public void historyAjax(String login, String authKey, final String action){

        // The endpoint URL is a string resource. Every action goes to the same address and differs
        // only in its params.
        String url = getResources().getText(R.string.url_history).toString();

        // A new client is made for each call, each with the 60 s timeout.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout); // timeout for AsyncHttpClient request


        RequestParams params = new RequestParams();

        // Credentials and the action go into every request; the remaining params depend on the
        // action.
        params.put("checkLogin", login);
        params.put("checkAuthKey", authKey);
        params.put("action", action);


        // send and remove carry the code as trackCode. description carries it as element_id, with
        // the new text as update_value. get carries neither.
        if(action.equals("send")) {
            params.put("trackCode", HistorytabsActivity.historyTrackCode);
        }else
        if(action.equals("remove")) {
            params.put("trackCode", HistorytabsActivity.historyTrackCode);
        }else
        if(action.equals("description")) {
            params.put("element_id", HistorytabsActivity.historyTrackCode);
            params.put("update_value", newDescription);
        }


        // add sort params
        SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // Only the two exact values asc and desc add a sorting param, so a missing pref, as after
        // the sort-cancel item, sends none.
        String historySorting = sharedPreferences.getString("historySorting", null);

        if (historySorting != null) {
            if (historySorting.equals("asc")) {
                params.put("sorting", "asc");
            } else if (historySorting.equals("desc")) {
                params.put("sorting", "desc");
            }
        }


        // settings for events language
        SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // Reloaded on each call, so a changed setting applies to the next request.
        setting_events_language = sharedPref.getString("setting_events_language", getDefaultValueByLocale());

        // Label-to-code table: English gives en, Deutsch gives de, Original gives the literal text
        // null, and Русский or any label not listed keeps the default ru.
        String lng = "ru"; // language code

        if (setting_events_language.equals("Русский")) {
            // send as is
        } else if (setting_events_language.equals("English")) {
            lng = "en";
        } else if (setting_events_language.equals("Українська")) {
            lng = "uk";
        } else if (setting_events_language.equals("Português")) {
            lng = "pt";
        }else if (setting_events_language.equals("Italiano")) {
            lng = "it";
        } else if (setting_events_language.equals("Español")) {
            lng = "es";
        } else if (setting_events_language.equals("Français")) {
            lng = "fr";
        } else if (setting_events_language.equals("Deutsch")) {
            lng = "de";
        } else if (setting_events_language.equals("Polski")) {
            lng = "pl";
        } else if (setting_events_language.equals("Nederlands")) {
            lng = "nl";
        } else if (setting_events_language.equals("Original")) {
            lng = "null";
        }

        params.put("lng", lng);


        // The handler is created on the main thread here, and AsyncHttpResponseHandler delivers
        // callbacks on that thread's looper by default, so the callbacks can touch views.
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // onStart switches both spinners on, whatever the action.
                swipeLayoutActive.setRefreshing(true);
                swipeLayoutArchive.setRefreshing(true);
            }

            public void onRetry() {
                showToast("Request was retried");

            }

            // The spinners are not stopped here. A get stops them after parsing, and a non-get
            // leaves them on for its chained get.
            @Override
            public void onFinish() {

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("trackingAjax error", String.valueOf(error));
                // On a network or HTTP failure only the spinners stop. No get is chained, and the
                // user sees nothing.
                swipeLayoutActive.setRefreshing(false);
                swipeLayoutArchive.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The response bytes are decoded as UTF-8; the catch at the end handles
                    // UnsupportedEncodingException.
                    String jsonStr = new String(responseBody, "UTF-8");


                    if (action.equals("get")) {

                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            String statusMessage = jsonObj.getString("status");

                            // Only status ok both redraws the lists and replaces the cache; an
                            // error or unknown status leaves the screen and the cache as they
                            // were.
                            if(statusMessage.equals("ok")) {

                                historyBuilder(jsonStr);

                                // save jsonStr to pref historyJsonString
                                SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("historyJsonString", jsonStr);
                                // commit stores the answer synchronously. historyMultiTrackingAjax
                                // and trackingFromNotification read this cached copy later.
                                editor.commit();

                            }else
                            if(statusMessage.equals("error")){
                                Log.i("statusMessage: ", statusMessage);
                                Toast.makeText(getApplicationContext(), jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Unknown connect error",
                                        Toast.LENGTH_SHORT).show();
                            }


                        } catch (final JSONException e) {

                            Log.i("JSONException", "json parsing error: " + e.getMessage());
                            Log.i("JSONException", jsonStr);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });


                        }

                        // Placed after the try block, so the spinners stop after any get answer,
                        // whether it parsed as ok, error or not at all.
                        swipeLayoutActive.setRefreshing(false);
                        swipeLayoutArchive.setRefreshing(false);

                    }else{

                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            String statusMessage = jsonObj.getString("status");

                            // For the other actions only an error status is shown. ok needs no
                            // handling, because the chained get redraws the lists.
                            if(statusMessage.equals("error")){
                                Log.i("statusMessage: ", jsonObj.getString("message"));
                                Toast.makeText(getApplicationContext(), jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }


                        } catch (final JSONException e) {


                            Log.i("JSONException", "json parsing error: " + e.getMessage());
                            Log.i("JSONException", jsonStr);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });


                        }

                        // Notify - update list
                        // 1 - get login/pass from prefs

                        SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        final String login = sharedPreferences.getString("login", null);
                        final String authKey = sharedPreferences.getString("authKey", null);

                        // This get follows every non-get answer, including an error status or a
                        // body that does not parse, because it sits after the try block. Only
                        // onFailure skips it.
                        historyAjax(login, authKey, "get");



                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }


        });


    }



    /**
     * Offers the clipboard code as a one-tap add. It runs 750 ms after each onResume and stops at
     * the first failed condition: signed in, not opened from the scanner, different from the last
     * suggested code, not already active, and matching the code pattern.
     */
    public void snack(){

        try {
            if (myFunctions.getClipboardText(getApplicationContext()) != null && isAuthorised() && fromActivity == null) {
                // Whitespace is stripped, so the comparisons and the request use the compact form.
                final String clipboardTrackCode = myFunctions.getClipboardText(getApplicationContext()).replaceAll("\\s+", "");

                final String lastClipboardTrackCode = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).getString("lastClipboardTrackCode", null);

                // Example: clipboard "AB123456789" that was suggested last time stops here. A new
                // "AB123456789" passes, is saved and shows the bar. "hello" fails the pattern, is
                // not saved, and is checked again on the next resume.
                if (!clipboardTrackCode.equals(lastClipboardTrackCode)) {

                    if (allTrackCodesInHistoryList.indexOf(clipboardTrackCode) < 0) {

                        if (clipboardTrackCode.matches("^[0-9A-Z]{9,30}$")) {


                            // save to pref to do not suggest twice
                            SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                            // Saved before the bar is shown, so the code is not offered again even
                            // if the user ignores the bar.
                            editor.putString("lastClipboardTrackCode", clipboardTrackCode);
                            editor.commit();


                            final View contentView = findViewById(R.id.coordinatorLayout);
                            // setDuration(7000) overrides LENGTH_INDEFINITE, so the offer stays
                            // for 7 seconds. The bar is attached to coordinatorLayout.
                            Snackbar snackbar = Snackbar.make(contentView, getResources().getText(R.string.add) + " " + clipboardTrackCode + "?", Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(Color.GREEN)
                                    .setAction(getResources().getText(R.string.action_yes), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {


                                            SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                            final String login = sharedPreferences.getString("login", null);
                                            final String authKey = sharedPreferences.getString("authKey", null);

                                            // The static slot is set inside the click, at the
                                            // moment the request is built.
                                            historyTrackCode = clipboardTrackCode;
                                            historyAjax(login, authKey, "send");


                                            String addMsg = getResources().getText(R.string.tracking_number_added).toString();
                                            // Each "..." in the resource text is replaced by the
                                            // code; text without it is shown unchanged.
                                            addMsg = addMsg.replace("...", String.valueOf(clipboardTrackCode)); // put the track code in place of "..."

                                            // Show message as Snackbar
                                            Snackbar.make(contentView, addMsg, Snackbar.LENGTH_LONG).show();
                                        }
                                    })
                                    .setDuration(7000);

                            snackbar.show();


                        } // matches

                    } // indexOf

                }//equals

            }
        }catch(Exception e){
            // Any failure, such as a clipboard read error, is only logged.
            Log.i("getClipboardText: ", "Exception: "+e.getMessage());
        }
    }



    /**
     * Decides which codes to refresh from the cached history rather than a fresh get, so the ages
     * are those from the last successful get. Each stale active code gets a trackingAjax update
     * with auto=true, and the reload comes from the last onFinish.
     */
    public void historyMultiTrackingAjax(){

        // activate on swipe action and update list if not active trigger

        historyMultiTrackingTrigger = true;

        // Started here for the whole batch. It stops below when nothing is sent, or after the
        // reload that ends the batch.
        swipeLayoutActive.setRefreshing(true);


        // GET SHARED HISTORY LIST STRING
        final SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        String historyJsonString = sharedPreferences.getString("historyJsonString", null);

        if(historyJsonString != null) {

            try {

                JSONObject obj = new JSONObject(historyJsonString);
                String status = obj.getString("status");


                if (status.equals("ok")) {

                    JSONArray infoDetailsArray = obj.getJSONArray("infoData");

                    // Starts at 9999999 and after the loop holds the smallest
                    // trackUpdateDiffMinutes seen, archived codes included. It is used only in the
                    // no-update toast.
                    int minTrackUpdateDiffMinutes = 9999999;

                    for (int i = 0; i < infoDetailsArray.length(); i++) {


                        JSONObject infoDetails = infoDetailsArray.getJSONObject(i);


                        String trackCode = infoDetails.getString("trackCode");
                        String trackUpdateDateTime = infoDetails.getString("trackUpdateDateTime");
                        // getInt throws if the key is missing or not numeric, which ends the loop
                        // in the JSONException catch. Requests already started still finish and
                        // count down.
                        int trackUpdateDiffMinutes = infoDetails.getInt("trackUpdateDiffMinutes");
                        int currentTrackCodeStatus = infoDetails.getInt("status"); // 1 - active, 0 - archive

                        Log.i("MultiTracking", trackCode + " currentTrackCodeStatus: " + currentTrackCodeStatus);
                        Log.i("MultiTracking", trackCode + " trackUpdateDiffMinutes: " + trackUpdateDiffMinutes);


                        // If the track code was Updated earlier than 60 minutes ago
                        if (trackUpdateDiffMinutes >= defaultTrackUpdateDiffMinutes) {

                            // Example: an active code (status 1) updated 75 minutes ago gets a
                            // request, and one at 30 minutes does not. An archived code at 200
                            // minutes gets none but still feeds the minimum.
                            String action = "update";

                            // run ajax only for active
                            if (currentTrackCodeStatus == 1) {

                                // Raised before the request starts. Callbacks run later on the
                                // main thread, so every increment in this loop happens before any
                                // onFinish lowers the count.
                                multiTrackingCount = multiTrackingCount + 1;

                                Log.i("MultiTracking", trackCode + " diffMin: " + trackUpdateDiffMinutes + " count: " + multiTrackingCount);

                                // auto=true marks these requests as automatic in the tracking URL.
                                trackingAjax(apiKey, apiAppName, trackCode, action, true);
                            }

                        }

                        if (trackUpdateDiffMinutes < minTrackUpdateDiffMinutes) {
                            minTrackUpdateDiffMinutes = trackUpdateDiffMinutes;
                            Log.i("MultiTracking", trackCode + " trackUpdateDiffMinutes: " + trackUpdateDiffMinutes + " minTrackUpdateDiffMinutes: " +  trackUpdateDiffMinutes);
                        }


                    }



                    // The toast shows the current count, e.g. 3 stale active codes give 3.
                    if (multiTrackingCount > 0) {
                        showToast(getResources().getText(R.string.track_numbers_in_progress)+"  "+multiTrackingCount+" ");
                    }



                    // With nothing stale the batch ends here: the spinner goes off, the trigger is
                    // cleared, and a plain get reloads the lists.
                    if (multiTrackingCount == 0) {

                        swipeLayoutActive.setRefreshing(false);
                        historyMultiTrackingTrigger = false;

                        refreshTrackUpdateCounter++;

                        // Example: if the freshest code was updated 12 minutes ago, "60" in the
                        // text is replaced by "12". Only every third refresh without stale codes
                        // shows this, since the counter is reset only here.
                        if (refreshTrackUpdateCounter == 3) {
                            showToast(
                                    ((String) getResources().getText(R.string.no_update_required))
                                            .replace("60", String.valueOf(minTrackUpdateDiffMinutes))
                            );
                            refreshTrackUpdateCounter = 0;
                        }

                        SharedPreferences sharedPreferences2 = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        final String login = sharedPreferences2.getString("login", null);
                        final String authKey = sharedPreferences2.getString("authKey", null);

                        historyAjax(login, authKey, "get");
                    }


                }else
                if(status.equals("error")){
                    String statusMessage = obj.getString("message");
                    Log.i("statusMessage: ", statusMessage);

                    // Messages are compared in lower case and by substring, so "Invalid API key."
                    // matches. These three open the update dialog; any other message is shown as a
                    // toast.
                    if(
                            statusMessage.toLowerCase().contains("please update your app")
                            ||
                            statusMessage.toLowerCase().contains("invalid api key")
                            ||
                            statusMessage.toLowerCase().contains("non-existent api key")
                    ){

                        need_update_app_alert_dialog();


                    }else {
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(getApplicationContext(),
                            "Unknown connect error",
                            Toast.LENGTH_SHORT).show();
                }


            } catch (final JSONException e) {

                Log.i("JSONException", "json parsing error: " + e.getMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


            }



        }

        // No cached history, an error status or an unreadable cache sends no request either, so
        // no onFinish will reset the trigger and the spinner.
        if (multiTrackingCount == 0) {
            swipeLayoutActive.setRefreshing(false);
            historyMultiTrackingTrigger = false;
        }

    }


    /**
     * Turns one history JSON into the two tab lists. It clears dataActive and dataArchive, adds
     * one Data per infoData entry, renames the tabs with their counts and installs new adapters.
     * It is called with the cache from onCreate and with each get answered with status ok.
     */
    public void historyBuilder(String jsonStr){

        // settings for events language
        SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // Read before parsing, because the language decides which lastPoint keys are used.
        setting_events_language = sharedPref.getString("setting_events_language", getDefaultValueByLocale());


        // A null string does nothing and leaves the lists as they are.
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                String status = obj.getString("status");
                Log.i("status: ", status);


                    if (status.equals("ok")) {

                        JSONArray infoDetailsArray = obj.getJSONArray("infoData");

                        int activeCounter = 0;
                        int archiveCounter = 0;

                        // Cleared in place, because the adapters, swipe callbacks and long-press
                        // handlers all reference these same lists.
                        dataActive.clear();
                        dataArchive.clear();

                        allTrackCodesInHistoryList = "";

                        for (int i = 0; i < infoDetailsArray.length(); i++) {

                            JSONObject infoDetails = infoDetailsArray.getJSONObject(i);

                            // Read data from JSON
                            String trackCode = infoDetails.getString("trackCode");
                            // getString throws JSONException for a missing key. That ends the
                            // loop, so the tab renaming and adapter setup below are skipped for
                            // this call, and the lists stay as far as they were filled.
                            String trackName = infoDetails.getString("track_name");


                            if (trackName.equals("")) {
                                // Unnamed codes get the no_description text. The dialogs and the
                                // adapter compare against this text to tell unnamed rows apart.
                                trackName = String.valueOf(getResources().getText(R.string.no_description));
                            }

                            String historyTrackUpdateDateTime = infoDetails.getString("trackUpdateDateTime");
                            String historyTrackCreationDateTime = infoDetails.getString("trackCreationDateTime");


                            String firstDeliveryDateTime = infoDetails.getString("firstDeliveryDateTime");


                            // Get last element
                            JSONObject lastPoint = infoDetails.getJSONObject("lastPoint");
                            String lastPointEventDateTime = lastPoint.getString("eventDateTime").trim();
                            String lastPointOperationDateTime = lastPoint.getString("operationDateTime").trim();
                            String lastPointOperationType = lastPoint.getString("operation").trim();
                            String lastPointOperationAttribute = lastPoint.getString("operationAttribute").trim();
                            String lastPointOperationPlaceName = lastPoint.getString("operationPlaceName").trim();


                            // Original reads the ...Original keys and any other setting reads the
                            // ...Translated keys, replacing the values read just above.
                            if (setting_events_language.equals("Original"))
                            {
                                lastPointOperationAttribute = lastPoint.getString("operationAttributeOriginal").trim();
                                lastPointOperationPlaceName = lastPoint.getString("operationPlaceNameOriginal").trim();
                            } else {
                                lastPointOperationAttribute = lastPoint.getString("operationAttributeTranslated").trim();
                                lastPointOperationPlaceName = lastPoint.getString("operationPlaceNameTranslated").trim();
                            }

                            String lastPointOperationAttributeInformation = lastPoint.getString("operationAttributeInformation").trim();
                            String lastPointOperationPlacePostalCode = lastPoint.getString("operationPlacePostalCode").trim();
                            // The service name is trimmed and then shortened by fixed
                            // replacements, e.g. "Post (fake)" becomes "Post".
                            String lastPointOperationServiceName = lastPoint.getString("serviceName").trim();
                            lastPointOperationServiceName = lastPointOperationServiceName.replace("AliExpress Standard Shipping", "AliExpress");// название службы пытаемся прировнять к коммерческому виду
                            lastPointOperationServiceName = lastPointOperationServiceName.replace(" (fake)", "");// remove temporary label
                            lastPointOperationServiceName = lastPointOperationServiceName.replace(" (Международная)", "");
                            lastPointOperationServiceName = lastPointOperationServiceName.replace(" (Внутренняя)", "");
                            lastPointOperationServiceName = lastPointOperationServiceName.replace(" (Pickpoint)", "");// remove temporary label


                            String trackStatus = infoDetails.getString("status");
                            String deliveredStatus = infoDetails.getString("deliveredStatus");
                            String awaitingStatus = infoDetails.getString("awaiting"); // ready for delivery, ready for pick up


                            String daysInRoad = "0";
                            String daysFromLastDate = "0";

                            // count days in road

                            if(!deliveredStatus.equals("1")) {

                                // For an undelivered code (deliveredStatus other than "1"), days
                                // are counted from the first delivery time to nowdatetime; for a
                                // delivered one they end at the last operation time.
                                daysInRoad = String.valueOf(myFunctions.betweenDate(firstDeliveryDateTime, nowdatetime, true));

                            }else {
                                // was delivered
                                daysInRoad = String.valueOf(myFunctions.betweenDate(firstDeliveryDateTime, lastPointOperationDateTime, true));

                            }

                            // Days since the last operation always end at nowdatetime, whether the
                            // code is delivered or not.
                            daysFromLastDate = String.valueOf(myFunctions.betweenDate(lastPointOperationDateTime, nowdatetime, true));


                            // Kept as the raw string; the adapter shows the merged block only for
                            // "true".
                            String mergedStatus = infoDetails.getString("merged");

                            // Status "1" goes to Active; any other value, including "0", goes to
                            // Archive.
                            if (trackStatus.equals("1")) {

                                // Only active codes join this string, so the clipboard checks
                                // ignore archived ones.
                                allTrackCodesInHistoryList = allTrackCodesInHistoryList + "," + trackCode;

                                dataActive.add(
                                        new Data(
                                                trackCode,
                                                trackName,
                                                lastPointOperationDateTime,
                                                lastPointOperationAttribute,
                                                lastPointOperationPlaceName,
                                                lastPointOperationServiceName,
                                                deliveredStatus,        // deliveredStatus value
                                                awaitingStatus,         // awaitingStatus value, ready for delivery, ready for pick up
                                                daysInRoad,             // delivered days
                                                daysFromLastDate,       // last days
                                                mergedStatus            // if merged = "true"
                                        )
                                );

                            } else {

                                dataArchive.add(
                                        new Data(
                                                trackCode,
                                                trackName,
                                                lastPointOperationDateTime,
                                                lastPointOperationAttribute,
                                                lastPointOperationPlaceName,
                                                lastPointOperationServiceName,
                                                deliveredStatus,        // deliveredStatus value
                                                awaitingStatus,         // awaitingStatus value, ready for delivery, ready for pick up
                                                daysInRoad,             // delivered days
                                                daysFromLastDate,       // last days
                                                mergedStatus            // if merged = "true"
                                        )
                                );

                            }


                            // These counters drive the tab titles below.
                            if (trackStatus.equals("1")) {
                                activeCounter++;
                            } else {
                                archiveCounter++;
                            }


                        }



                        try {

                            TabHost tabs = findViewById(R.id.tabHost);

                            // Example: 3 active and 0 archived rows give "Active (3)" and a plain
                            // "Archive". With a count of 0 the bare title is set again, so an old
                            // count does not stay.
                            if(activeCounter > 0) {
                                // Rename first tab
                                TextView tv = tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                                tv.setText(getResources().getText(R.string.active) + " (" + activeCounter + ")");
                            }else{
                                // Rename first tab
                                TextView tv = tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                                tv.setText(getResources().getText(R.string.active));
                            }

                            if(archiveCounter > 0) {
                                // Rename second tab
                                TextView tv = tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                                tv.setText(getResources().getText(R.string.archive) + " (" + archiveCounter + ")");
                            }else {
                                // Rename second tab
                                TextView tv = tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                                tv.setText(getResources().getText(R.string.archive));
                            }

                        }catch (Exception e){
                            Log.e("tabhost rename error: ", e.getMessage());
                        }



                        try {


                            RecyclerView recyclerViewActive;
                            Recycler_View_Adapter adapterActive;

                            recyclerViewActive = findViewById(R.id.recyclerviewActive);
                            // New adapters over the same lists on every build, with the
                            // application object as the adapter's context.
                            adapterActive = new Recycler_View_Adapter(dataActive, getApplication());
                            recyclerViewActive.setAdapter(adapterActive);
                            // A new LinearLayoutManager is set along with each new adapter.
                            recyclerViewActive.setLayoutManager(new LinearLayoutManager(this));


                            RecyclerView recyclerViewArchive;
                            Recycler_View_Adapter adapterArchive;

                            recyclerViewArchive = findViewById(R.id.recyclerviewArchive);
                            adapterArchive = new Recycler_View_Adapter(dataArchive, getApplication());
                            recyclerViewArchive.setAdapter(adapterArchive);
                            recyclerViewArchive.setLayoutManager(new LinearLayoutManager(this));

                        } catch (Exception e) {

                            Log.i("setAdapter: ", e.getMessage());
                        }


                    }else
                    if(status.equals("error")){
                        // The error status can come from the cache or from a get answer; the same
                        // three update messages open the store dialog.
                        String statusMessage = obj.getString("message");
                        Log.i("statusMessage: ", statusMessage);

                        if(
                                statusMessage.toLowerCase().contains("please update your app")
                                        ||
                                        statusMessage.toLowerCase().contains("invalid api key")
                                        ||
                                        statusMessage.toLowerCase().contains("non-existent api key")
                                ){

                            need_update_app_alert_dialog();


                        }else {
                            Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(getApplicationContext(),
                                "Unknown connect error",
                                Toast.LENGTH_SHORT).show();
                    }




            } catch (final JSONException e) {

                Log.i("JSONException", "json parsing error: " + e.getMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


            }


        }

    }





    /**
     * Sends one GET to the tracking endpoint for a single code and uses the answer only for
     * messages. Its onFinish lowers multiTrackingCount, and the last one clears the trigger and
     * requests a get.
     */
    public void trackingAjax(String apiKey, String application, final String trackCode, String action, boolean auto){

        Log.i("trackingAjax", "begin: "+trackCode);

        // build url, add securityKeyEncrypted to request

        SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        setting_events_language = sharedPref.getString("setting_events_language", getDefaultValueByLocale());
        // The key is stored encrypted and decrypted with secretKey while the URL is built.
        securityKeyEncrypted = sharedPref.getString("securityKeyEncrypted", null);

        // Query params in order: apiKey, decrypted securityKey, application, code and type; lng
        // and auto are appended below. The values are joined by plain string concatenation.
        String url = getResources().getText(R.string.url_tracking)+"?apiKey="+apiKey+"&securityKey="+EasyAES.decryptString(securityKeyEncrypted, secretKey)+"&application="+application+"&code="+trackCode+"&type="+action;

        // Language settings
        String lng = "ru"; // language code

        // Same label-to-code table as in historyAjax, with ru as the fallback, so both must be
        // changed together to stay in step.
        if (setting_events_language.equals("Русский")) {
            // send as is
        } else if (setting_events_language.equals("English")) {
            lng = "en";
        } else if (setting_events_language.equals("Українська")) {
            lng = "uk";
        } else if (setting_events_language.equals("Português")) {
            lng = "pt";
        }else if (setting_events_language.equals("Italiano")) {
            lng = "it";
        } else if (setting_events_language.equals("Español")) {
            lng = "es";
        } else if (setting_events_language.equals("Français")) {
            lng = "fr";
        } else if (setting_events_language.equals("Deutsch")) {
            lng = "de";
        } else if (setting_events_language.equals("Polski")) {
            lng = "pl";
        } else if (setting_events_language.equals("Nederlands")) {
            lng = "nl";
        } else if (setting_events_language.equals("Original")) {
            lng = "null";
        }

        url += "&lng="+lng;


        // auto becomes the literal true or false in the query.
        if(auto){
            url += "&auto=true";
        }else{
            url += "&auto=false";
        }


        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout); // timeout for AsyncHttpClient request

        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                Log.i("trackingAjax", "onStart "+trackCode);
            }

            public void onRetry() {
                showToast("Request was retried");

            }

            @Override
            public void onFinish() {
                // called when request is finished (soon after onSuccess or onFailure)
                Log.i("trackingAjax", "onFinish "+trackCode);

                // onFinish follows both success and failure, so a failed request still counts
                // down. Example: with 3 requests started, the third onFinish brings the count to 0
                // and triggers the reload.
                multiTrackingCount--;

                Log.i("trackingAjax", "count: "+multiTrackingCount);

                // if multi tracking is finished - get new updated codes
                if(multiTrackingCount <= 0){
                    Log.i("trackingAjax", "multiTrackingCount <= 0");

                    historyMultiTrackingTrigger = false;

                    SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                    final String login = sharedPreferences.getString("login", null);
                    final String authKey = sharedPreferences.getString("authKey", null);


                    Log.i("trackingAjax", "historyAjax");

                    historyAjax(login, authKey, "get");
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("trackingAjax error", String.valueOf(error));
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("trackingAjax", "onSuccess "+trackCode);

                try {
                    String jsonStr = new String(responseBody, "UTF-8");

                    try {
                        String statusMessage;
                        JSONObject obj = new JSONObject(jsonStr);
                        statusMessage = obj.getString("status");

                        Log.i("trackingAjax status: ", statusMessage);

                        // ok needs no handling here; fresh data reaches the screen through the get
                        // started in onFinish.
                        if(statusMessage.equals("ok")){

                        }else
                        if(statusMessage.equals("error")){
                            String errorMessage = obj.getString("message");
                            Log.i("statusMessage: ", errorMessage);

                            // The update and API-key messages are dropped silently here; only
                            // other error texts are shown as toasts.
                            if(
                                    errorMessage.toLowerCase().contains("please update your app")
                                            ||
                                            errorMessage.toLowerCase().contains("invalid api key")
                                            ||
                                            errorMessage.toLowerCase().contains("non-existent api key")
                                    ){

                            }else {
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();
                        }



                    } catch (Exception e){
                        // Parse failures are shown as a toast with the exception message.
                        showToast("Error "+e.getMessage());
                    }



                }catch (Exception e) {
                    showToast("Error "+e.getMessage());
                }
            }

        });


    }



    /**
     * Tells the server about a logout with login, authKey and the messaging token. If either
     * credential is already null it sends nothing and shows a toast instead. The answer is only
     * logged.
     */
    public void logoutAjaxRequest() {


        SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        String login = sharedPreferences.getString("login", null);
        String authKey = sharedPreferences.getString("authKey", null);
        // getToken may return null when no token has been issued yet.
        String token = FirebaseInstanceId.getInstance().getToken();

        if (login != null && authKey != null) {

            String url = getResources().getText(R.string.url_logout).toString();

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(httpTimeout); // timeout for AsyncHttpClient request

            RequestParams params = new RequestParams();
            params.put("login", login);
            params.put("authKey", authKey);
            params.put("token", token);


            Log.i("Connecting to: ", url);

            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                public void onRetry() {

                }

                @Override
                public void onFinish() {

                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e("logoutAjaxRequest error", String.valueOf(error));

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String jsonStr = new String(responseBody, "UTF-8");



                        Log.i("logout jsonStr: ", jsonStr);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }



            });


        } else {

            showToast("Logout error! login or authKey is null");

        }


    }



    /**
     * Picks the default event language from the device locale's country code, not its language.
     * Example: BY gives Русский, UA gives Українська, GB gives English, and DE gives Original, as
     * does any exception.
     */
    public String getDefaultValueByLocale() {

        String defaultValue = "Original";
        try {
            String currentLocale = getResources().getConfiguration().locale.getCountry().toUpperCase();

            Log.i("lng locale", "locale Country ISO : " + currentLocale);

            if(
                    currentLocale.equals("RU")
                            ||
                            currentLocale.equals("BY")
                            ||
                            currentLocale.equals("MD")
                            ||
                            currentLocale.equals("KZ")
                            ||
                            currentLocale.equals("KG")
                    ){
                defaultValue = "Русский";
            } else if(currentLocale.equals("UA")) {
                defaultValue = "Українська";
            } else if(currentLocale.equals("IT")) {
                defaultValue = "Italiano";
            } else if(
                    currentLocale.equals("EN")
                        ||
                            currentLocale.equals("US")
                        ||
                            currentLocale.equals("AU")
                        ||
                            currentLocale.equals("GB")
                        ||
                            currentLocale.equals("CA")
                        ||
                            currentLocale.equals("NZ")
                        ||
                            currentLocale.equals("SG")
                        ||
                            currentLocale.equals("IN")
                        ||
                            currentLocale.equals("IE")
                        ||
                            currentLocale.equals("ZA")
                    ) {
                defaultValue = "English";
            } else {
                defaultValue = "Original";
            }
        } catch (Exception e) {
            System.out.println("exception " + e);
        }

        return defaultValue;

    }



    //-------Options menu in top toolbar--------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 1, menuIconWithText(getResources().getDrawable(R.drawable.sort_ascending), getResources().getString(R.string.sort_asc)));
        menu.add(0, 2, 2, menuIconWithText(getResources().getDrawable(R.drawable.sort_descending), getResources().getString(R.string.sort_desc)));
        menu.add(0, 3, 3, menuIconWithText(getResources().getDrawable(R.drawable.format_list_bulleted), getResources().getString(R.string.sort_cancel)));

        return true;
    }




    /**
     * Builds a menu title with an icon. Four spaces come before the title, and an ImageSpan covers
     * the first one, so the icon replaces that space and three spaces remain before the text.
     * setBounds gives the drawable its own size, which ImageSpan needs to draw it.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {

        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(r, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case saves the sort choice and then reloads with a get that sends it; returning
        // true marks the item as handled.
        switch (item.getItemId()) {
            case 1:
                // Sorting asc
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.sorting_asc_enabled), Toast.LENGTH_LONG).show();
                SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("historySorting", "asc");
                editor.commit();

                // refresh all
                SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                String login = sharedPreferences.getString("login", null);
                String authKey = sharedPreferences.getString("authKey", null);
                historyAjax(login, authKey, "get");
                return true;
            case 2:
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.sorting_desc_enabled), Toast.LENGTH_LONG).show();
                // Sorting desc
                SharedPreferences sharedPref2 = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sharedPref2.edit();
                editor2.putString("historySorting", "desc");
                editor2.commit();
                // refresh all
                SharedPreferences sharedPreferences2 = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                String login2 = sharedPreferences2.getString("login", null);
                String authKey2 = sharedPreferences2.getString("authKey", null);
                historyAjax(login2, authKey2, "get");
                return true;
            case 3:
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.sorting_disabled), Toast.LENGTH_LONG).show();
                // set to null

                SharedPreferences sharedPref3 = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor3 = sharedPref3.edit();
                // putString with a null value removes the key, so historyAjax sends no sorting
                // param afterwards.
                editor3.putString("historySorting", null);
                editor3.commit();
                // refresh all
                SharedPreferences sharedPreferences3 = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                String login3 = sharedPreferences3.getString("login", null);
                String authKey3 = sharedPreferences3.getString("authKey", null);
                historyAjax(login3, authKey3, "get");

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //-------Options menu in top toolbar--------



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_tracking) {
            openMainActivity();
        } else if (id == R.id.nav_history) {
            openHistorytabsActivity();
        }  else if (id == R.id.nav_setting) {
            openSettingActivity();
        } else if (id == R.id.nav_signin) {
            openSigninActivity();
        } else if (id == R.id.nav_signup) {
            openSignupActivity();
        } else if (id == R.id.nav_logout) {
            // The menu switches to signed-out before the server call and the pref reset.
            authToggle(false);
            try{
                // notify the server about logout
                logoutAjaxRequest();

                // clear vars from saved settings
                // Reset login/pass
                SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                // logoutAjaxRequest has already read login and authKey into its request, so
                // nulling them here does not affect it. Reversing the order would make it send
                // nothing.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("login", null);
                editor.putString("authKey", null);
                editor.putString("socialName", null);
                editor.commit();


                // Open dashboard (main) after exit
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings the main screen up over anything above it, and finish closes
                // this screen.
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();


            }catch(Exception e){
                showToast("Error "+e.getMessage());
            }

        } else if (id == R.id.nav_share) {

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text_googleplay));
            share.setType("text/plain");
            startActivity(share);


        } else if(id == R.id.nav_rate_in_google_play){
            // The market: scheme needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web store page opens instead.
            String packageName = this.getPackageName();

            try {
                // Check if Google Play Store installed or not
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }

        } else if (id == R.id.nav_privacy) {
            // Here is PRIVACY POLICY

            // get web lng - code of selected locale language
            String defaultLocaleLng = Locale.getDefault().getLanguage();

            // The device language is appended with "&", so the resource URL must already contain a
            // query string; a German device, for example, adds "&lng=de".
            String url = getResources().getText(R.string.url_privacy).toString()+"&lng="+defaultLocaleLng;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }


        // The drawer is closed after every item, including logout, where the screen has just been
        // finished.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Shows sign-in and sign-up when signed out and logout when signed in, and fills the header
     * line. It also registers the drawer listener again on each call.
     */
    public void authToggle(boolean status) {

        // Enable Logout button

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if(status){
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_signup).setVisible(false);
            nav_Menu.findItem(R.id.nav_signin).setVisible(false);
            nav_Menu.findItem(R.id.nav_logout).setVisible(true);

            // display user email in menu
            final SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = sharedPreferences.getString("login", null);
            String socialName = sharedPreferences.getString("socialName", null);

            // socialName is shown instead of login when both are stored. With neither, the text
            // view gets null and shows nothing.
            String userData = login;
            if(socialName != null){
                userData = socialName;
            }

            View headerView = navigationView.getHeaderView(0);
            TextView appEmailInMenu = headerView.findViewById(R.id.appEmailInMenu);
            appEmailInMenu.setText(userData);

        }else{
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_signup).setVisible(true);
            nav_Menu.findItem(R.id.nav_signin).setVisible(true);
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);

            // back to default email in Menu
            View headerView = navigationView.getHeaderView(0);
            TextView appEmailInMenu = headerView.findViewById(R.id.appEmailInMenu);
            appEmailInMenu.setText("support@parcels.example");
        }



        // hide share button when not running on Android
        if(!myFunctions.isAndroid()){
            navigationView.getMenu().findItem(R.id.nav_share).setVisible(false);
        }

    }



    /**
     * Opened with NO_HISTORY and a return_from_other_activity marker. The class-name check
     * compares against this class's own simple name.
     */
    public void openMainActivity() {
        if (!this.getClass().getSimpleName().equals("MainActivity")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("return_from_other_activity", "1");
            startActivity(intent);
        }
    }

    public void openHistorytabsActivity() {
        if (!this.getClass().getSimpleName().equals("HistorytabsActivity")) {
            Intent intent = new Intent(this, HistorytabsActivity.class);
            // An empty trackCode makes the new screen skip the add prompt in onCreate.
            intent.putExtra("trackCode", "");
            startActivity(intent);
        }
    }

    public void openSignupActivity() {
        if (!this.getClass().getSimpleName().equals("SignupActivity")) {
            // Sign-up and sign-in both open SignActivity with NO_HISTORY.
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    public void openSigninActivity() {
        if (!this.getClass().getSimpleName().equals("SigninActivity")) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    public void openSettingActivity() {
        if (!this.getClass().getSimpleName().equals("SettingActivity")) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    public void openScannerActivity() {
        if (!this.getClass().getSimpleName().equals("ScannerActivity")) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
            // The extra names this screen as the launcher.
            intent.putExtra("fromActivity", "historytabsActivity");
            startActivity(intent);
        }
    }

    /**
     * Opens the scanner only when the device has a camera: directly before API 23, and on newer
     * systems once the camera permission is granted. Otherwise it requests the permission, after a
     * toast if the system advises a rationale, and this call does not open the scanner.
     */
    private void scanner(){
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(ContextCompat.checkSelfPermission(HistorytabsActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        openScannerActivity();
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Toast.makeText(HistorytabsActivity.this, getResources().getString(R.string.camera_not_granted), Toast.LENGTH_SHORT).show();
                        }
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, ZBAR_CAMERA_PERMISSION);
                    }
                } else{
                    openScannerActivity();
                }
            } else {
                Toast.makeText(HistorytabsActivity.this, getResources().getString(R.string.camera_not_found), Toast.LENGTH_SHORT).show();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Signed in means both login and authKey are stored; if either is missing the result is false.
     * A pref read error shows a toast and also gives false.
     */
    public Boolean isAuthorised(){
        Boolean res = false;

        try {
            final SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = sharedPreferences.getString("login", null);
            String authKey = sharedPreferences.getString("authKey", null);

            if (login != null && authKey != null) {

                res = true;

            }
        }catch (Exception e){
            showToast("Error "+e.getMessage());
        }


        return res;

    }





    /**
     * Dialog with a custom title and body. Go opens the store page for this package, and cancel
     * only closes it.
     */
    public void need_update_app_alert_dialog(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistorytabsActivity.this);

        LayoutInflater inflater = HistorytabsActivity.this.getLayoutInflater();
        View mView = inflater.inflate(R.layout.dialog_need_update_app, null);
        View contentView = inflater.inflate(R.layout.dialog_need_update_app_title, null);

        alertDialogBuilder.setView(mView);
        alertDialogBuilder.setCustomTitle(contentView);

        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.alert_button_go),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                        String packageName = getPackageName();

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }

                    }
                });


        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.show();
        final Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonOk.setTextColor(getResources().getColor(R.color.colorPrimary));

    }







    private void showCase() {

        // showOnce with this id keeps the tutorial from reappearing once it has been shown; a
        // different id would show it again.
        String SHOWCASE_ID = "fancy_history_tabs_1";

        // It waits 600 ms and circles the FAB at twice its radius.
        new FancyShowCaseView.Builder(this)
                .title(getResources().getString(R.string.sc_tap_and_add))
                .focusOn(findViewById(R.id.fab))
                .showOnce(SHOWCASE_ID)
                .delay(600)
                .focusCircleRadiusFactor(2)
                .titleStyle(0, Gravity.CENTER_VERTICAL | Gravity.RIGHT)
                .build()
                .show();
    }



    /**
     * Binds Data rows to history_tabs_row_layout. The list is kept by reference, so dataActive or
     * dataArchive and this adapter's remove and insert all act on the same list.
     */
    public class Recycler_View_Adapter extends RecyclerView.Adapter<View_Holder> {

        List<Data> list = Collections.emptyList();
        Context context;

        public Recycler_View_Adapter(List<Data> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for its layout params but not attached, because
            // RecyclerView attaches it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_tabs_row_layout, parent, false);
            View_Holder holder = new View_Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final View_Holder holder, final int position) {

            // Set data for fields

            holder.tc.setText(list.get(position).tc);

            // Both name views get the text; the name-as-title setting below decides which one
            // shows.
            holder.tn.setText(list.get(position).tn);
            holder.tn2.setText(list.get(position).tn);

            holder.td.setText(list.get(position).td);
            holder.td_highlighted.setText(list.get(position).td);

            holder.to.setText(list.get(position).to);
            holder.tp.setText(list.get(position).tp);
            holder.ts.setText(list.get(position).ts);
            holder.ds.setText(list.get(position).ds);
            holder.as.setText(list.get(position).as);
            holder.it.setText(list.get(position).it);
            holder.fu.setText(list.get(position).fu);


            // track date processing

            String currentDateTime = nowdatetime;

            // Day and hour gaps between nowdatetime and the row's last operation time. A day gap
            // of 0 or less selects the highlighted date block.
            long diffDays = myFunctions.betweenDate(currentDateTime, list.get(position).td, false);
            long diffHours = myFunctions.betweenHours(nowdatetime, list.get(position).td, false);

            Log.i("History diffDays", String.valueOf(position)+" pos: "+list.get(position).tc+" | diff days: "+diffDays+" diff hours: "+diffHours+" dt: "+list.get(position).td);

            // today
            if(diffDays <= 0) {
                holder.td_wrapper_highlighted.setVisibility(View.VISIBLE);
                holder.tdWrapper.setVisibility(View.GONE);
            }else{
                holder.td_wrapper_highlighted.setVisibility(View.GONE);
                holder.tdWrapper.setVisibility(View.VISIBLE);
            }



            // Read on every bind, so a changed setting applies to rows as they are rebound.
            SharedPreferences globalPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            boolean setting_replace_code_on_name = globalPref.getBoolean("setting_replace_code_on_name", false); // show the name instead of the code as title

            // Visibilities are set in both branches because holders are reused; a branch that left
            // a view alone would keep the previous row's state.
            if(setting_replace_code_on_name == false) {

                // default mode

                if (!list.get(position).tn.equals("") && !list.get(position).tn.equals(getResources().getText(R.string.no_description))) {

                    // A named row in default mode shows the name line, hides the placeholder view
                    // and sets the code in normal weight. Unnamed rows hide the name line, show
                    // tne and bold the code.
                    holder.tn.setVisibility(View.VISIBLE);

                    holder.tne.setVisibility(View.GONE);

                    // set normal
                    holder.tc.setTypeface(null, Typeface.NORMAL);

                } else {

                    holder.tn.setVisibility(View.GONE);

                    holder.tne.setVisibility(View.VISIBLE);

                    // set bold
                    holder.tc.setTypeface(null, Typeface.BOLD);
                }

            }else {

                // name as title mode

                if (!list.get(position).tn.equals("") && !list.get(position).tn.equals(getResources().getText(R.string.no_description))) {

                    // In name-as-title mode a named row shows the name in tn2 with the code in tc2
                    // below it, plus the second barcode icon.
                    holder.barcodeImage_1.setVisibility(View.GONE);
                    holder.barcodeImage_2.setVisibility(View.VISIBLE);

                    // copy code info to hidden title field
                    holder.tc.setVisibility(View.GONE);

                    holder.tn.setVisibility(View.GONE);
                    holder.tne.setVisibility(View.GONE);

                    holder.tn2.setVisibility(View.VISIBLE);

                    holder.tc2.setVisibility(View.VISIBLE);
                    holder.tc2.setText(list.get(position).tc);

                    // undo set bold
                    holder.tc.setTypeface(null, Typeface.NORMAL);

                } else {

                    // Without a name, this mode falls back to the code as a bold title.
                    holder.barcodeImage_1.setVisibility(View.VISIBLE);
                    holder.barcodeImage_2.setVisibility(View.GONE);

                    // show code for titles without description
                    holder.tc.setVisibility(View.VISIBLE);

                    holder.tn.setVisibility(View.GONE);
                    holder.tne.setVisibility(View.VISIBLE);

                    holder.tn2.setVisibility(View.GONE);

                    holder.tc2.setVisibility(View.GONE);


                    // set bold
                    holder.tc.setTypeface(null, Typeface.BOLD);
                }


            }

            // Show "Awaiting" & "Delivered" icon
            if(list.get(position).as.equals("true")){

                // The awaiting flag takes priority: with as equal to "true", the delivered icon is
                // hidden even when ds is "1".
                holder.awaitingImage.setVisibility(View.VISIBLE);
                holder.deliveredImage.setVisibility(View.GONE);
            } else
            {

                holder.awaitingImage.setVisibility(View.GONE);

                if(list.get(position).ds.equals("1")){
                    holder.deliveredImage.setVisibility(View.VISIBLE);
                }else
                {
                    holder.deliveredImage.setVisibility(View.GONE);
                }

            }



            // me must be exactly "true" to show the merged block.
            if(list.get(position).me.equals("true")){
                holder.mergedWrapper.setVisibility(View.VISIBLE);
            }else{
                holder.mergedWrapper.setVisibility(View.GONE);
            }


            // set colors
            long daysInTransit = Long.valueOf(list.get(position).it);

            if(daysInTransit < 16) {
                holder.itfuWrapper.setBackgroundColor(HistorytabsActivity.this.getResources().getColor(R.color.daysInTransit1));
            }

            if(daysInTransit >= 16) {
                holder.itfuWrapper.setBackgroundColor(HistorytabsActivity.this.getResources().getColor(R.color.daysInTransit2));
            }

            if(daysInTransit >= 31) {
                holder.itfuWrapper.setBackgroundColor(HistorytabsActivity.this.getResources().getColor(R.color.daysInTransit3));
            }

            if(daysInTransit >= 55) {
                holder.itfuWrapper.setBackgroundColor(HistorytabsActivity.this.getResources().getColor(R.color.daysInTransit4));
            }

        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it reflects removals made by the swipe callbacks.
            return list.size();
        }


        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        }


        public void remove(Data data) {
            // indexOf uses Data's equals, which Data does not override, so data must be the same
            // object that is held in the list.
            int position = list.indexOf(data);
            list.remove(position);
            notifyItemRemoved(position);
        }



        public void insert(int position, Data data) {
            // position may range from 0 to the list size.
            list.add(position, data);
            notifyItemInserted(position);
        }


    }




    /**
     * Looks each row view up once per holder, so binding only sets text and visibility.
     */
    public class View_Holder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView tc, tn, td, to, tp, ts, ds, as, it, fu, tne;
        TextView tn2, tc2, td_highlighted;

        ImageView tdImageCalendar; // Calendar icon for date column
        ImageView tdImageGreenPoint;

        ImageView deliveredImage;
        ImageView awaitingImage;
        ImageView barcodeImage_1, barcodeImage_2;

        View descWrapper, tdWrapper, td_wrapper_highlighted, itfuWrapper;

        View mergedWrapper;

        View_Holder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cardView);
            tc = itemView.findViewById(R.id.tc);
            tc2 = itemView.findViewById(R.id.tc2);
            tn = itemView.findViewById(R.id.tn);
            tn2 = itemView.findViewById(R.id.tn2);
            tne = itemView.findViewById(R.id.tne);
            td = itemView.findViewById(R.id.td);
            td_highlighted = itemView.findViewById(R.id.td_highlighted);
            to = itemView.findViewById(R.id.to);
            tp = itemView.findViewById(R.id.tp);
            ts = itemView.findViewById(R.id.ts);
            ds = itemView.findViewById(R.id.ds);
            as = itemView.findViewById(R.id.as);
            it = itemView.findViewById(R.id.it);
            fu = itemView.findViewById(R.id.fu);

            descWrapper = itemView.findViewById(R.id.description_wrapper);
            tdWrapper = itemView.findViewById(R.id.td_wrapper);
            td_wrapper_highlighted = itemView.findViewById(R.id.td_wrapper_highlighted);
            itfuWrapper = itemView.findViewById(R.id.itfu_wrapper);

            tdImageCalendar = itemView.findViewById(R.id.td_image_calendar);

            deliveredImage = itemView.findViewById(R.id.delivered_image);
            awaitingImage = itemView.findViewById(R.id.awaiting_image);
            barcodeImage_1 = itemView.findViewById(R.id.barcode_image_1);
            barcodeImage_2 = itemView.findViewById(R.id.barcode_image_2);

            mergedWrapper = itemView.findViewById(R.id.merged_wrapper);

        }

    }




    /**
     * Turns raw touches on a RecyclerView into onClick and onLongClick calls. The GestureDetector
     * decides what counts as a tap or a long press, and the row is the child under the touch
     * point.
     */
    public class CustomRVItemTouchListener implements RecyclerView.OnItemTouchListener {
        private RecyclerViewItemClickListener clickListener;
        GestureDetector gestureDetector;

        public CustomRVItemTouchListener(Context context, final RecyclerView recycleView, RecyclerViewItemClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    // Returning true here makes the detector report the finger-up of a single tap,
                    // which is when onInterceptTouchEvent calls onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    // The row is found again from the long-press coordinates; over empty space
                    // nothing happens.
                    View cv = recycleView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (cv != null && clickListener != null) {
                        clickListener.onLongClick(cv, recycleView.getChildLayoutPosition(cv));
                    }
                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View cV = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only while a row is under the finger, because && stops at the
            // first false condition.
            if (cV != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(cV, rv.getChildLayoutPosition(cV));
            }
            // Always false, so scrolling and the ItemTouchHelper swipes still receive every event.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * The positions passed are layout positions from getChildLayoutPosition.
     */
    public interface RecyclerViewItemClickListener {
        void onClick(View view, int childLayoutPosition);
        void onLongClick(View view, int childLayoutPosition);
    }








    /**
     * The light theme sets the app-wide default to MODE_NIGHT_NO. The dark theme sets both this
     * activity's local mode and the default to MODE_NIGHT_YES. Errors are only logged.
     */
    public void initTheme(){

        try {

            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);

            Boolean status = prefs.getBoolean("setting_dark_theme", false);

            // light theme
            if(!status) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else {
                // dark theme
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

        }catch (Exception e){
            Log.e("initTheme", e.getMessage());
        }
    }




    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity; the compat call covers systems older than API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            ActivityCompat.finishAffinity(this);
        }
    }
    public void closeActivity(){
        this.finish();
    }




    /**
     * Runs on every return to the screen: it schedules the clipboard offer, reloads if the change
     * flag is set, and opens tracking when the screen was started from a notification.
     */
    @Override
    public void onResume() {

        // Checks the clipboard when the activity is opened
        final FloatingActionButton fab = HistorytabsActivity.this.findViewById(R.id.fab);
        // Posted on the FAB, so snack runs 750 ms later, after the view is on screen.
        fab.postDelayed(
                new Runnable() {
                    public void run() {
                        snack();
                    }
                },
                750);



        // check modifiedHistoryTrigger for refresh history (add/del)
        SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        String modifiedHistoryTrigger = sharedPreferences.getString("modifiedHistoryTrigger", "0");

        // Only the exact string "1" triggers a reload. The flag is set back to "0" right after the
        // get is requested, so one setting of the flag gives one reload.
        if(modifiedHistoryTrigger.equals("1")){
            String login = sharedPreferences.getString("login", null);
            String authKey = sharedPreferences.getString("authKey", null);
            historyAjax(login, authKey, "get");

            SharedPreferences sharedPref = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("modifiedHistoryTrigger", "0");
            editor.commit();
        }





        // open TrackingActivity from notification

        Intent intent = getIntent();
        String fromActivity = intent.getStringExtra("fromActivity");

         if(fromActivity != null) {

             // Any fromActivity containing "notification" opens tracking, but only for a signed-in
             // user.
             if(fromActivity.contains("notification")){

                 // open tracking if notification trigger
                 if(isAuthorised()) {
                     trackingFromNotification();
                 }
             }

         }

        // super.onResume runs last, after the work above.
        super.onResume();
    }



    /**
     * Opens TrackingActivity for the code named in the notification extras, taking its name from
     * the cached history if the code is listed there. The extras are blanked first, so the next
     * onResume finds fromActivity empty and does not open tracking again.
     */
    public void trackingFromNotification() {

        Intent intent = getIntent();
        String trackCode = intent.getStringExtra("notification_trackCode");
        String trackName = null;


        // clear Extras for prevent run auto TrackingActivity
        intent.putExtra("notification_trackCode", "");
        intent.putExtra("notification_trackName", "");
        intent.putExtra("fromActivity", "");

        if(trackCode != null){
            SharedPreferences sharedPreferences = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String historyJsonString = sharedPreferences.getString("historyJsonString", null);

            if (historyJsonString != null) {
                try {
                    JSONObject obj = new JSONObject(historyJsonString);

                    if (obj.getString("status").equals("ok")) {
                        JSONArray infoDetailsArray = obj.getJSONArray("infoData");

                        for (int i = 0; i < infoDetailsArray.length(); i++) {

                            JSONObject infoDetails = infoDetailsArray.getJSONObject(i);

                            // Read data from JSON
                            if(infoDetails.getString("track_name") != null){
                                String trackCodeInList = infoDetails.getString("trackCode");

                                // Stops at the first entry with the same code. If none matches,
                                // trackName stays null and the tracking screen gets no name.
                                if(trackCode.equals(trackCodeInList)){
                                    trackName = infoDetails.getString("track_name");
                                    break;
                                }
                            }

                        }
                    }

                } catch (final JSONException e) {

                    Log.i("JSONException", "json parsing error: " + e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });


                }
            }

            Intent trackingIntent = new Intent(HistorytabsActivity.this, TrackingActivity.class);
            trackingIntent.putExtra("trackCode", trackCode);
            trackingIntent.putExtra("trackName", trackName);
            // fromTab is active whether the code is in the Active list or the Archive list.
            trackingIntent.putExtra("fromTab", "active");
            HistorytabsActivity.this.startActivity(trackingIntent);

        }


    }


    enum Direction {
        LEFT,
        RIGHT
    }

}
