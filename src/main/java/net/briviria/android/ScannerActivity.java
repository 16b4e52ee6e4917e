/*
 * Scans barcodes with a ZBar camera view, then hands the decoded track code to the main screen or
 * the history screen, whichever launched the scanner, using the "fromActivity" extra. The camera
 * is started and given the flash preference in onResume and stopped in onPause, and each hit is
 * confirmed with a toast, a short vibration and a generated tone. The navigation drawer handlers
 * switch between signed-in and guest menus, send a logout request with the stored login, authKey
 * and Firebase token, and open sharing, store-rating and privacy pages. Login state lives in a
 * shared preference file that most methods read by the same name.
 */
package net.briviria.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler{

    private ZBarScannerView mScannerView;
    Intent intent;
    /**
     * Static, so the value written in handleResult is shared by every instance of this activity.
     */
    public static String fromActivity;//MainActivity или HistorytabsActivity
    private ArrayList<Integer> mSelectedIndices;
    /**
     * -1 is the default both when no saved state exists and when the saved Bundle lacks the key.
     */
    private int mCameraId = -1;
    private boolean mFlash;
    private boolean mAutoFocus;

    /**
     * Milliseconds, passed to AsyncHttpClient.setTimeout for the logout request.
     */
    static final int httpTimeout = 60000;//1 минута

    /**
     * Keys for the values restored from the saved-instance Bundle in onCreate.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_scanner);

        getIntent();

        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
        // Every method reads the same preference file name, so they must stay in sync.
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        boolean use_flash = settings.getBoolean("setting_use_flash", false);
        // After recreation the saved flash value wins, falling back to the stored preference; on a
        // fresh start every field gets a fixed default instead.
        if (state != null) {
            mFlash = state.getBoolean(FLASH_STATE, use_flash);
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = state.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

    }

    private void showToast(String msg){
        Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Handles drawer clicks; whatever item is chosen, the drawer is closed afterwards and true is
     * returned so the click counts as handled.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_tracking) {
            openMainActivity();
        } else if (id == R.id.nav_history) {
            openHistorytabsActivity();
        } else if (id == R.id.nav_setting) {
            openSettingActivity();
        } else if (id == R.id.nav_signin) {
            openSigninActivity();
        } else if (id == R.id.nav_signup) {
            openSignupActivity();
        } else if (id == R.id.nav_logout) {
            // Menus switch to guest mode before the request so the UI changes at once; the request
            // runs asynchronously.
            authToggle(false);
            try {
                // Must run before the preferences below are cleared: it reads login and authKey
                // synchronously, and once they are null it only shows an error toast and sends
                // nothing.
                logoutAjaxRequest();
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Passing null to putString is equivalent to removing the key, so isAuthorised
                // then returns false.
                editor.putString("login", null);//пишем данные о входе в программу
                editor.putString("authKey", null);//пишем данные о входе в программу
                editor.putString("socialName", null);//пишем данные о входе через соц.сетей
                // commit writes synchronously, so later reads in this process already see the
                // cleared values.
                editor.commit();
            } catch (Exception e) {
                showToast("Error " + e.getMessage());
            }
        } else if (id == R.id.nav_share) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, this.getResources().getText(R.string.share_text_googleplay));
            share.setType("text/plain");
            startActivity(share);
        } else if (id == R.id.nav_rate_in_google_play) {
            String appPackageName = getPackageName();
            try {
                // The market: scheme opens the store app; if no activity can handle it, the catch
                // retries with the web URL for the same package.
                Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) { //when Google Play is not installed
                Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(marketIntent);
            }
        } else if (id == R.id.nav_privacy) {
            String lang = Locale.getDefault().getLanguage();
            // Adds the default locale's language code, e.g. "&lng=en" for English, to the privacy
            // URL.
            String url = this.getResources().getText(R.string.url_privacy) + "&lng=" + lang;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);//Navigation drawer закрываем кликнули пункт назад

        return true;
    }

    /**
     * Rebuilds drawer state from isAuth: true hides sign-up and sign-in, shows logout and puts the
     * user's name in the header; false does the reverse and shows a fixed contact address.
     */
    public void authToggle(boolean isAuth){
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) this);

        if (isAuth) {
            Menu menu = navigationView.getMenu();
            MenuItem signupItem = menu.findItem(R.id.nav_signup);
            signupItem.setVisible(false);

            MenuItem signinItem = menu.findItem(R.id.nav_signin);
            signinItem.setVisible(false);

            MenuItem logoutItem = menu.findItem(R.id.nav_logout);
            logoutItem.setVisible(true);

            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = settings.getString("login", null);
            String socialName = settings.getString("socialName", null);//в настройках если авторизовался через соц.сеть,то это его имя там
            String showText;
            // A social network name is preferred; otherwise the login is shown, which is null if
            // none is stored.
            if (socialName != null) showText = socialName;
            else showText = login;

            View header=navigationView.getHeaderView(0);
            TextView tv = header.findViewById(R.id.appEmailInMenu);
            tv.setText(showText);
        }else {
            Menu menu = navigationView.getMenu();
            MenuItem signupItem = menu.findItem(R.id.nav_signup);
            signupItem.setVisible(true);

            MenuItem signinItem = menu.findItem(R.id.nav_signin);
            signinItem.setVisible(true);

            MenuItem logoutItem = menu.findItem(R.id.nav_logout);
            logoutItem.setVisible(false);

            View header = navigationView.getHeaderView(0);
            TextView tv = header.findViewById(R.id.appEmailInMenu);
            tv.setText("support@parcels.example");
        }

        // The share item is hidden whenever myFunctions.isAndroid() returns false, after either
        // branch above.
        if (!myFunctions.isAndroid()) {
            Menu menu = navigationView.getMenu();
            MenuItem shareItem = menu.findItem(R.id.nav_share);
            shareItem.setVisible(false);
        }
    }

    public void logoutAjaxRequest(){
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        final String login = settings.getString("login", null);
        final String authKey = settings.getString("authKey", null);
        // The current Firebase token is sent along so the server can tie the logout to this
        // device.
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (login == null || authKey == null){
            showToast("Logout error! login or authKey is null");
        }else {
            // The endpoint comes from a string resource, so it can differ per build or locale.
            final String url = (String) this.getResources().getText(R.string.url_logout);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(httpTimeout);
            RequestParams params = new RequestParams();
            params.put("login", login);
            params.put("authKey", authKey);
            params.put("token", fcmToken);
            Log.i("Connecting to: ", url);

            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK"
                    try {
                        // The body is decoded as UTF-8 only for logging; the response does not
                        // change any state.
                        String jsonStr = new String(responseBody, "UTF-8");
                        Log.i("logout jsonStr: ", jsonStr);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Failures are only logged; local logout has already happened in the caller.
                    Log.e("logoutAjaxRequest error", String.valueOf(error));
                }

                @Override
                public void onFinish() {
                    // called when request is finished
                }

                public void onRetry() {
                    // called when request is retried
                }
            });
        }
    }


    public void openMainActivity(){
        // Launches only when the running activity's simple class name differs from the target
        // name; the same check is used by the other open methods below.
        String nameOfCurrentClass = this.getClass().getSimpleName();
        if (!nameOfCurrentClass.equals("MainActivity")) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("return_from_other_activity", "1");
            // NO_HISTORY keeps the started activity out of the back stack once the user leaves it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(mainIntent);
        }
    }
    public void openHistorytabsActivity(){
        String nameOfCurrentClass = this.getClass().getSimpleName();
        if (!nameOfCurrentClass.equals("HistorytabsActivity")) {
            Intent intent = new Intent(this, HistorytabsActivity.class);
            // An empty trackCode extra is passed when opening history from the drawer.
            intent.putExtra("trackCode", "");
            startActivity(intent);
        }
    }
    public void openSignupActivity(){
        String nameOfCurrentClass = this.getClass().getSimpleName();
        if (!nameOfCurrentClass.equals("SignupActivity")) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }
    public void openSigninActivity(){
        String nameOfCurrentClass = this.getClass().getSimpleName();
        if (!nameOfCurrentClass.equals("SigninActivity")) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }
    public void openSettingActivity(){
        String nameOfCurrentClass = this.getClass().getSimpleName();
        if (!nameOfCurrentClass.equals("SettingActivity")) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }


    /**
     * True only when both login and authKey are stored; any exception while reading leaves the
     * result false and shows a toast.
     */
    public Boolean isAuthorised(){
        //проверяем авторизован ли человек в приложении или просто запускает as a guest
        Boolean isAuth = false;
        try{
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = settings.getString("login", null);
            String authKey = settings.getString("authKey", null);
            if (login != null && authKey != null) isAuth = true;
        } catch (Exception e) {
            showToast("Error " + e.getMessage());
        }
        return isAuth;
    }


    @Override
    public void onBackPressed() {
        // finish is called before the default handling, so the scanner is closed and not kept in
        // the stack.
        finish();
        super.onBackPressed();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so a flash setting changed elsewhere takes effect on return.
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        boolean use_flash = settings.getBoolean("setting_use_flash", false);

        // The handler is registered before the camera starts so the first decoded frame reaches
        // handleResult.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
        mScannerView.setFlash(use_flash);
        mScannerView.setAutoFocus(true); // ENABLE AUTOFOCUS
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the camera whenever the activity leaves the foreground.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Do something with the result here
        Log.v("scaner", rawResult.getContents()); // Prints scan results
        Log.v("scaner", rawResult.getBarcodeFormat().getName()); // Prints the scan format (qrcode, pdf417 etc.)
        // Every occurrence of the link prefix is removed, so a scanned link yields its code and
        // plain contents such as "ABC123" pass through unchanged.
        String scannedTrackCode = rawResult.getContents().replace("https://parcels.example/?code=","");

        showToast(scannedTrackCode);

        try {
            // 100 ms vibration; a failure only produces a toast and scanning continues.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        } catch (Exception e) {
            showToast("Vibrate error " + e.getMessage());
        }

        // 740 Hz for 120 ms, built in full by generateTone before play is called.
        AudioTrack track = generateTone(740, 120);
        track.play();

        try {
            // Read from the intent that started the scanner; only the exact value
            // "historytabsActivity" selects the history screen.
            fromActivity = getFromActivity();//MainActivity или HistorytabsActivity
            //если открыли сканер из активити истории, тогда после скана вернемся в историю, а не в главное активити
            if ( fromActivity.equals("historytabsActivity") ) {
                Intent intent = new Intent(this, HistorytabsActivity.class);
                intent.putExtra("scannedTrackCode", scannedTrackCode);
                intent.putExtra("fromActivity", "scannerActivity");
                intent.putExtra("return_from_other_activity", "1");
                // CLEAR_TOP brings back an existing instance of the target, removing the
                // activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Resume scanning
                mScannerView.resumeCameraPreview(this);//возобновление сканирования
            }else {//открыли сканер из главн.активити
                // Every value other than the history one, including an unrecognised one, returns
                // to MainActivity with the same extras.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("scannedTrackCode", scannedTrackCode);
                intent.putExtra("fromActivity", "scannerActivity");
                intent.putExtra("return_from_other_activity", "1");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Resume scanning
                mScannerView.resumeCameraPreview(this);//возобновление сканирования
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a static stereo 16-bit PCM sine tone at 44100 Hz; null is returned if building the
     * buffer or track throws.
     */
    private AudioTrack generateTone(double freqHz, int durationMs)
    {
        // Two shorts per frame times seconds; for 120 ms, 44100 * 2 * 0.12 = 10584, and & ~1
        // clears the low bit so the count is always even and whole left/right pairs fit.
        int count = (int)(44100.0 * 2.0 * (durationMs / 1000.0)) & ~1;
        try {
            short[] samples = new short[count];
            // Samples are interleaved left/right, so i steps by 2, i / 2 is the frame whose phase
            // is taken, and each pair gets the same value.
            for(int i = 0; i < count; i += 2){
                // The sine is scaled by 0x7FFF to the full 16-bit range; at 740 Hz one cycle spans
                // 44100 / 740, about 59.6 frames.
                short sample = (short)(Math.sin(2 * Math.PI * (i / 2) / (44100.0 / freqHz)) * 0x7FFF);
                samples[i + 0] = sample;
                samples[i + 1] = sample;
            }
            // The buffer size is in bytes, two per short, so 10584 samples need 21168 bytes;
            // MODE_STATIC expects the whole tone written before play.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                              44100, AudioFormat.CHANNEL_OUT_STEREO,
                                              AudioFormat.ENCODING_PCM_16BIT, samples.length * 2,
                                              AudioTrack.MODE_STATIC);
            // Writes the full buffer at once, which MODE_STATIC requires before the track can
            // play.
            track.write(samples, 0, samples.length);
            return track;
        } catch (Exception e) {
        }
        return null;
    }

    public String getFromActivity(){
        String fromActivity;
        // Returns null when the launching intent has no "fromActivity" extra.
        fromActivity = getIntent().getStringExtra("fromActivity");
        return fromActivity;
    }
}
