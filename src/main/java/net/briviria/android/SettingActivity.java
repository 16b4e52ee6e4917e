/*
 * Runs the settings screen. In onCreate, each switch and the language spinner is filled from the
 * preference file net.briviria.android.pref, and every change is written straight back with
 * commit. The notifications and events-language choices are also posted to a server through
 * sendSettingToServerAjaxRequest. On a getSettingParams reply, that method compares the server's
 * push token and state with the device's Firebase token, and only then does
 * initSwitchNotifications wire the notifications switch. The navigation drawer uses the same
 * preferences: login, authKey and socialName decide what authToggle shows, and logout posts to the
 * server before clearing them.
 */
package net.briviria.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "SettingActivity";
    /**
     * Timeout in milliseconds given to each AsyncHttpClient created in this class: 1000 * 60 =
     * 60000 ms, one minute.
     */
    static final int httpTimeout = 1000 * 60;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Applies the stored dark-theme choice. The dark switch below restarts this activity, so
        // this call runs again with the new value.
        initTheme();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setTitle(getResources().getText(R.string.setting));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView  navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TextView appVersionText = navigationView.getHeaderView(0).findViewById(R.id.appVersionInMenu);
        String versionStr = "(1.109)";
        appVersionText.setText(versionStr);

        // The drawer menu depends on whether both login and authKey are stored; see isAuthorised.
        if ( isAuthorised() ) authToggle(true);
        else authToggle(false);

        // A missing connection only produces a toast. The screen still loads and the server
        // request below is still attempted, with any failure going to its onFailure handler.
        if(!myFunctions.isConnectingToInternet(getApplicationContext())) {
            String not_internet_mess = getString(R.string.error_check_internet_connection);
            showToast(not_internet_mess);
        }

        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // These values are captured once here for the getSettingParams request. The listeners
        // below re-read the preferences each time they fire.
        final String login = settings.getString("login", null);
        final String authKey = settings.getString("authKey", null);

        settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        boolean setting_back_sorting = settings.getBoolean("setting_back_sorting", false);
        boolean setting_group_by_services = settings.getBoolean("setting_group_by_services", false);
        // With no saved language, the default comes from the device country. For example, country
        // FR matches none of the lists in getDefaultValueByLocale and gives Original.
        String setting_events_language   = settings.getString("setting_events_language", getDefaultValueByLocale());
        boolean setting_replace_code_on_name = settings.getBoolean("setting_replace_code_on_name", false);
        boolean setting_use_flash = settings.getBoolean("setting_use_flash", false);
        boolean setting_dark_theme = settings.getBoolean("setting_dark_theme", false);
        boolean setting_notifications = settings.getBoolean("setting_notifications", false);

        //Notifications switcher
        if ( isAuthorised() ) {
            // For a signed-in user the switch first shows a local guess: on only if the saved flag
            // is true and Firebase already has a token. switch_notifications writes that guess
            // back, so a saved true with no token becomes false.
            findViewById(R.id.switch_notifications_wrapper).setVisibility(View.VISIBLE);

           if (setting_notifications){
               String android_token;
               android_token = FirebaseInstanceId.getInstance().getToken();
               if ( android_token != null ) {
                   switch_notifications(true);
                }
                else switch_notifications(false);
            } else switch_notifications(false);

            // Asks the server for its stored token and state. The reply, handled in
            // sendSettingToServerAjaxRequest, replaces the local guess and is the only place where
            // the notifications switch gets its change listener.
            String requestName = "getSettingParams";
            String paramsName = "notifications";
            sendSettingToServerAjaxRequest(login, authKey, requestName, paramsName);
        }
        else{
            findViewById(R.id.switch_notifications_wrapper).setVisibility(View.GONE);
        }

        // This runs after the auth branch, so when isAndroid is false the wrapper is hidden even
        // for a signed-in user, although the server request above has already been sent.
        if(!myFunctions.isAndroid()) {
            findViewById(R.id.switch_notifications_wrapper).setVisibility(View.GONE);
        }

        //Back sorting switcher
        Switch mySwitch = findViewById(R.id.switch_events_back_sorting);
        // Shows the saved back-sorting flag. The listener is attached after setChecked, so this
        // initial state is not written back to the preferences.
        mySwitch.setSwitchTextAppearance( SettingActivity.this, R.style.switchTextAppearance );
        if ( setting_back_sorting == false ) mySwitch.setChecked(false);
        else mySwitch.setChecked(true);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_back_sorting", isChecked);
                editor.commit();
            }
        });

        //force group by services always off
        mySwitch = findViewById(R.id.switch_group_by_services);
        mySwitch.setSwitchTextAppearance( SettingActivity.this, R.style.switchTextAppearance );
        if ( setting_group_by_services == false ) mySwitch.setChecked(false);
        else mySwitch.setChecked(true);
        // The saved value sets the switch only for a moment: it is then unchecked and
        // setting_group_by_services is rewritten to false on every visit. No change listener is
        // attached to this switch.
        mySwitch.setChecked(false);
        settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("setting_group_by_services", false);
        editor.commit();

        //Selection of Events Language
        Spinner spinner = findViewById(R.id.language_selector);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.language_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        //Sel in spinner
         if  ( setting_events_language.equals("Русский") ) spinner.setSelection(0);
        else if  ( setting_events_language.equals("English") ) spinner.setSelection(1);
        else if  ( setting_events_language.equals("Українська") ) spinner.setSelection(2);
        else if  ( setting_events_language.equals("Português") )   spinner.setSelection(3);
        else if  ( setting_events_language.equals("Italiano") )    spinner.setSelection(4);
        else if  ( setting_events_language.equals("Español")  )    spinner.setSelection(5);
        else if  ( setting_events_language.equals("Français") )    spinner.setSelection(6);
        else if  ( setting_events_language.equals("Deutsch") )     spinner.setSelection(7);
        else if  ( setting_events_language.equals("Polski") )      spinner.setSelection(8);
        else if  ( setting_events_language.equals("Nederlands") )  spinner.setSelection(9);
        else if  ( setting_events_language.equals("Original") )    spinner.setSelection(10);
        else spinner.setSelection(1); //default

        // The setSelection positions chosen just above and the names read here by position both
        // follow the order of R.array.language_array; a saved name outside that chain selects
        // position 1. On each selection the chosen name is saved first; then, for a signed-in
        // user, it is mapped to a code and posted as inputedNotificationsLanguageCode.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Resources res = getResources();
                String[] myLanguages = res.getStringArray(R.array.language_array);
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The display name is stored, not the code, which is why onCreate compares names
                // when restoring the selection.
                editor.putString("setting_events_language", myLanguages[position]);
                editor.commit();

                settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                final String login = settings.getString("login", null);
                final String authKey = settings.getString("authKey", null);
                final String json = settings.getString("historyJsonString", null);


                //Send Ajax request
                if (      login != null && authKey != null ) {
                        // Example: choosing Deutsch sends de. A name outside the chain keeps the
                        // default ru, and Original sends the four-letter string null rather than a
                        // JSON null.
                        String input_new_language = "ru"; //Default russian

                       if  ( myLanguages[position].equals("Русский")    ) input_new_language = "ru";
                       else if  ( myLanguages[position].equals("English")    ) input_new_language = "en";
                       else if  ( myLanguages[position].equals("Українська") ) input_new_language = "uk";
                       else if  ( myLanguages[position].equals("Português")  ) input_new_language = "pt";
                       else if  ( myLanguages[position].equals("Italiano")   ) input_new_language = "it";
                       else if  ( myLanguages[position].equals("Español")    ) input_new_language = "es";
                       else if  ( myLanguages[position].equals("Français")   ) input_new_language = "fr";
                       else if  ( myLanguages[position].equals("Deutsch")    ) input_new_language = "de";
                       else if  ( myLanguages[position].equals("Polski")     ) input_new_language = "pl";
                       else if  ( myLanguages[position].equals("Nederlands") ) input_new_language = "nl";
                       else if  ( myLanguages[position].equals("Original")   ) input_new_language = "null";

                        String requestName = "inputedNotificationsLanguageCode";
                        String paramsName = input_new_language;
                        // The reply only passes through the status ok / error handling; no data
                        // block is read for this request name.
                        sendSettingToServerAjaxRequest(login, authKey, requestName, paramsName);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Replace code on track name
        mySwitch = findViewById(R.id.switch_change_track_code_on_track_name);
        // Same pattern as back sorting: the switch is set from the saved flag before its listener
        // is attached, and each toggle then commits setting_replace_code_on_name.
        mySwitch.setSwitchTextAppearance( SettingActivity.this, R.style.switchTextAppearance );
        if ( setting_replace_code_on_name == false ) mySwitch.setChecked(false);
        else mySwitch.setChecked(true);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_replace_code_on_name", isChecked);
                editor.commit();
            }
        });

        //Use flash switcher
        mySwitch = findViewById(R.id.switch_use_flash);
        // The switch starts from the saved setting_use_flash flag, and each toggle commits the new
        // value under the same key.
        mySwitch.setSwitchTextAppearance( SettingActivity.this, R.style.switchTextAppearance );
        if ( setting_use_flash == false ) mySwitch.setChecked(false);
        else mySwitch.setChecked(true);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_use_flash", isChecked);
                editor.commit();
            }
        });

        //Dark theme
        findViewById(R.id.apperance_app_wrapper);
        // initTheme has already applied the saved flag. Toggling stores the new value and restarts
        // the screen.
        mySwitch = findViewById(R.id.switch_dark_theme);
        mySwitch.setSwitchTextAppearance( SettingActivity.this, R.style.switchTextAppearance );
        if ( setting_dark_theme == false ) mySwitch.setChecked(false);
        else mySwitch.setChecked(true);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_dark_theme", isChecked);
                editor.commit();

                // commit has finished before the restart, so the new instance's initTheme reads
                // the new value. Calling finish and then startActivity with the same intent
                // recreates this screen with the theme applied.
                SettingActivity.this.finish();
                SettingActivity.this.startActivity(SettingActivity.this.getIntent());
            }
        });

    }



    //Send ajax request
    public void sendSettingToServerAjaxRequest(String login,String authKey, String requestName, String paramsName){
        // Posts one setting, with the user's credentials, to the address in url_setting_receiver.
        // The setting travels as settingArray, a JSON array holding one object keyed by
        // requestName, for example [{"inputedNotificationsLanguageCode":"de"}]. The call returns
        // at once and the reply is handled in the callbacks below.
        String url_setting_receiver_server = (String) this.getResources().getText(R.string.url_setting_receiver);
        // A new client is created for every call, so each request carries its own timeout and no
        // client state is shared between calls.
        AsyncHttpClient client = new AsyncHttpClient();//browser clone
        client.setTimeout(httpTimeout);//set ajax timeout

            JSONArray jsonArray = new JSONArray();
            JSONObject current_setting = new JSONObject();
            // If put fails, the exception is only printed and the request still goes out with an
            // empty settingArray.
            try {
              current_setting.put(requestName, paramsName );
                jsonArray.put(current_setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        //Send here json string
            RequestParams params = new RequestParams();
            // Every caller in this class checks that both login and authKey are non-null before
            // calling, either directly or through isAuthorised.
            params.put("checkLogin",   login);
            params.put("checkAuthKey", authKey);
            params.put("settingArray", jsonArray);

            client.post(url_setting_receiver_server, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // The body is decoded as UTF-8 and must be a JSON object with a status field.
                    // A missing status or a malformed body ends in the JSONException handler.
                    String jsonStr = null;
                    try {
                        jsonStr = new String(responseBody, "UTF-8");
                        JSONObject jObject = null;
                        try {
                            jObject = new JSONObject(jsonStr);

                            String status = jObject.getString("status");//check status
                            Log.i("status: ", status);
                            // status ok with any other request name needs nothing more; only the
                            // notifications query reads a data block.
                            if (status.equals("ok")) {
                                //action
                                if (requestName == "getSettingParams" && paramsName == "notifications"){
                                    // Reached for the settings query sent from onCreate, whose
                                    // literal arguments match the check. Both data.token and
                                    // data.state must be present, otherwise a JSONException is
                                    // raised and shown as a parsing error.
                                    JSONObject getSettingParams = jObject.getJSONObject("data");
                                    String server_notifications_push_token = getSettingParams.getString("token");
                                    String server_notifications_mobile_site_activate = getSettingParams.getString("state");

                                    //compare token
                                    String android_token = null;
                                    android_token = FirebaseInstanceId.getInstance().getToken();
                                    if ( android_token != null ) {

                                        // The switch turns on only when the server reports state 1
                                        // and its stored token equals this device's current
                                        // Firebase token. For example, state 1 with a token from
                                        // another device gives off, and so does any state other
                                        // than 1.
                                        if ( server_notifications_mobile_site_activate.equals( "1" ) ) {
                                            if ( android_token.equals( server_notifications_push_token ) ) {
                                                initSwitchNotifications(true);
                                            }
                                            else{
                                                initSwitchNotifications(false);
                                            }
                                        }
                                        else{
                                            initSwitchNotifications(false);
                                        }
                                    }
                                    else{
                                        initSwitchNotifications(false);
                                    }
                                }

                            }else if(status.equals("error")){
                                // The server's message may hold HTML, so it is rendered through
                                // stripHtml before it is shown.
                                String statusMessage = jObject.getString("message");
                                Log.i("statusMessage: ", statusMessage);
                                Toast.makeText(getApplicationContext(),
                                        stripHtml(statusMessage), Toast.LENGTH_SHORT).show();
                            } else{
                                // Any other status value gets a generic toast and leaves the
                                // switches untouched.
                                Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();

                            }
                        } catch (final JSONException e) {
                            // The toast is posted through runOnUiThread, so it is shown on the
                            // main thread whichever thread delivers this callback.
                            Log.i("JSONException", "Json parsing error: " + e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            "Json parsing error: " + e.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    } catch ( UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network errors, timeouts after httpTimeout and non-2xx responses arrive
                    // here. They only produce a toast and a log entry, and the switches keep their
                    // current states.
                    showToast("Connect Error: " + error);
                    Log.e("sendSettingAjax error", String.valueOf(error));
                }

                @Override
                public void onStart() {
                    // called before request is started
                }

                public void onRetry() {
                    //Invoked when request is retried
                }

                @Override
                public void onFinish() {
                    // called when request is finished
                }
            });


    }//end function

    private void showToast(String messageText) {
        Toast.makeText(this.getApplicationContext(), messageText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the text parsed as HTML with styling spans rather than plain text with the tags
     * removed: for example, <b>Wrong</b> becomes the word Wrong in bold.
     */
    public Spanned stripHtml(String htmlText) {
        Spanned sp = Html.fromHtml(htmlText);

        return sp;
    }

    /**
     * Each drawer item either opens another screen or acts here. For every item the drawer is then
     * closed and true is returned to mark it as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_tracking) {
            openMainActivity();
        } else if (id == R.id.nav_history) {
            openHistorytabsActivity();

        } else if (id == R.id.nav_setting) {
            // From this screen, openSettingActivity finds that it is already SettingActivity and
            // does nothing.
            openSettingActivity();

        } else if (id == R.id.nav_signin) {
            openSigninActivity();

        } else if (id == R.id.nav_signup) {
            openSignupActivity();

        } else if (id == R.id.nav_logout) {
            // The menu switches to signed-out first. logoutAjaxRequest reads login and authKey
            // synchronously before this block clears them, so the request still carries the old
            // credentials; clearing them first would give the null-credentials toast instead.
            authToggle(false);
            try {
                logoutAjaxRequest();
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Putting null for a key removes it, so isAuthorised returns false afterwards.
                editor.putString("login", null);
                editor.putString("authKey", null);
                editor.putString("socialName", null);
                editor.commit();
            }catch (Exception e){
                // A failure while starting the request or committing only produces a toast; the
                // menu has already been switched to signed-out.
                showToast("Error " + e.getMessage());
            }
        }  else if (id == R.id.nav_share) {
            // Hands the plain text from share_text_googleplay to an app that handles ACTION_SEND.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            CharSequence shareText = getResources().getText(R.string.share_text_googleplay);


            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);


        } else if (id == R.id.nav_rate_in_google_play) {
            String appPackageName = getPackageName();
            try {
                // The store app's URI scheme is tried first. If no activity handles it,
                // startActivity throws ActivityNotFoundException and the web store page opens
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }


        } else if (id == R.id.nav_privacy) {
            String langLocal = Locale.getDefault().getLanguage();
            String url = (String) getResources().getText(R.string.url_privacy);
            // Appends the device language code; for example, a German locale gives &lng=de. The
            // parameter starts with &, so the resource address has to carry a query string
            // already.
            url = url + "&lng=" + langLocal;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Rebuilds the drawer for the signed-in or signed-out state. Sign-up and sign-in are shown
     * only when signed out, logout only when signed in, and the header line shows the user's name
     * or a fixed contact text. The share item is hidden in both states.
     */
    public void authToggle(boolean loginOn ){
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Registering this activity as the listener again means that calling authToggle on its own
        // is enough for the menu to respond.
        navigationView.setNavigationItemSelectedListener(this);
        if ( loginOn ){
            Menu m = navigationView.getMenu();
            m.findItem(R.id.nav_signup).setVisible(false);
            m.findItem(R.id.nav_signin).setVisible(false);
            m.findItem(R.id.nav_logout).setVisible(true);
            //User name or email
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            final String login = settings.getString("login", null);
            final String socialName = settings.getString("socialName", null);
            // A social-network name takes priority over the login. With socialName unset the login
            // is shown, and with both unset the header text is empty.
            final String userNameFinal = (socialName != null) ? socialName : login;
            TextView navUserMail = navigationView.getHeaderView(0).findViewById(R.id.appEmailInMenu);
            navUserMail.setText(userNameFinal);
        } else {
            Menu m = navigationView.getMenu();
            m.findItem(R.id.nav_signup).setVisible(true);
            m.findItem(R.id.nav_signin).setVisible(true);
            m.findItem(R.id.nav_logout).setVisible(false);
            //User name or email
            TextView navUserMail = navigationView.getHeaderView(0).findViewById(R.id.appEmailInMenu);
            navUserMail.setText("support@parcel-app.example");
        }
        Menu m = navigationView.getMenu();
        m.findItem(R.id.nav_share).setVisible(false);
    }

    /**
     * Tells the server this device is logging out, sending login, authKey and the current Firebase
     * token; the reply is only logged. It has to run before the credentials are cleared, and it
     * only shows a toast when either credential is already missing.
     */
    public void logoutAjaxRequest() {
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        final String login = settings.getString("login", null);
        final String authKey = settings.getString("authKey", null);
        String android_token = null;
        // The token can be null, for example before Firebase has issued one. It is still passed on
        // as it is.
        android_token = FirebaseInstanceId.getInstance().getToken();

        if (login != null && authKey != null) {
            String url = (String) this.getResources().getText(R.string.url_logout);
            AsyncHttpClient client = new AsyncHttpClient();//browser clone
            client.setTimeout(httpTimeout);//set ajax timeout

            RequestParams params = new RequestParams();// прикрепляем данные для запроса
            params.put("login", login);
            params.put("authKey", authKey);
            //APP token
            params.put("token", android_token);
            Log.i("Connecting to: ", url);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only the body is logged. The outcome never changes local state, which the
                    // caller clears either way.
                    try {
                        String jsonStr = new String(responseBody, "UTF-8");
                        Log.i("logout jsonStr: ", jsonStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    //response error
                    Log.e("logoutAjaxRequest error", String.valueOf(error));
                }

                public void onRetry() {
                    //Invoked when request is retried
                }

                @Override
                public void onFinish() {
                    // called when request is finished
                }
            });
        } else {
            showToast("Logout error! login or authKey is null");
        }
    }

    //MainActivity open
    public void openMainActivity() {
        // The open methods share one guard: the target starts only when this object's simple class
        // name differs from the target name. Here the name is SettingActivity, so only
        // openSettingActivity is blocked.
        final String currentActivity = this.getClass().getSimpleName();
        final String normalActivity = "MainActivity";

        if (!currentActivity.equals(normalActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            // Passes return_from_other_activity=1 to the target. FLAG_ACTIVITY_NO_HISTORY keeps
            // the started activity off the back stack once the user leaves it.
            intent.putExtra("return_from_other_activity", "1");
            // setFlags replaces any other flags on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

        }
    }

    public void openHistorytabsActivity() {
        final String currentActivity = this.getClass().getSimpleName();
        final String normalActivity = "HistorytabsActivity";
        if (!currentActivity.equals(normalActivity)) {
            Intent intent = new Intent(this, HistorytabsActivity.class);
            // An empty trackCode is passed along. No NO_HISTORY flag is set here, so the history
            // screen stays on the back stack.
            intent.putExtra("trackCode", "");

            startActivity(intent);
        }
    }

    public void openSignupActivity() {
        final String currentActivity = this.getClass().getSimpleName();
        final String normalActivity = "SignupActivity";

        if (!currentActivity.equals(normalActivity)) {
            // Sign-up and sign-in both open SignActivity. The guard names SignupActivity and
            // SigninActivity never equal this class's name, so both methods always launch.
            Intent intent = new Intent(this, SignActivity.class);
            // setFlags replaces all other flags.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);


        }
    }

    public void openSigninActivity() {
        final String currentActivity = this.getClass().getSimpleName();
        final String normalActivity = "SigninActivity";

        if (!currentActivity.equals(normalActivity)) {
            Intent intent = new Intent(this, SignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    public void openSettingActivity() {
        final String currentActivity = this.getClass().getSimpleName();
        final String normalActivity = "SettingActivity";

        if (!currentActivity.equals(normalActivity)) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Signed in means both login and authKey are stored. Either one missing, or an exception while
     * reading the preferences, gives false, so the result is never null.
     */
    public Boolean isAuthorised() {
        Boolean isLogged = false;
        try {
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            final String login = settings.getString("login", null);
            final String authKey = settings.getString("authKey", null);
            if (login != null && authKey != null) {
                isLogged = true;
            }
        }catch (Exception e){
            showToast("Error " + e.getMessage());
        }
        return isLogged;
    }






    /**
     * Chooses the default events-language name from the device country, not its language. Example:
     * country KZ gives Русский, UA gives Українська, GB gives English, and an unlisted country
     * such as FR keeps Original.
     */
    public String getDefaultValueByLocale(){
        String toReturn = "Original";
       try {
           //if Russian CIS
           String countryISO = getResources().getConfiguration().locale.getCountry().toUpperCase();
           Log.i("lng locale", "locale Country ISO : " + countryISO);
          if (countryISO.equals("RU") ||  //Russian CIS
                   countryISO.equals("BY") ||
                   countryISO.equals("MD") ||
                   countryISO.equals("KZ") ||
                   countryISO.equals("KG")
                  )  toReturn = "Русский";
          else if (countryISO.equals("UA")  ) toReturn = "Українська";
          else if (countryISO.equals("IT")  ) toReturn = "Italiano";
          //Speak English mostly
          else if (countryISO.equals("EN") ||
                   countryISO.equals("US") ||
                   countryISO.equals("AU") ||
                   countryISO.equals("GB") ||
                   countryISO.equals("CA") ||
                   countryISO.equals("NZ") ||
                   countryISO.equals("SG") ||
                   countryISO.equals("IN") ||
                   countryISO.equals("IE") ||
                   countryISO.equals("ZA")
                  )  toReturn = "English";
      }
      catch (Exception e)
      {
        System.out.println("exception "+e);
      }
        return toReturn;
    }

    /**
     * With dark on, this activity's delegate switches at once and the app-wide default is set as
     * well. With dark off, only the app-wide default is set to light. Any exception is logged and
     * the current mode stays.
     */
    public void initTheme(){
        try{
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            boolean setting_dark_theme = settings.getBoolean("setting_dark_theme", false);
            if (!setting_dark_theme) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            }
            else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            }

        }
        catch (Exception e){
            Log.e("initTheme", e.getMessage());
        }


    }

    //Switcher of push notifications
    ///Only notifications
    public void switch_notifications(boolean isChecked){
            // Sets the notifications switch and copies the value into setting_notifications with
            // commit. It attaches no listener, so it can run before initSwitchNotifications
            // without sending anything to the server.
            if (isChecked == true ) {
                Switch mySwitch = findViewById(R.id.switch_notifications);
                mySwitch.setSwitchTextAppearance( getApplicationContext(), R.style.switchTextAppearance );
                mySwitch.setChecked(true);
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_notifications", true);
                editor.commit();
            }
            else{
                Switch mySwitch = findViewById(R.id.switch_notifications);
                mySwitch.setSwitchTextAppearance( getApplicationContext(), R.style.switchTextAppearance );
                mySwitch.setChecked(false);
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("setting_notifications", false);
                editor.commit();
            }
    }

    /**
     * Sets the switch from the server comparison first and attaches the listener afterwards, so
     * this programmatic change does not fire the listener or post back to the server.
     */
    public void initSwitchNotifications(boolean isChecked ) {
        try {
            switch_notifications(isChecked );
            Switch mySwitch = findViewById(R.id.switch_notifications);
            mySwitch.setSwitchTextAppearance(this, R.style.switchTextAppearance);
            mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //API >=33
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        // On Android 13 and later, turning the switch on asks for
                        // POST_NOTIFICATIONS when it is not granted. The request is asynchronous,
                        // so the code below runs and posts the setting without waiting for the
                        // user's answer.
                        if (isChecked == true )
                       if ( ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                                        != PackageManager.PERMISSION_GRANTED) {
                                 getNotificationPermission();
                        }
                    }

                    // Without a token nothing is sent and the stored flag is forced to false.
                    String android_token = FirebaseInstanceId.getInstance().getToken();
                    if ( android_token != null) {
                        String brand = myFunctions.ucfirst( Build.MANUFACTURER );
                        String model = Build.MODEL;
                        String device_full_name = brand + " " + model;
                        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        final String login = settings.getString("login", null);
                        final String authKey = settings.getString("authKey", null);
                        //Send Ajax request
                        if (login != null && authKey != null) {
                            String requestName = "notificationsParams";
                            // The server value packs the state, the token and the device name,
                            // separated by ||. Switching on sends 1||, then the token, then ||,
                            // then brand and model joined by a space; switching off starts with
                            // 0|| instead.
                            String paramsName = (isChecked) ? "1||" + android_token + "||" + device_full_name :
                                    "0||" + android_token + "||" + device_full_name;
                            sendSettingToServerAjaxRequest(login, authKey, requestName, paramsName);
                        }
                        // The flag is stored even when the user is signed out and no request was
                        // made.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("setting_notifications", isChecked);
                        editor.commit();
                    }
                    else {
                        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("setting_notifications", false);
                        editor.commit();
                        showToast("Error: Android Push token is null");
                    }
                }

            });
        }
        catch (Exception e){
            Log.e("initSwitchNotifications", e.getMessage());
        }
    }


    //***** For request permissions for AndroidOS 13 *****
    public void getNotificationPermission(){
        try{
            // Shows the system notification-permission dialog on Android 13 and later; on earlier
            // versions nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
            }
        }
        catch (Exception e){
            Log.i("getNotificationPermiss.", "Exception: " + e.getMessage());
        }

    }

    /**
     * Sets modifiedHistoryTrigger to 1 in the shared preferences and closes this screen. The
     * toolbar's back arrow also calls this method.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("modifiedHistoryTrigger", "1");
        editor.commit();
        this.finish();
        super.onBackPressed();
    }

}
