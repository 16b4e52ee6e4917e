/*
 * Checks SettingActivity's switches and language spinner against preferences and, for a signed-in
 * user, against the stub server's copy of the settings. The setting helper posts one name and
 * value as a one-element JSON array, the same way the app does. It fails the test unless the
 * answer's status is ok. The default night mode is process-wide, so it is captured when each test
 * object is built and restored after the test.
 */
package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingActivityTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so this captures the mode in force just before
     * that test runs.
     */
    private final int nightModeBefore = AppCompatDelegate.getDefaultNightMode();

    @After
    public void restoreNightMode() {
        // The default night mode is process-wide; the dark theme test must not leak it.
        AppCompatDelegate.setDefaultNightMode(nightModeBefore);
    }

    @Test
    public void notificationsSwitchFollowsServerAndSendsToken() {
        String login = signedInUser();
        String authKey = prefs().getString("authKey", null);
        // This is the same token the screen sends, so the server's state can be compared as
        // state|token.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Notifications were turned on earlier from this device.
        setting(login, authKey, "notificationsParams", "1||" + token + "||Phone");

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch notifications = activity.findViewById(R.id.switch_notifications);
        // The switch is set from the server's answer, which arrives after setup.
        waitFor("server's state on the switch", notifications::isChecked);

        notifications.performClick();
        // Each click flips the state and sends it with the token, so after the first click the
        // server holds 0|<token>.
        waitFor("state 0 on the server", () -> serverNotifications(login, authKey).equals("0|" + token));
        notifications.performClick();
        waitFor("state 1 on the server", () -> serverNotifications(login, authKey).equals("1|" + token));
    }

    @Test
    public void switchesAreKeptAndDarkThemeRestartsScreen() {
        // Stored as true beforehand, to show that the screen overrides it.
        prefs().edit().putBoolean("setting_group_by_services", true).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Grouping by services is forced off.
        assertFalse(((Switch) activity.findViewById(R.id.switch_group_by_services)).isChecked());
        assertFalse(prefs().getBoolean("setting_group_by_services", true));

        // Each click turns a switch on and writes its preference at once.
        activity.findViewById(R.id.switch_events_back_sorting).performClick();
        activity.findViewById(R.id.switch_change_track_code_on_track_name).performClick();
        activity.findViewById(R.id.switch_use_flash).performClick();
        assertTrue(prefs().getBoolean("setting_back_sorting", false));
        assertTrue(prefs().getBoolean("setting_replace_code_on_name", false));
        assertTrue(prefs().getBoolean("setting_use_flash", false));

        // Turning dark theme on finishes the screen and starts a fresh one.
        activity.findViewById(R.id.switch_dark_theme).performClick();
        assertTrue(prefs().getBoolean("setting_dark_theme", false));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());

        // The night mode may recreate the screen: read the controller's latest instance. (The
        // process-wide default is not asserted: screens left over from earlier tests in this
        // sandbox are recreated by it and set it from their own preferences.)
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, restart).setup();
        SettingActivity restarted = controller.get();
        // Both the local night mode and the night bit of the resource configuration must show the
        // dark theme on the restarted screen.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, restarted.getDelegate().getLocalNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                restarted.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // All four switches read back as on from the kept preferences.
        for (int id : new int[]{R.id.switch_events_back_sorting, R.id.switch_change_track_code_on_track_name,
                R.id.switch_use_flash, R.id.switch_dark_theme}) {
            assertTrue(((Switch) restarted.findViewById(id)).isChecked());
        }
    }

    @Test
    public void eventsLanguageIsKeptAndSentToServer() throws Exception {
        String login = signedInUser();
        String authKey = prefs().getString("authKey", null);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.language_selector);

        // The preference keeps the display name, while the server gets the two-letter code de.
        spinner.setSelection(7); // Deutsch
        waitFor("language kept", () -> "Deutsch".equals(prefs().getString("setting_events_language", null)));
        waitFor("language on the server", () -> "de".equals(setting(login, authKey, "getSettingParams", "notifications").optJSONObject("data").optString("language")));

        // The kept name selects the spinner on the next start.
        Spinner next = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.language_selector);
        assertEquals("Deutsch", next.getSelectedItem().toString());
    }

    // ---- helpers ----

    /** The server's "state|token" of notifications for the session, through its HTTP API. */
    private static String serverNotifications(String login, String authKey) {
        JSONObject data = setting(login, authKey, "getSettingParams", "notifications").optJSONObject("data");
        // optString yields an empty string for a missing field, so the polled value simply fails
        // to match until the server holds both parts.
        return data.optString("state") + "|" + data.optString("token");
    }

    /** Posts one setting to url_setting_receiver as the app does and returns the answer. */
    private static JSONObject setting(String login, String authKey, String name, String value) {
        try {
            // For example, [{"notificationsParams":"1||<token>||Phone"}].
            String array = "[" + new JSONObject().put(name, value) + "]";
            // checkLogin and checkAuthKey name the session the setting belongs to.
            JSONObject answer = serverCall("setting", "checkLogin=" + enc(login) + "&checkAuthKey=" + enc(authKey) + "&settingArray=" + enc(array));
            // The answer's text is the failure message, so a refusal shows what the server said.
            assertEquals(answer.toString(), "ok", answer.getString("status"));
            return answer;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
