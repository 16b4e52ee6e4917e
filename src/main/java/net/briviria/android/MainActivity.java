/*
 * Runs the main tracking screen. The user enters, scans or restores a tracking code. Any JSON
 * answer cached for that code is drawn at once from the private preferences file, and then a
 * network request fetches a fresh answer, which is cached and drawn again. trackingAjax builds the
 * query from stored settings and the stored security key. It passes the response through EasyAES
 * when the server marks it encrypted, stores it under a cache[code] key and hands it to
 * trackingBuilder, which fills the event list, its header and its footer blocks. A startup request
 * stores the security key that later tracking queries read back from those preferences. The drawer
 * menu follows the login values kept in the same file.
 */
package net.briviria.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener. It also holds the parsed event rows and summary strings
 * between one trackingBuilder call and the next.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code sent with the camera permission request in scanner().
     */
    private static final int REQUEST_CAMERA_RESULT = 1;
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    private static final String TAG = "MainActivity";
    String lastTrackCode;
    /**
     * Sent as the application parameter in both the tracking query and the security-key query.
     */
    public static final String apiAppName = "net.briviria.android.1.109";
    /**
     * Sent as the apiKey query parameter in the tracking and security-key requests.
     */
    public static final String apiKey = myFunctions.getApikey();
    /**
     * Used in this class only as the second argument to EasyAES.decryptString, when the stored
     * security key is turned into the query value and the response key.
     */
    public static final String secretKey = myFunctions.getSecretKey();
    /**
     * Static and overwritten from preferences at the start of every trackingAjax call, so a key
     * stored by getSecurityKeyRequest is picked up by the next request.
     */
    public static String securityKeyEncrypted = "";
    /**
     * These three settings are reloaded from preferences each time trackingBuilder runs, so a
     * change on the settings screen applies to the next list build.
     */
    public static boolean setting_back_sorting = false;
    public static boolean setting_group_by_services = false;
    /**
     * The value "Original" makes trackingBuilder read the *Original event fields and makes
     * trackingAjax send lng=null. Any other value reads the *Translated fields.
     */
    public static String setting_events_language = "Original";
    /**
     * In milliseconds. It is passed to setTimeout on every AsyncHttpClient this class creates.
     */
    static final int httpTimeout = 60000; // 60 seconds
    /**
     * If a successful answer reports trackUpdateDiffMinutes at or above this value, a type=cache
     * request is followed by one type=update request.
     */
    static final int defaultTrackUpdateDiffMinutes = 60; // 60 minutes
    private ImageButton trackingButton;
    private ImageView clearTrackingInputButton;
    private SwipeRefreshLayout swipeLayout;
    private View mInputTrackCodeScrollView;
    private View mProgressView;
    private View mTextView;
    private ListView lv;
    private ListAdapter lv_adapter;
    /**
     * The same list object is handed to the SimpleAdapter. trackingBuilder clears it and refills
     * it instead of replacing it.
     */
    ArrayList<HashMap<String, String>> eventsList;
    /**
     * Rebuilt from scratch on each successful trackingBuilder run as a plain-text summary of the
     * events, the days counters and the recipient.
     */
    String detailsForClipboard = "";
    /**
     * Reset to "" at the start of each successful build and filled only when a delivery estimate
     * can be computed. Footer block 6 is shown only when it is non-empty.
     */
    String projectedPeriod = "";
    private String trackFirstOperationDateTime;
    private FloatingActionButton fab;
    private View list_header;
    private View list_footer;
    private View main_swipe_help;
    /**
     * The eight footer info blocks. trackingBuilder hides all of them, then shows each one only
     * when its data is present.
     */
    private View ib1;
    private View ib2;
    private View ib3;
    private View ib4;
    private View ib5;
    private View ib6;
    private View ib7;
    private View ib8;
    private View myInput;
    private GestureDetector gestureDetector;
    public static final String PREFS_NAME = "theme_prefs";
    public static final String KEY_THEME = "prefs.theme";

    // Theme
    public static final int THEME_SYSTEM    = 0x02; // 2 - System default
    public static final int THEME_LIGHT     = 0x00; // 0 - Light
    public static final int THEME_DARK      = 0x01; // 1 - Dark
    public static final int THEME_BATTERY   = 0x03; // 3 - Battery saver
    public static final int THEME_UNDEFINED = -1;   // -1 - Undefined

    /**
     * Set only by the Enter key and the tracking button. trackingBuilder copies it into the
     * summary text.
     */
    public String inputedTrackCode;

    public static final String CHANNEL_ID = "100500";



    /**
     * Sets up the toolbar, drawer, swipe refresh and input listeners, and starts the security-key
     * request. It then restores the last code, may open history tabs for a logged-in user, and
     * finally runs a lookup if the intent came from the scanner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's home button. syncState sets the icon to match whether
        // the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
        // Header index 0 is the first header view of the navigation layout, which holds the
        // version label and the account text.
        View hView = navigationView.getHeaderView(0);
        TextView tvVersion = hView.findViewById(R.id.appVersionInMenu);
        tvVersion.setText("(1.109)");

        swipeLayout = findViewById(R.id.swiperefresh);
        // Цвета, используемые для отображения анимации изменения
        swipeLayout.setColorSchemeColors(
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.skyblue)
        );
        trackingButton = findViewById(R.id.trackingButton);
        clearTrackingInputButton = findViewById(R.id.clearTrackingInputButton);


        // Only warns; startup goes on, and the requests below still run and fail on their own.
        if (!myFunctions.isConnectingToInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_check_internet_connection), Toast.LENGTH_LONG).show();
        }
        // request the security key from the API
        getSecurityKeyRequest();

        // Starts the fade-in of the swipe hint image and title. Every lookup path hides that hint
        // once a non-empty code is used.
        start_help();

        // gesture
        gestureDetector = initGestureDetector();
        // Touches on the right_drawer view go to the fling detector; a fast left swipe there opens
        // history tabs.
        findViewById(R.id.right_drawer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


        mInputTrackCodeScrollView = findViewById(R.id.inputTrackCodeScrollView);
        mProgressView = findViewById(R.id.tracking_progress);

        myInput = findViewById(R.id.inputTrackCode);

        // Must exist before any trackingBuilder call, because the builder clears and refills it
        // rather than creating it.
        eventsList = new ArrayList<HashMap<String, String>>();

        EditText etTrackCode = findViewById(R.id.inputTrackCode);
        try {
            // A private preferences file. The same file holds the last code, the login, the
            // security key, the settings and every cached track answer.
            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            // A null value means no code was ever saved. An empty saved string still sets the
            // field but hides the clear button.
            String lastTrackCode = prefs.getString("lastTrackCode", null);
            if (lastTrackCode != null) {
                etTrackCode.setText(lastTrackCode);
                if (lastTrackCode.length() > 0) {
                    clearTrackingInputButton.setVisibility(View.VISIBLE);
                } else {
                    clearTrackingInputButton.setVisibility(View.GONE);
                }
            }
            // Shows either the sign-in and sign-up items or the logout item, depending on whether
            // both login and authKey are stored.
            if (isAuthorised()) {
                authToggle(true);
            } else {
                authToggle(false);
            }
        } catch (Exception e) {
            showToast("Error " + e.getMessage());
        }

        // Lets the main thread do disk and network work without StrictMode reporting it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Слушатель для свайпа
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressWarnings("unchecked")
            public void onRefresh() {
                // останавливаем анимацию
                swipeLayout.setRefreshing(false);

                EditText etTrackCode = findViewById(R.id.inputTrackCode);
                // All whitespace is removed, so "RA 123 456" and "RA123456" read the same cache
                // key and send the same code.
                String trackCode = etTrackCode.getText().toString().replaceAll("\\s+", "");

                if (!TextUtils.isEmpty(trackCode)) {
                    findViewById(R.id.main_swipe_help).setVisibility(View.GONE);
                    String cachedHistory = null;
                    SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                    // Cache keys look like cache[RA123456]. trackingAjax writes each successful
                    // answer under the same key.
                    cachedHistory = prefs.getString("cache[" + trackCode + "]", null);
                    // A cached answer is drawn at once so the list appears before the network
                    // answer; the request below then redraws it.
                    if (cachedHistory != null) {
                        try {
                            trackingBuilder(cachedHistory); // строим таблицу
                        } catch (Exception e2) {
                            Log.i("historyBuilder: ", e2.getMessage());
                        }
                    }
                    // The cache type comes first. trackingAjax may then chain one update request
                    // if the answer is stale.
                    trackingAjax(apiKey, apiAppName, trackCode, "cache", false);
                } else {
                    showToast(getResources().getText(R.string.inputTrackingNumber) + "!");
                }

            }
        });

        // etCode and etTrackCode refer to the same input view; one gets the key listener and the
        // other the text watcher.
        final EditText etCode = findViewById(R.id.inputTrackCode);

        etTrackCode = findViewById(R.id.inputTrackCode);
        // Only onTextChanged does work: it shows the clear button for non-empty text and hides it
        // for empty text.
        etTrackCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearTrackingInputButton.setVisibility(View.VISIBLE);
                } else {
                    clearTrackingInputButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Clearing the text fires the watcher above, which hides this button again.
        clearTrackingInputButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.inputTrackCode);
                et.setText("");
            }

        });

        // Нажатие на кнопку "Enter" в поле ввода трек-кода
        etCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText et = findViewById(R.id.inputTrackCode);
                // Acting only on ACTION_DOWN stops the key-up of the same press from starting a
                // second lookup. Returning true consumes the Enter key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(v);
                    // Stored in the field so trackingBuilder can put the same code into the
                    // summary text.
                    inputedTrackCode = et.getText().toString().replaceAll("\\s+", "");
                    try {
                        if (!TextUtils.isEmpty(inputedTrackCode)) {
                            findViewById(R.id.main_swipe_help).setVisibility(View.GONE);
                            String cachedHistory = null;
                            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                            cachedHistory = prefs.getString("cache[" + inputedTrackCode + "]", null);

                            if (cachedHistory != null) {
                                try {
                                    trackingBuilder(cachedHistory); // строим таблицу
                                } catch (Exception e2) {
                                    Log.i("historyBuilder: ", e2.getMessage());
                                }
                            }
                            trackingAjax(apiKey, apiAppName, inputedTrackCode, "cache", false);
                        } else {
                            showToast(getResources().getText(R.string.inputTrackingNumber) + "!");
                        }
                    } catch (Exception e) {
                        showToast("Error " + e.getMessage());
                        Log.i("ajax request ERROR: ", e.getMessage());
                    }

                    // The code is saved even when empty, so an empty field is what the next launch
                    // restores.
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                        editor.putString("lastTrackCode", inputedTrackCode);
                        editor.commit();
                    } catch (Exception e) {

                        showToast("Error " + e.getMessage());
                    }

                    return true;
                }

                return false;
            }
        });

        try {
            // Same lookup sequence as the Enter key: hide the keyboard, strip whitespace, show the
            // cached answer, request a fresh one, then save the code.
            trackingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //скрываем клаву
                    hideKeyboard(v);

                    //получаем значение трек-кода
                    EditText et = findViewById(R.id.inputTrackCode);
                    inputedTrackCode = et.getText().toString().replaceAll("\\s+", "");
                    try {
                        if (!TextUtils.isEmpty(inputedTrackCode)) {
                            findViewById(R.id.main_swipe_help).setVisibility(View.GONE);
                            String cachedHistory = null;
                            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                            cachedHistory = prefs.getString("cache[" + inputedTrackCode + "]", null);

                            if (cachedHistory != null) {
                                try {
                                    trackingBuilder(cachedHistory);
                                } catch (Exception e2) {
                                    Log.i("historyBuilder: ", e2.getMessage());
                                }
                            }
                            trackingAjax(apiKey, apiAppName, inputedTrackCode, "cache", false);
                        } else {
                            showToast(getResources().getText(R.string.inputTrackingNumber) + "!");
                        }
                    } catch (Exception e) {
                        showToast("Error " + e.getMessage());
                        Log.i("ajax request ERROR: ", e.getMessage());
                    }

                    try {
                        SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                        editor.putString("lastTrackCode", inputedTrackCode);
                        editor.commit();
                    } catch (Exception e) {

                        showToast("Error " + e.getMessage());
                    }

                }
            });
        } catch (Exception e) {
            showToast("Error " + e.getMessage());
        }

        // Has an effect only if some view already holds focus; hideSoftKeyboard does nothing when
        // getCurrentFocus is null.
        hideSoftKeyboard();


        // A logged-in user is sent straight to the history tabs, unless the intent carries a
        // return_from_other_activity extra, which marks a return from another screen.
        if (isAuthorised()) {
            Intent intent = getIntent();
            String returnMessage = intent.getStringExtra("return_from_other_activity");

            Log.i(TAG, "message: " + intent.getStringExtra("message"));

            if (returnMessage == null) {
                openHistorytabsActivity();
            }
        }

        Intent intent = getIntent();
        String fromActivity = intent.getStringExtra("fromActivity");
        // Runs only when the scanner screen started this activity with a fromActivity extra of
        // scannerActivity.
        if (fromActivity != null && fromActivity.equals("scannerActivity")) {
            String scannedTrackCode = intent.getStringExtra("scannedTrackCode");
            if (!scannedTrackCode.equals("")) {
                // Whitespace is stripped, then a fixed link prefix is removed, so a scanned
                // tracking link leaves just the code.
                String scannedTrackCodeStripIt = scannedTrackCode.toString().replaceAll("\\s+", "");
                scannedTrackCodeStripIt = scannedTrackCodeStripIt.replace("https://tracker.example/?code=", "");


                etTrackCode = findViewById(R.id.inputTrackCode);
                etTrackCode.setText(scannedTrackCodeStripIt);

                try {
                    if (!TextUtils.isEmpty(scannedTrackCodeStripIt)) {
                        findViewById(R.id.main_swipe_help).setVisibility(View.GONE);
                        String cachedHistory = null;
                        SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        cachedHistory = prefs.getString("cache[" + scannedTrackCodeStripIt + "]", null);

                        if (cachedHistory != null) {
                            try {
                                trackingBuilder(cachedHistory); // строим таблицу
                            } catch (Exception e2) {
                                Log.i("historyBuilder: ", e2.getMessage());
                            }
                        }
                        trackingAjax(apiKey, apiAppName, scannedTrackCodeStripIt, "cache", false);

                        // In this path the code is saved only when it is non-empty, after the
                        // lookup has started.
                        try {
                            SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                            editor.putString("lastTrackCode", scannedTrackCodeStripIt);
                            editor.commit();
                        } catch (Exception e) {

                            showToast("Error " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    showToast("Error " + e.getMessage());
                    Log.i("ajax request ERROR: ", e.getMessage());
                }



            }
        }
    }

    //при нажатии на кнопку скана заходим в отдельный класс для сканирования
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only custom item; onOptionsItemSelected checks that same id to start
        // the scanner.
        menu.add(0, 1, 1, getResources().getString(R.string.scanning)).setIcon(R.drawable.barcode_scan)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * The title is prefixed with four spaces. The ImageSpan covers index 0 to 1, so the first
     * space is drawn as the icon and the other three pad it from the text.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {

        // A drawable with no bounds draws nothing inside a span, so its bounds are set to its
        // intrinsic size first.
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(r, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A 20 ms vibration confirms the tap before the camera checks in scanner() run.
        if (item.getItemId() == 1) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(20);  //вибрация 20 милисек
            scanner();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Each branch opens a screen or runs an action, and the drawer is closed afterwards in all
     * cases.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        //пунктик ТРЕКИНГ открываем главную форму трекинга и вбивалку трек-кода
        if (id == R.id.nav_tracking) {
            openMainActivity();
        } else if (id == R.id.nav_history) {
            openHistorytabsActivity();
        } else if (id == R.id.nav_setting) {
            openSettingActivity();

        //пунктик ВОЙТИ - открываем форму ВОЙТИ
        } else if (id == R.id.nav_signin) {
            openSigninActivity();

        //пунктик СОЗДАТЬ АККАУНТ - открываем форму СОЗДАТЬ АККАУНТ
        } else if (id == R.id.nav_signup) {
            openSignupActivity();

        } else if (id == R.id.nav_logout) {
            // logoutAjaxRequest reads login and authKey from preferences before this method clears
            // them, so the server still gets the old values.
            authToggle(false);
            try {
                logoutAjaxRequest();
                SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                // Passing null to putString removes the key, so isAuthorised reports false
                // afterwards.
                editor.putString("login", null);
                editor.putString("authKey", null);
                editor.putString("socialName", null);
                editor.commit();
                openMainActivity();
            } catch (Exception e) {
                showToast("Error " + e.getMessage());
            }
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares a fixed text resource through the system chooser as plain text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text_googleplay));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (id == R.id.nav_rate_in_google_play) {
            String app_package_name = getPackageName();
            try {
                // Tries the store app link first; if no app handles it, ActivityNotFoundException
                // leads to the web store page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
            }
        } else if (id == R.id.nav_privacy) {
            String lng = Locale.getDefault().getLanguage();
            // The device language code is appended, for example "&lng=de" on a German-language
            // device.
            String url = getResources().getText(R.string.url_privacy) + "&lng=" + lng;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }





    /**
     * Besides the menu items, it writes the account line in the drawer header: the social name if
     * one is stored, otherwise the login. When logged out it writes a fixed support address.
     */
    public void authToggle(boolean auth) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if (auth) {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_signup).setVisible(false);
            nav_Menu.findItem(R.id.nav_signin).setVisible(false);
            nav_Menu.findItem(R.id.nav_logout).setVisible(true);

            final SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String emailInPrefs = prefs.getString("login", null);
            String socialNameInPrefs = prefs.getString("socialName", null);
            // socialName takes priority over login, so an account that signed in through a social
            // provider shows that name.
            String mail = (socialNameInPrefs != null ? socialNameInPrefs : emailInPrefs);
            View hView1 = navigationView.getHeaderView(0);
            ((TextView) hView1.findViewById(R.id.appEmailInMenu)).setText(mail);

        } else {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_signup).setVisible(true);
            nav_Menu.findItem(R.id.nav_signin).setVisible(true);
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
            View hView1 = navigationView.getHeaderView(0);
            ((TextView) hView1.findViewById(R.id.appEmailInMenu)).setText("support@tracker.example");
        }

        // Если не андроид, то удяляем кнопку "Поделиться"
        if (!myFunctions.isAndroid()) {
            // The share item is hidden whenever myFunctions.isAndroid() reports false.
            navigationView.getMenu().findItem(R.id.nav_share).setVisible(false);
        }
    }

    /**
     * The class name check means nothing starts when this activity calls it on itself. NO_HISTORY
     * keeps a started copy out of the back stack once the user leaves it.
     */
    public void openMainActivity() {
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("MainActivity")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Passes an empty trackCode extra. CLEAR_TOP reuses an existing history instance in the task
     * and finishes the activities above it.
     */
    public void openHistorytabsActivity() {
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("HistorytabsActivity")) {
            Intent intent = new Intent(this, HistorytabsActivity.class);
            intent.putExtra("trackCode", "");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    //открываем форму СОЗДАТЬ АККАУНТ
    public void openSignupActivity() {
        // Starts SignActivity with NO_HISTORY, so leaving the sign screen does not leave it in the
        // back stack.
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("SignupActivity")) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    //открываем форму ВОЙТИ
    public void openSigninActivity() {
        // Starts the same SignActivity class as openSignupActivity.
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("SigninActivity")) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    //открываем форму НАСТРОЕК
    public void openSettingActivity() {
        // Settings saved there are read again from preferences by trackingAjax and trackingBuilder
        // on the next lookup.
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("SettingActivity")) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * The fromActivity extra tells the scanner which screen started it.
     */
    public void openScannerActivity() {
        String thisClassName = getClass().getSimpleName();
        if (!thisClassName.equals("ScannerActivity")) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("fromActivity","mainActivity");
            startActivity(intent);
        }
    }


    /**
     * Checks for a camera first. On Android 6 and later the runtime CAMERA permission must be
     * granted before the scanner opens; older versions open it directly.
     */
    private void scanner() {
        try {
            boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);//Check to see if the device has a camera
            if (hasCamera != false) {

                //если версия андроида >= 6 есть ограничения
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        // You can use the API that requires the permission.


                        openScannerActivity();


                    } else {

                        // The rationale toast appears only after an earlier denial. The permission
                        // request is made either way.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                            Toast.makeText(this, getResources().getString(R.string.camera_not_granted), Toast.LENGTH_SHORT).show();
                        }
                        // The answer arrives in onRequestPermissionsResult, which opens the
                        // scanner if the first result is granted.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);

                    }
                } else {

                    openScannerActivity();

                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.camera_not_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before index 0 is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openScannerActivity();
        }
        else{
            Toast.makeText(this, getResources().getString(R.string.camera_please_grant), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * True only when both login and authKey are non-null in preferences. A read failure shows a
     * toast and returns false.
     */
    public Boolean isAuthorised() {
        Boolean isAuthorised = false;

        try {
            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = prefs.getString("login", null);
            String authKey = prefs.getString("authKey", null);

            if (login != null && authKey != null) {
                isAuthorised = true;
            }
        } catch (Exception e) {
            showToast("Error " + e.getMessage());
        }

        return isAuthorised;
    }


    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts HTML markup into styled text through the one-argument Html.fromHtml form, hence the
     * deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    public Spanned stripHtml(String s) {
        return Html.fromHtml(s);
    }

    /**
     * Only a left fling opens history tabs. Up, down and right flings are recognised but do
     * nothing, and every path returns false.
     */
    private GestureDetector initGestureDetector() {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            private SwipeDetector swipeDetector = new SwipeDetector();

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {

                    // Vertical flings are checked first, so a diagonal fling that passes a
                    // vertical test never reaches the left check.
                    if (swipeDetector.isSwipeDown(e1, e2, velocityY))
                        return false;

                    if (swipeDetector.isSwipeUp(e1, e2, velocityY))
                        return false;

                    // свайп влево открывает историю
                    if (swipeDetector.isSwipeLeft(e1, e2, velocityX)) {
                        openHistorytabsActivity();
                        return false;
                    } else if (swipeDetector.isSwipeRight(e1, e2, velocityX)) {
                        return false;
                    }

                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }

    /**
     * Turns the two MotionEvents of a fling into a direction test. Each direction needs more than
     * swipe_distance pixels of travel along its axis and an absolute speed above swipe_velocity.
     */
    public class SwipeDetector {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private int swipe_distance;
        private int swipe_velocity;

        /**
         * Allows custom thresholds; the no-argument constructor below uses 120 px and 200 px per
         * second.
         */
        public SwipeDetector(int swipe_distance, int swipe_velocity) {
            this.swipe_distance = swipe_distance;
            this.swipe_velocity = swipe_velocity;
        }

        public SwipeDetector() {
            this.swipe_distance = SWIPE_MIN_DISTANCE;
            this.swipe_velocity = SWIPE_THRESHOLD_VELOCITY;
        }

        /**
         * Y grows downward on screen, so a downward swipe has e2.getY() minus e1.getY() above the
         * distance.
         */
        public boolean isSwipeDown(MotionEvent e1, MotionEvent e2,
                                   float velocityY) {
            float fromY = e2.getY();
            float toY = e1.getY();

            return isSwipe(fromY, toY, velocityY);
        }

        public boolean isSwipeUp(MotionEvent e1, MotionEvent e2,
                                 float velocityY) {
            // A start at y 600 and an end at y 450 gives 600 - 450 = 150, which is above 120 and
            // counts as up if the speed also passes.
            float fromY = e1.getY();
            float toY = e2.getY();

            return isSwipe(fromY, toY, velocityY);
        }

        public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2,
                                   float velocityX) {
            // A start at x 500 and an end at x 300 gives 200 > 120. With velocityX of -250, abs
            // 250 > 200, so it is a left swipe.
            float fromX = e1.getX();
            float toX = e2.getX();

            return isSwipe(fromX, toX, velocityX);
        }

        public boolean isSwipeRight(MotionEvent e1, MotionEvent e2,
                                    float velocityX) {
            float fromX = e2.getX();
            float toX = e1.getX();

            return isSwipe(fromX, toX, velocityX);
        }

        /**
         * Signed on purpose: the caller's argument order picks the direction, and movement the
         * other way gives a negative value that fails the test.
         */
        private boolean isSwipeDistance(float from, float to) {


            return (from - to) > swipe_distance;
        }

        /**
         * Absolute value, because fling velocity is negative for leftward and upward movement.
         */
        private boolean isSwipeSpeed(float speed) {
            return Math.abs(speed) > swipe_velocity;
        }

        private boolean isSwipe(float from, float to, float speed) {
            return isSwipeDistance(from, to) && isSwipeSpeed(speed);
        }
    }

    /**
     * Uses the window token of the view passed in, usually the tapped button or the input field.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    //скрываю мягкую клавиатуру
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //показываю мягкую клавиатуру
    public void showSoftKeyboard(View view) {
        // Focus is requested first because showSoftInput acts on the view that has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    //подгрузка данных по треку
    public void trackingAjax(final String apiKey, final String apiAppName, final String code, final String type, final boolean auto)
    {

        // type is "cache" for a user lookup, or "update" for the follow-up that trackingAjax
        // starts itself. auto is forwarded as a query flag.
        Log.i(TAG, "trackingAjax, type: " + type);

        SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // When no language has been saved, the default comes from getDefaultValueByLocale, so a
        // device in Ukraine starts with Українська.
        setting_events_language = prefs.getString("setting_events_language", getDefaultValueByLocale());
        securityKeyEncrypted = prefs.getString("securityKeyEncrypted", null);
        // Stays "ru" if the saved name matches no branch. "Original" sends the text null, for
        // example "&lng=null".
        String lng = "ru";
        if (setting_events_language.equals("Русский")) {
            lng = "ru";
        } else if (setting_events_language.equals("English")) {
            lng = "en";
        } else if (setting_events_language.equals("Українська")) {
            lng = "uk";
        } else if (setting_events_language.equals("Português")) {
            lng = "pt";
        } else if (setting_events_language.equals("Italiano")) {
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

        // Computed and logged only; the query uses lng from the mapping above.
        String lang = getDefaultValueByLocale();
        Log.i("lng ", lang);
        Log.i("lng: ", lng);

        // Only the code goes through Uri.encode; the other values are added as they are. The
        // securityKey value is the stored key passed through EasyAES.decryptString with secretKey.
        String url = getResources().getText(R.string.url_tracking) + "?"+ "apiKey=" + apiKey + "&securityKey=" + EasyAES.decryptString(securityKeyEncrypted, secretKey) + "&application=" + apiAppName + "&code=" + Uri.encode(code) + "&type=" + type + "&lng=" + lng + "&auto=" + auto;

        // A new client is created for each call, so the follow-up update request runs on its own
        // client.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout); // таймаут 60 секунд
        client.get(url, new AsyncHttpResponseHandler() {



            @Override

            public void onStart() {
                // called before request is started
                swipeLayout.setRefreshing(true);
                // The button and the clear icon are hidden while the request runs; onFinish and
                // onFailure show them again.
                trackingButton.setVisibility(View.GONE);
                clearTrackingInputButton.setVisibility(View.GONE);

            }

            @Override

            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                try {

                    // The body is read as UTF-8. The encoding exception cannot occur for UTF-8 but
                    // still has to be caught.
                    String jsonStr = new String(responseBody, "UTF-8");

                    Log.i("jsonStr: ", jsonStr);

                    try {
                        JSONObject jObj = new JSONObject(jsonStr);

                        // парсим статус ответа
                        String status = jObj.getString("status");

                        // Only "ok" leads to caching and drawing. "error" shows a message or the
                        // update dialog, and any other status shows a generic toast.
                        if (status.equals("ok")) {

                            //тут делаем ДЕКРИПТ, если jObj ="encrypted": true
                            try {
                                // If the encrypted field is missing, getBoolean throws, the catch
                                // logs it, and jsonStr stays the raw body.
                                Boolean encrypted = false;
                                encrypted = jObj.getBoolean("encrypted");
                                if (encrypted != null && encrypted) {
                                    // When encrypted, the data field is decrypted with the same
                                    // derived key that was sent in the query. jsonStr and jObj are
                                    // then both replaced by the decrypted JSON.
                                    jsonStr = EasyAES.decryptString(jObj.getString("data"), EasyAES.decryptString(securityKeyEncrypted, secretKey));
                                    Log.i("jsonStr decrypted: ", jsonStr);
                                    jObj = new JSONObject(jsonStr);
                                }
                            } catch (Exception e) {
                                Log.i("jsonStr Exception", e.getMessage());
                            }





                            //кешируем
                            SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                            // The stored text is the decrypted form when decryption took place, so
                            // later cache reads can go straight into trackingBuilder.
                            editor.putString("cache[" + code + "]", jsonStr);
                            editor.commit();

                            //строим представление
                            trackingBuilder(jsonStr); // строим таблицу


                            // Read from jObj, which is the decrypted object when the answer was
                            // encrypted. A missing data field throws and is caught below.
                            JSONObject data = jObj.getJSONObject("data");

                            int trackUpdateDiffMinutes = data.getInt("trackUpdateDiffMinutes");

                            // Example: 75 minutes with type "cache" starts one "update" request.
                            // The same 75 with type "update" only stops the spinner, so there is
                            // never a third request. Below 60, nothing follows.
                            if (trackUpdateDiffMinutes >= defaultTrackUpdateDiffMinutes) {

                                if (type.equals("cache")) {
                                    trackingAjax(apiKey, apiAppName, code, "update", false);
                                } else if (type.equals("update")) {
                                    swipeLayout.setRefreshing(false);
                                }
                            }


                        }
                        //если ошибка
                        else if (status.equals("error")) {
                            String statusMessage = jObj.getString("message");
                            Log.i("statusMessage: ", statusMessage);


                            // Matched case-insensitively. These three messages open the update
                            // dialog instead of a toast.
                            if (statusMessage.toLowerCase().contains("please update your app") || statusMessage.toLowerCase().contains("invalid api key") || statusMessage.toLowerCase().contains("non-existent api key")) {
                                need_update_app_alert_dialog();
                            } else {
                                Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                            }
                            //если ответ пришел не по протоколу
                        } else {
                            Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // JSON error
                         Log.i("JSONException", "json parsing error: " + e.getMessage());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override

            public void onFinish() {

                // Completed the request (either success or failure)

                swipeLayout.setRefreshing(false);
                // Runs whether the request succeeded or failed, so the controls come back after
                // every request.
                trackingButton.setVisibility(View.VISIBLE);
                clearTrackingInputButton.setVisibility(View.VISIBLE);

            }

            @Override

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Only logged; no toast is shown for network failures.
                Log.e("trackingAjax error", String.valueOf(error));
                swipeLayout.setRefreshing(false);
                trackingButton.setVisibility(View.VISIBLE);
                clearTrackingInputButton.setVisibility(View.VISIBLE);
            }



            // The library calls this when it repeats the request, and the user sees a short toast
            // each time.
            public void onRetry() {

                // Request was retried

                showToast("Request was retried");

            }
        });



    }

    /**
     * Sends login, authKey and the current messaging token to the logout URL. The reply is only
     * logged, and a missing login or key only shows a toast.
     */
    public void logoutAjaxRequest()
    {
        SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        String login = prefs.getString("login", null);
        String authKey = prefs.getString("authKey", null);

        // Read before the credential check, so the token is fetched even when no request is sent.
        String token = FirebaseInstanceId.getInstance().getToken();

        if (login != null && authKey != null) {

            String url = getResources().getText(R.string.url_logout) + "";
            final AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(httpTimeout); // таймаут 60 секунд

            RequestParams params = new RequestParams();


            // Sent as POST form fields through RequestParams, not in the URL.
            params.put("login", login);
            params.put("authKey", authKey);
            params.put("token", token);

            Log.i("Connecting to: ", url);
            // Отправляем на сервер запрос
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                    try {

                        String jsonStr = new String(responseBody, "UTF-8");

                        Log.i("logout jsonStr: ", jsonStr);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }


                @Override

                public void onFinish() {

                    // Completed the request (either success or failure)

                }

                @Override

                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    Log.e("logoutAjaxRequest error", String.valueOf(error));
                }

                @Override

                public void onStart() {
                    // called before request is started
                }

                public void onRetry() {

                }
            });

        } else {
            showToast("Logout error! login or authKey is null");
        }
    }

    /**
     * Fetches a key string and stores it under securityKeyEncrypted. trackingAjax reads it from
     * preferences at call time, so a lookup made before this reply arrives gets whatever was
     * stored earlier, or null.
     */
    public void getSecurityKeyRequest() {

        // Sends only apiKey and application; no user data is needed.
        String url = getResources().getText(R.string.url_security_key) + "?" + "apiKey=" + apiKey + "&application=" + apiAppName;

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout); // таймаут 60 секунд

        Log.i("Connecting to: ", getResources().getText(R.string.url_security_key).toString());

        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                try {

                    String jsonStr = new String(responseBody, "UTF-8");

                    try {
                        JSONObject jObj = new JSONObject(jsonStr);

                        // парсим статус ответа
                        String status = jObj.getString("status");

                        //если все ок
                        if (status.equals("ok")) {
                            // The string is stored exactly as received. Turning it into the query
                            // value happens later in trackingAjax.
                            String securityKey = jObj.getString("data");

                            SharedPreferences.Editor editor = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE).edit();
                            editor.putString("securityKeyEncrypted", securityKey);
                            editor.commit();

                        }
                        //если ошибка
                        else if (status.equals("error")) {
                            String statusMessage = jObj.getString("message");
                            Log.i("statusMessage: ", statusMessage);

                            if (statusMessage.toLowerCase().contains("please update your app") || statusMessage.toLowerCase().contains("invalid api key") || statusMessage.toLowerCase().contains("non-existent api key")) {
                                need_update_app_alert_dialog();
                            } else {
                                Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                            }

                            //если ответ пришел не по протоколу
                        } else {
                            Toast.makeText(getApplicationContext(), "Unknown connect error on getSecurityKeyRequest ", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // JSON error
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            // A failed request leaves any earlier stored key in place.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}

            @Override

            public void onFinish() {

                // Completed the request (either success or failure)
            }

            @Override

            public void onStart() {

                // called before request is started
            }

            public void onRetry() {

            }
        });
    }


    /**
     * Visibility is set at once and again when the fade ends, so hiding ends as GONE after alpha
     * reaches 0.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }


    //строим список событий по треку
    public void trackingBuilder(String jsonStr) {

        // Settings are read fresh on every call, so the cached answer drawn first and the network
        // answer drawn later both use the current settings.
        SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        setting_back_sorting = prefs.getBoolean("setting_back_sorting", false);
        setting_group_by_services = prefs.getBoolean("setting_group_by_services", false);
        setting_events_language = prefs.getString("setting_events_language", getDefaultValueByLocale());

        // A null string skips everything. Any JSONException from a missing field below aborts the
        // whole build, and the old list stays on screen.
        if (jsonStr != null) {
            try {

                JSONObject jObj = new JSONObject(jsonStr);

                // парсим статус ответа
                String status = jObj.getString("status");
                Log.i("status: ", status);
                //если все ок
                if (status.equals("ok")) {



                    // Each getString or getInt below throws if its key is absent, so the answer
                    // must carry all these fields.
                    JSONObject data = jObj.getJSONObject("data");

                    int trackUpdateDiffMinutes = data.getInt("trackUpdateDiffMinutes");

                    String trackCreationDateTime = data.getString("trackCreationDateTime");
                    String trackUpdateDateTime = data.getString("trackUpdateDateTime");
                    String trackFirstOperationDateTime = data.getString("trackFirstOperationDateTime");
                    String trackDeliveredDateTime = data.getString("trackDeliveredDateTime");
                    String fromCountryCode = data.getString("fromCountryCode");
                    String fromCountry = data.getString("fromCountry");
                    String destinationCountryCode = data.getString("destinationCountryCode");
                    String destinationCountry = data.getString("destinationCountry");
                    String destinationPostalCode = data.getString("destinationPostalCode");
                    String destinationCity = data.getString("destinationCity");
                    String destinationAddress = data.getString("destinationAddress");
                    String destinationName = data.getString("destinationName");
                    String collectOnDeliveryPrice = data.getString("collectOnDeliveryPrice");
                    String declaredValue = data.getString("declaredValue");
                    int deliveredStatus = data.getInt("deliveredStatus");
                    String trackCodeModified = data.getString("trackCodeModified");
                    int itemWeight = data.getInt("itemWeight");
                    // mailType stays null unless a delivery-stat type is found and mapped; footer
                    // block 4 shows only when it is non-null.
                    String mailType = null;
                    projectedPeriod = "";

                    // Добавлено, поэтому нужны проверки
                    JSONObject deliveredStat = null;
                    Integer averageDeliveryDays = null;
                    Integer maxDeliveryDays = null;
                    HashMap<String, String> mailTypeEnglishNames = new HashMap<>();
                    HashMap<String, String> mailTypeUkrainianNames = new HashMap<>();

                    // Three cases: no deliveredStat gives fixed 25 and 35 day estimates;
                    // deliveredStat with a type gives the stat-based estimate and a mail type;
                    // deliveredStat without a type leaves both empty.
                    if (!jObj.isNull("deliveredStat")) {
                        deliveredStat = jObj.getJSONObject("deliveredStat");

                        if (deliveredStat != null && !deliveredStat.isNull("type")) {
                            mailType = deliveredStat.getString("type");

                            // SHORTNAMES
                            mailTypeEnglishNames.put("Регистрируемое почтовое отправление", "Registered mail");
                            mailTypeEnglishNames.put("Hерегистрируемое отправление", "Not registered mail");
                            mailTypeEnglishNames.put("Письмо с объявленной ценностью", "Letter with declared value");
                            mailTypeEnglishNames.put("Международная посылка", "International parcel");
                            mailTypeEnglishNames.put("Экспресс-отправление EMS", "Express Shipping EMS");
                            mailTypeEnglishNames.put("Нерегистрируемое и неотслеживаемое", "Unregistered and untrackable");
                            mailTypeEnglishNames.put("E-Packet", "E-Packet");

                            // SHORTNAMES
                            mailTypeUkrainianNames.put("Регистрируемое почтовое отправление", "Реєстроване поштове відправлення");
                            mailTypeUkrainianNames.put("Hерегистрируемое отправление", "Hерегістріруемое відправлення");
                            mailTypeUkrainianNames.put("Письмо с объявленной ценностью", "Лист з оголошеною цінністю");
                            mailTypeUkrainianNames.put("Международная посылка", "Міжнародна посилка");
                            mailTypeUkrainianNames.put("Экспресс-отправление EMS", "Експрес-відправлення EMS");
                            mailTypeUkrainianNames.put("Нерегистрируемое и неотслеживаемое", "Незареєстровані і неотслежіваемих");
                            mailTypeUkrainianNames.put("E-Packet", "E-Packet");

                            // The choice uses the display name of the configured locale, for
                            // example "English (United States)", not the saved event-language
                            // setting.
                            String locale = getResources().getConfiguration().locale.getDisplayName();
                            Log.i("locale", "locale: " + locale);

                            // Если английский
                            if (locale.contains("English") || locale.contains("english")) {
                                // A type name missing from the map gives null, which hides footer
                                // block 4.
                                mailType = mailTypeEnglishNames.get(mailType);
                                // Если укр
                            } else if (locale.contains("Українська") || locale.contains("українська")) {
                                mailType = mailTypeUkrainianNames.get(mailType);
                                // Если русский, название остаётся как есть
                            } else if (locale.contains("Русский") || locale.contains("русский")) {

                            } else {
                                mailType = mailTypeEnglishNames.get(mailType);
                            }
                            // Example: averageDeliveryDays 20 and maxDeliveryDays 30 give two
                            // dd.MM.yyyy dates 20 and 30 days after the first operation, joined by
                            // " - ".
                            averageDeliveryDays = deliveredStat.getInt("averageDeliveryDays");
                            maxDeliveryDays = deliveredStat.getInt("maxDeliveryDays");
                            projectedPeriod = projectedDate(trackFirstOperationDateTime, averageDeliveryDays, "dd.MM.yyyy HH:mm:ss") + " - " + projectedDate(trackFirstOperationDateTime, maxDeliveryDays, "dd.MM.yyyy HH:mm:ss");
                        }
                    } else {
                        // Fixed fallback estimates, used when the answer has no deliveredStat at
                        // all.
                        averageDeliveryDays = 25;
                        maxDeliveryDays = 35;
                        projectedPeriod = projectedDate(trackFirstOperationDateTime, averageDeliveryDays, "dd.MM.yyyy HH:mm:ss") + " - " + projectedDate(trackFirstOperationDateTime, maxDeliveryDays, "dd.MM.yyyy HH:mm:ss");
                        mailType = null;
                    }



                    String daysInTransit = data.getString("daysInTransit");
                    String daysTracking = data.getString("daysTracking");

                    // Starts the plain-text summary with a fixed Russian heading, then adds one
                    // block per event in display order.
                    detailsForClipboard = "Информация о трек-коде: " + inputedTrackCode + "\n";
                    detailsForClipboard += "-------------------------\n\n";

                    JSONArray events = data.getJSONArray("events");
                    JSONArray groupedEvents = data.getJSONArray("groupedEvents");

                    // The grouped arrays are flattened in order, so [[a,b],[c]] becomes [a,b,c]
                    // and replaces the plain events array.
                    if (setting_group_by_services) {
                        events = new JSONArray();

                        for (int i = 0; i < groupedEvents.length(); i++) {
                            JSONArray e = groupedEvents.getJSONArray(i);
                            for (int j = 0; j < e.length(); j++) {
                                events.put(e.get(j));
                            }
                        }
                    }

                    // Если выбрана обратная сортировка
                    if (setting_back_sorting) {
                        // Applied after grouping, so [a,b,c] is shown as [c,b,a].
                        JSONArray tmpEvents = new JSONArray();
                        for(int i = events.length() -1; i >= 0; i--) tmpEvents.put( events.get(i) );
                        events = tmpEvents;
                    }
                    // Cleared in place so the adapter's list reference stays valid.
                    eventsList.clear();

                    String eventsSummary = "";

                    for (int i = 0; i < events.length(); i++) {
                        String operationDateTime = "";
                        String operationAttribute = "";
                        String operationType = "";
                        String operationPlaceName = "";
                        String operationPlacePostalCode = "";
                        String serviceName = "";
                        String source = "";
                        String eventWeight = "";
                        int eventWeightInt = 0;

                        JSONObject e = events.getJSONObject(i);


                        operationDateTime = e.getString("operationDateTime");
                        // Each event must have both the Original and the Translated field sets,
                        // because either may be read depending on the setting.
                        if (setting_events_language.equals("Original")) {
                            // Original
                            operationAttribute = e.getString("operationAttributeOriginal");
                            operationType = e.getString("operationTypeOriginal");
                            operationPlaceName = e.getString("operationPlaceNameOriginal");
                        } else {
                            // translated
                            operationAttribute = e.getString("operationAttributeTranslated");
                            operationType = e.getString("operationTypeTranslated");
                            operationPlaceName = e.getString("operationPlaceNameTranslated");
                        }

                        // если операция - внесение трек-кода в базу для автоматического мониторинга
                        if (operationAttribute.equals("Трек-код внесен в базу tracker.example для автоматического мониторинга.")) {
                            // This one attribute text is replaced by the app's no_result_found
                            // string, both in the list and in the summary.
                            operationAttribute = (String) getResources().getText(R.string.no_result_found);
                        }

                        detailsForClipboard += "" + operationDateTime + "\n";
                        if (!operationAttribute.equals("")) detailsForClipboard += "" + operationAttribute + "\n";
                        if (!operationType.equals("")) detailsForClipboard += "" + operationType + "\n";
                        if (!operationPlaceName.equals("")) detailsForClipboard += "" + operationPlaceName + "\n";
                        detailsForClipboard += "\n";

                        operationPlacePostalCode = e.getString("operationPlacePostalCode");
                        serviceName = e.getString("serviceName");
                        // Shortens this one long service name for the list row.
                        serviceName = serviceName.replace("AliExpress Standard Shipping", "AliExpress");
                        source = e.getString("source");
                        // Read as an int for the zero test and as a string for display. A weight
                        // of 150 shows as 150 followed by the short gram unit.
                        eventWeightInt = e.getInt("itemWeight");
                        if (eventWeightInt > 0) eventWeight = "" + e.getString("itemWeight") + getResources().getText(R.string.short_gram);

                        eventsSummary += " " + operationDateTime + ": " + operationAttribute + "\n\n";

                        /*** Подготовка списка для вывода в listview ***/

                        HashMap<String, String> map = new HashMap<String, String>();

                        // adding each child node to HashMap key => value

                        map.put("operationDateTime", operationDateTime);
                        map.put("operationAttribute", operationAttribute);
                        map.put("operationType", operationType);
                        map.put("operationPlaceName", operationPlaceName);
                        map.put("operationPlacePostalCode", operationPlacePostalCode);
                        // Postal code and place name are joined and trimmed, so an empty postal
                        // code with place "Hub" gives "Hub" and not " Hub".
                        map.put("operationPlace", (operationPlacePostalCode + " " + operationPlaceName).trim());
                        map.put("serviceName", serviceName);
                        map.put("itemWeight", eventWeight);
                        map.put("source", source);

                        // adding HashList to ArrayList
                        eventsList.add(map);

                    }

                    // The closing lines add the days in transit, the days tracked, the recipient
                    // when present, and a permanent tracking link for the entered code.
                    detailsForClipboard += "-------------------------\n";
                    detailsForClipboard += "В пути: " + daysInTransit + " дн.\n";
                    detailsForClipboard += "Отслеживается: " + daysTracking + " дн.\n";
                    if (!destinationName.equals("")) detailsForClipboard += "Получатель: " + destinationName + "\n";
                    detailsForClipboard += "Постоянная ссылка для отслеживания: https://tracker.example/?code=" + inputedTrackCode + "\n\n";

                    // Header block
                    lv = findViewById(R.id.list_events);
                    // A fresh header and footer are inflated on every build, and their text and
                    // blocks are filled below.
                    View header = getLayoutInflater().inflate(R.layout.list_header, null);
                    View footer = getLayoutInflater().inflate(R.layout.list_footer, null);

                    // Views found by the tags header and footer are removed before new ones are
                    // attached.
                    View headerWithTag = lv.findViewWithTag("header");
                    if (headerWithTag != null) {
                        lv.removeHeaderView(headerWithTag);
                    }

                    View footerWithTag = lv.findViewWithTag("footer");
                    if (footerWithTag != null) {
                        lv.removeFooterView(footerWithTag);
                    }

                    // The new header and footer are added only when the list holds none.
                    if (lv.getHeaderViewsCount() == 0) {
                        lv.addHeaderView(header);
                    }
                    if (lv.getFooterViewsCount() == 0) {
                        lv.addFooterView(footer);
                    }

                    TextView tvDaysInTransit = header.findViewById(R.id.list_header_in_transit_days_count);
                    TextView tvDaysTracking = header.findViewById(R.id.list_header_tracking_days_count);

                    // Both counters come straight from the answer strings followed by the days
                    // resource, for example "12 days".
                    tvDaysInTransit.setText(daysInTransit + " " + getResources().getText(R.string.days));
                    tvDaysTracking.setText(daysTracking + " " + getResources().getText(R.string.days));

                    // list_footer ...
                    ib1 = footer.findViewById(R.id.list_footer_info_block_1);
                    ib2 = footer.findViewById(R.id.list_footer_info_block_2);
                    ib3 = footer.findViewById(R.id.list_footer_info_block_3);
                    ib4 = footer.findViewById(R.id.list_footer_info_block_4);
                    ib5 = footer.findViewById(R.id.list_footer_info_block_5);
                    ib6 = footer.findViewById(R.id.list_footer_info_block_6);
                    ib7 = footer.findViewById(R.id.list_footer_info_block_7);
                    ib8 = footer.findViewById(R.id.list_footer_info_block_8);

                    // All blocks start hidden, so a block shown for an earlier track does not stay
                    // visible for one without that data.
                    ib1.setVisibility(View.GONE);
                    ib2.setVisibility(View.GONE);
                    ib3.setVisibility(View.GONE);
                    ib4.setVisibility(View.GONE);
                    ib5.setVisibility(View.GONE);
                    ib6.setVisibility(View.GONE);
                    ib7.setVisibility(View.GONE);
                    ib8.setVisibility(View.GONE);

                    // First item block
                    TextView ib_1_1 = footer.findViewById(R.id.ib_1_1);
                    TextView ib_1_2 = footer.findViewById(R.id.ib_1_2);

                    ib_1_1.setText(trackCreationDateTime);
                    ib_1_2.setText(trackUpdateDateTime);

                    // Block 1 holds the creation and update times and is the only block shown
                    // unconditionally.
                    ib1.setVisibility(View.VISIBLE);

                    // Each part prefers the country name over its code, then adds city, postal
                    // code and address when non-empty.
                    ArrayList<String> workList = new ArrayList<>();
                    if (!fromCountry.equals("")) workList.add(fromCountry);
                    else if (!fromCountryCode.equals("")) workList.add(fromCountryCode);

                    if (!destinationCountry.equals("")) workList.add(destinationCountry);
                    else if (!destinationCountryCode.equals("")) workList.add(destinationCountryCode);

                    if (!destinationCity.equals("")) workList.add(destinationCity);
                    if (!destinationPostalCode.equals("")) workList.add(destinationPostalCode);
                    if (!destinationAddress.equals("")) workList.add(destinationAddress);

                    // Example: parts [China, Russia, Moscow] become "China > Russia > Moscow". An
                    // empty list gives "", and block 2 stays hidden.
                    String itemRoute = TextUtils.join(" > ", workList);
                    if (!itemRoute.equals("")) {
                        TextView ib_2_1 = footer.findViewById(R.id.ib_2_1);
                        ib_2_1.setText(itemRoute);
                        ib2.setVisibility(View.VISIBLE);
                    };
                    if (!destinationName.equals("")) {
                        TextView ib_3_1 = footer.findViewById(R.id.ib_3_1);
                        ib_3_1.setText(destinationName);
                        ib3.setVisibility(View.VISIBLE);
                    };
                    if (mailType != null) {
                        TextView ib_4_1 = footer.findViewById(R.id.ib_4_1);
                        ib_4_1.setText(mailType);
                        ib4.setVisibility(View.VISIBLE);
                    };
                    // Weight at track level, shown in long gram units; zero or a negative value
                    // hides block 5.
                    if (itemWeight > 0) {
                        TextView ib_5_1 = footer.findViewById(R.id.ib_5_1);
                        ib_5_1.setText(getResources().getString(R.string.weight) + ": " + itemWeight + " " + getResources().getString(R.string.long_gram));
                        ib5.setVisibility(View.VISIBLE);
                    };

                    if (!(projectedPeriod.equals(""))) {
                        TextView ib_6_1 = footer.findViewById(R.id.ib_6_1);
                        ib_6_1.setText(projectedPeriod);
                        ib6.setVisibility(View.VISIBLE);
                    }

                    if (!trackCodeModified.equals("")) {
                        TextView ib_7_1 = footer.findViewById(R.id.ib_7_1);
                        ib_7_1.setText(trackCodeModified);
                        ib7.setVisibility(View.VISIBLE);
                    };

                    // This banner is only shown here, never hidden, so after a delivered track it
                    // can stay visible for a later lookup.
                    View blockView = findViewById(R.id.tracking_header_is_delivered);

                    // Если посылка прибыла
                    if (deliveredStatus == 1) {

                        // Slides the banner up from 100 px below its place over 700 ms. FillAfter
                        // keeps it at the end position.
                        TranslateAnimation animation = new TranslateAnimation(
                                0.0f, 0.0f, 100.0f, 0.0f);
                        animation.setFillAfter(true);
                        animation.setDuration(700);

                        blockView.setVisibility(View.VISIBLE);
                        blockView.setEnabled(true);
                        blockView.startAnimation(animation);
                    }


                    // Строим лист
                    lv = findViewById(R.id.list_events);
                    // Keys map to views by position. operationDateTime is bound twice; the second
                    // copy fills listDaysInTransit, and getView overwrites that text with a day
                    // count.
                    lv_adapter = new SimpleAdapter(
                            MainActivity.this, eventsList, R.layout.list_item_events,
                            new String[] { "operationDateTime", "operationAttribute", "operationPlace", "serviceName", "itemWeight", "operationDateTime" }, // Эта часть определяет поля в карте
                            new int[] { R.id.listOperationDateTime, R.id.listOperationAttribute, R.id.listOperationPlace, R.id.listServiceName, R.id.listItemWeight, R.id.listDaysInTransit } // А эта показывает результат в виджетах
                    ) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Получаем стандартный вид, который был спроектирован выше, и доработанный стандартным адаптером
                            View view = super.getView(position, convertView, parent);

                            TextView tvDaysInTransit = view.findViewById(R.id.listDaysInTransit);
                            LinearLayout listMarker = view.findViewById(R.id.listMarker);

                            // The date text bound by the adapter is compared with the track's
                            // first operation time through myFunctions.betweenDate, and 1 is
                            // added, so a result of 0 shows as day 1.
                            long days = myFunctions.betweenDate(trackFirstOperationDateTime, tvDaysInTransit.getText().toString(), true) +1;

                            // The checks are not exclusive; later ones overwrite earlier colors.
                            // Example: 40 days passes the first three tests and ends with
                            // daysInTransit3, while 60 ends with daysInTransit4.
                            if (days < 16) {
                                tvDaysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit1));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit1));
                            }
                            if (days >= 16) {
                                tvDaysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit2));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit2));
                            }
                            if (days >= 31) {
                                tvDaysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit3));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit3));
                            }
                            if (days >= 55) {
                                tvDaysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit4));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit4));
                            }
                            // Replaces the bound date text with the count and the day label, for
                            // example "40 day".
                            tvDaysInTransit.setText(String.valueOf(days) + " " + getResources().getText(R.string.day));

                            return view;
                        }

                    };

                    // The old adapter is dropped before the new one, built over the refilled
                    // eventsList, is attached.
                    lv.setAdapter(null);
                    lv.setAdapter(lv_adapter);

                }
                //если ошибка
                else if (status.equals("error")) {
                    // Same handling as in trackingAjax, since a cached or decrypted string can
                    // also carry an error status.
                    String statusMessage = jObj.getString("message");
                    Log.i("statusMessage: ", statusMessage);

                    if (statusMessage.toLowerCase().contains("please update your app") || statusMessage.toLowerCase().contains("invalid api key") || statusMessage.toLowerCase().contains("non-existent api key")) {
                        need_update_app_alert_dialog();
                    } else {
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    }

                    //если ответ пришел не по протоколу
                } else {
                    Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {

                // JSON error

                Log.i("JSONException", "Json parsing error: " + e.getMessage());

                // Catching here keeps a malformed cached or network string from ending the calling
                // listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        } // end if

    } // end

    /**
     * period is a number of days. The parse and the output both use format, and substring(0, 10)
     * keeps only the date part, so "dd.MM.yyyy HH:mm:ss" becomes "dd.MM.yyyy". A bad date or a
     * null period returns "".
     */
    public String projectedDate(String firstOperationDateTime, Integer period, String format) {
        // Calendar.add carries over month and year, so adding 25 days near a month's end moves
        // into the next month. A null period throws when unboxed and is caught, which returns "".
        String projectedDate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date date = sdf.parse(firstOperationDateTime);


            Calendar c = Calendar.getInstance();
            c.setTime(date);


            //number of days to add
            c.add(Calendar.DATE, period);
            // Formatting with the full pattern and cutting to 10 characters keeps the dd.MM.yyyy
            // part for the two-date range.
            projectedDate = sdf.format(c.getTime()).substring(0, 10);

        } catch (Exception e) {
            System.out.println("exception " + e);
        }
        return projectedDate;
    }

    /**
     * Maps the locale's country to a language name used as the default event-language setting.
     * "UA" gives Українська, "IT" gives Italiano, and an unlisted country such as "DE" gives
     * Original.
     */
    public String getDefaultValueByLocale() {
        String languageByLocale = "Original";

        try {
            String countryCode = getResources().getConfiguration().locale.getCountry().toUpperCase();;
            Log.i("lng locale", "locale Country ISO : " + countryCode);

            // Russian is picked for several neighbouring countries, not only RU.
            if (countryCode.equals("RU") || countryCode.equals("BY") || countryCode.equals("MD") || countryCode.equals("KZ") || countryCode.equals("KG")) {
                languageByLocale = "Русский";
            } else if (countryCode.equals("UA")) {
                languageByLocale = "Українська";
            } else if (countryCode.equals("IT")) {
                languageByLocale = "Italiano";
            } else if (countryCode.equals("EN") || countryCode.equals("US") || countryCode.equals("AU") || countryCode.equals("GB") || countryCode.equals("CA") || countryCode.equals("NZ") || countryCode.equals("SG") || countryCode.equals("IN") || countryCode.equals("IE") || countryCode.equals("ZA")) {
                languageByLocale = "English";
            } else {
                languageByLocale = "Original";
            }
        } catch (Exception e) {
            System.out.println("exception " + e);
        }

        return languageByLocale;
    }

    /**
     * Title visibility is cleared first so the title can appear only after the image fade ends.
     */
    public void start_help() {
        main_swipe_help = findViewById(R.id.main_swipe_help);
        ImageView helpImage = findViewById(R.id.main_swipe_help_image);
        final TextView helpTitle = findViewById(R.id.main_swipe_help_title);
        helpTitle.setVisibility(View.GONE);

        // The image fades from 0 to 1 over 1000 ms after a 300 ms delay. The listener below is on
        // this same object, so its end callback starts the title fade.
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.setStartOffset(300);

        helpImage.setAlpha(1.0f);
        helpImage.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {

                helpTitle.setVisibility(View.VISIBLE);

                // The title then fades in over 600 ms with no delay.
                final AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
                animation2.setDuration(600);
                animation2.setStartOffset(0);

                helpTitle.setAlpha(1.0f);
                helpTitle.startAnimation(animation2);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
    }

    /**
     * Shown when a server message asks for an app update or reports an unknown API key. The
     * positive button opens the store page with the same fallback as the drawer item.
     */
    public void need_update_app_alert_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.dialog_need_update_app, null);
        View customTitleView = inflater.inflate(R.layout.dialog_need_update_app_title, null);
        // getButton is called on the dialog that show() returns, because the dialog's buttons
        // exist only after it is shown.
        builder
                .setView(alertDialogView)
                .setCustomTitle(customTitleView)
                .setPositiveButton(getResources().getText(R.string.alert_button_go), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Переходим в магазин приложений
                        String app_package_name = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
                        }
                    }
                })
                .setNegativeButton(getResources().getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ничего не делаем
                    }
                })
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        ;
    }

    /**
     * A false or missing setting_dark_theme sets the app-wide default to light. True sets dark
     * both for this activity's delegate and as the default for later activities.
     */
    public void initTheme() {
        boolean isNightMode;

        try {
            SharedPreferences prefs = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            isNightMode = prefs.getBoolean("setting_dark_theme", false);

            if (!isNightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e) {
            Log.e("initTheme", e.getMessage());
        }
    }

    /**
     * Runs again each time the screen returns to the front, so a login or logout on another screen
     * shows up in the drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (isAuthorised()) {
                authToggle(true);
            } else {
                authToggle(false);
            }
        } catch (Exception e) {
            Log.i("onResume Error: ", e.getMessage());
        }
    }

    /**
     * Finishes this activity directly instead of using the default back handling; the drawer is
     * not closed first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
