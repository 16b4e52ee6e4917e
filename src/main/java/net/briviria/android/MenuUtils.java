/*
 * Sets up the toolbar and navigation drawer of an AppCompatActivity and routes taps on drawer
 * items. setupNavDrawer expects a layout with toolbar and nav_view, plus drawer_layout on
 * top-level screens. toggleAuthMenu then sets which items show from the passed login state, stored
 * names, platform and locale. handleNavigation maps a tapped item to a screen opened through
 * MyUtils.openActivityIfNotCurrent, then closes the drawer. The "login" and "socialName"
 * preference keys are read for the header, and logout clears them together with "authKey".
 */
package net.briviria.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class MenuUtils {

    /**
     * is_sub_activity chooses between a drawer toggle (false) and a back-style navigation button
     * (true). needCopyText makes a tap on the toolbar copy the title.
     */
    public static void setupNavDrawer(AppCompatActivity activity,
                                      String title,
                                      String subtitle,
                                      NavigationView.OnNavigationItemSelectedListener listener,
                                      boolean is_sub_activity,
                                      boolean needCopyText) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // setSupportActionBar must come first, so that getSupportActionBar returns the bar backed
        // by this toolbar.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // A null or empty title or subtitle keeps whatever the action bar already shows.
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
            if (!TextUtils.isEmpty(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
            // The up indicator is enabled for both kinds of screen. On top-level screens the
            // drawer toggle set up below provides the navigation icon.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(listener);
        // Header index 0 requires nav_view to have at least one header view.
        View headerView = navigationView.getHeaderView(0);
        TextView versionText = headerView.findViewById(R.id.appVersionInMenu);
        // Fills the app_version_text format string with a fixed value, not one read at runtime.
        versionText.setText(activity.getString(R.string.app_version_text, "1.123"));

        if (!is_sub_activity) {
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // Only top-level screens look up drawer_layout here.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    activity, drawer, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState makes the toggle's icon match whether the drawer is currently open.
            toggle.syncState();
        } else {
            toolbar.setNavigationOnClickListener(v -> {
                // Matched by simple class name. From SocialAuthActivity the button opens
                // SignActivity with CLEAR_TOP, which drops activities above an existing
                // SignActivity, and slides in from the left. Every other sub screen behaves like
                // Back.
                if (!activity.getClass().getSimpleName().equals("SocialAuthActivity")) {
                    activity.onBackPressed();
                } else {
                    Intent intent = new Intent(activity, SignActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });
        }

        // Copies the title that was passed to setupNavDrawer, not whatever the action bar shows
        // later.
        View.OnClickListener copyListener = v -> {
            MyUtils.setClipboardText(activity, title);
            myFunctions.showToast(activity, title + " " + activity.getString(R.string.copied_to_clipboard));
        };

        // Without needCopyText the toolbar keeps no click listener from here.
        if (needCopyText) {
            toolbar.setOnClickListener(copyListener);
        }
    }

    /**
     * The logged-in state comes from the caller; preferences only supply the header text. Items
     * are shown or hidden each call, so it can be re-run after login or logout.
     */
    public static void toggleAuthMenu(Activity activity, boolean isAuthorized) {
        String userLogin = myFunctions.getStringPreference(activity.getApplicationContext(), "login", null);
        String socialName = myFunctions.getStringPreference(activity.getApplicationContext(), "socialName", null);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();

        if (isAuthorized) {
            nav_Menu.findItem(R.id.nav_logout).setVisible(true);
            nav_Menu.findItem(R.id.nav_sign).setVisible(false);
            // socialName takes priority over login. For example, a stored social name and a stored
            // login show the social name.
            String headerText = (socialName != null) ? socialName : userLogin;
            TextView sidemenu_name = navigationView.getHeaderView(0).findViewById(R.id.appEmailInMenu);
            sidemenu_name.setText(headerText);
        } else {
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
            nav_Menu.findItem(R.id.nav_sign).setVisible(true);
            // Стандартное имя, если не авторизовались
            TextView sidemenu_name = navigationView.getHeaderView(0).findViewById(R.id.appEmailInMenu);
            sidemenu_name.setText("support@mail.example");
        }

        // Скрываем "Поделиться" на HarmonyOS
        if (myFunctions.isHarmonyOS()) {
            // Only hides the item. Nothing here makes it visible again, so elsewhere its
            // visibility comes from the menu definition.
            nav_Menu.findItem(R.id.nav_share).setVisible(false);
        }

        // Скрываем курс USDT для не-русской локали
        String locale = myFunctions.getLngCodeByLocale();
        // Any language code other than "ru", for example "en", hides the USDT rate item. For "ru"
        // the item is left untouched.
        if (!locale.equals("ru")) {
            nav_Menu.findItem(R.id.nav_usdt_rate).setVisible(false);
        }
    }

    /**
     * Handles every item the same way at the end: it closes the drawer and returns true, marking
     * the tap as consumed, even for ids not matched below.
     */
    public static boolean handleNavigation(Activity activity,
                                           MenuItem menuItem) {

        myFunctions.vibrate(activity,20);

        int id = menuItem.getItemId();
        if (id == R.id.nav_tracking) {
            // Each branch passes the current class's simple name as the "fromActivity" extra.
            // openActivityIfNotCurrent does nothing when the target is the current screen.
            MyUtils.openActivityIfNotCurrent(activity, MainActivity.class, activity.getClass().getSimpleName(), false, false, false, true);
        } else if (id == R.id.nav_history) {
            // History requires authorisation. Without it the user is sent to SignActivity with
            // CLEAR_TOP instead.
            if (myFunctions.isAuthorised(activity.getApplicationContext())) {
                MyUtils.openActivityIfNotCurrent(activity, HistorytabsActivity.class, activity.getClass().getSimpleName(), false, false, false, true);
            } else {
                MyUtils.openActivityIfNotCurrent(activity, SignActivity.class, activity.getClass().getSimpleName(), false, true, false, false);
            }
        } else if (id == R.id.nav_setting) {
            // Settings opens with NO_HISTORY, so it is not kept in the back stack once left.
            MyUtils.openActivityIfNotCurrent(activity, SettingActivity.class, activity.getClass().getSimpleName(), true, false, false, false );
        } else if (id == R.id.nav_sign) {
            MyUtils.openActivityIfNotCurrent(activity, SignActivity.class, activity.getClass().getSimpleName(), false, true, false, false);
        } else if (id == R.id.nav_logout) {
            // The logout request is issued before the stored credentials are cleared. Saving null
            // clears each key, and MainActivity then opens in a fresh task, so Back cannot return
            // to earlier screens.
            NetworkFunctions.logoutAjaxRequest(activity.getApplicationContext());
            myFunctions.saveStringPreference(activity.getApplicationContext(), "login", null);
            myFunctions.saveStringPreference(activity.getApplicationContext(), "authKey", null);
            myFunctions.saveStringPreference(activity.getApplicationContext(), "socialName", null);
            MyUtils.openActivityIfNotCurrent(activity, MainActivity.class, activity.getClass().getSimpleName(), false, false, false, true);
        } else if (id == R.id.nav_usdt_rate) {
            MyUtils.openActivityIfNotCurrent(activity, UsdRateActivity.class,activity.getClass().getSimpleName(), true, false, false, false);
        } else if (id == R.id.nav_share) {
            MyUtils.shareText(activity, activity.getString(R.string.share_text_googleplay));
        } else if (id == R.id.nav_rate_in_google_play) {
            final String appPackageName = activity.getPackageName();
            try {
                MyUtils.openPlayStore(activity,appPackageName);
            } catch (ActivityNotFoundException anfe) {
                MyUtils.openPlayStore(activity,appPackageName);
            }
        } else if (id == R.id.nav_privacy) {
            MyUtils.openActivityIfNotCurrent(activity, PrivacyActivity.class, activity.getClass().getSimpleName(), true,false,false,false);
        }
        // drawer_layout is looked up for every item, so this requires the current layout to
        // contain it.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

}
