/*
 * Drives MainActivity under Robolectric against the stub server held by the test base. It covers
 * tracking from the button, Enter, pull to refresh and a scan, and the drawer items. It also
 * covers sign-in state and logout, and the dialog and toasts the screen shows when the server
 * refuses. Answers arrive off the main thread, so results are polled with waitFor rather than
 * asserted right after a click. Most tracking tests first wait until an encrypted security key
 * sits in preferences. Preferences outlive a screen, which is how a second MainActivity started in
 * the same test sees the first one's last code.
 */
package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PayloadCipher;
import stubserver.StubServer;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tracksTypedCodeIntoEventsList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() returns before the key request has been answered, so the test polls preferences
        // until the encrypted key appears and only then types a code.
        waitFor("security key", () -> prefs().getString("securityKeyEncrypted", null) != null);

        ((EditText) activity.findViewById(R.id.inputTrackCode)).setText("RA123456785CN");
        activity.findViewById(R.id.trackingButton).performClick();
        ListView list = activity.findViewById(R.id.list_events);
        // A count above 2 rules out an adapter that holds only the header and footer rows, so the
        // wait ends once event rows are in.
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // One row per event, between the list header and footer.
        assertEquals(7 + 2, list.getAdapter().getCount());
        // Besides filling the list, a successful track remembers the code and caches the server's
        // JSON answer under the key cache[<code>].
        assertEquals("RA123456785CN", prefs().getString("lastTrackCode", null));
        assertTrue(prefs().getString("cache[RA123456785CN]", "").contains("\"deliveredStatus\":1"));
        View header = list.findViewWithTag("header");
        // The header's day count starts with the number and a space, so "16 " matches 16 days but
        // would not match 160.
        assertTrue(((TextView) header.findViewById(R.id.list_header_in_transit_days_count)).getText().toString().startsWith("16 "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracking_header_is_delivered).getVisibility());
    }

    @Test
    public void unknownCodeShowsNoResultFoundRow() {
        MainActivity activity = startWithKey(new Intent());

        // nanoTime makes a code that the stub server answers with no result and that no earlier
        // test can have cached.
        track(activity, "ZZ" + System.nanoTime() + "XX");
        ListView list = activity.findViewById(R.id.list_events);
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // A single row sits between header and footer at adapter position 1, and it carries the
        // no-result text.
        assertEquals(1 + 2, list.getAdapter().getCount());
        assertEquals(context().getString(R.string.no_result_found), rowAttribute(list, 1));
    }

    @Test
    public void lastCodeComesBackClearEmptiesAndPullTracksTheFieldAgain() {
        MainActivity first = startWithKey(new Intent());
        EditText field = first.findViewById(R.id.inputTrackCode);
        field.setText("RR987654321CN");
        // Enter on the field tracks the same way the button does.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView firstList = first.findViewById(R.id.list_events);
        // Six events plus the header and footer rows.
        waitFor("events", () -> firstList.getAdapter() != null && firstList.getAdapter().getCount() == 6 + 2);

        // A second screen in the same sandbox reads the code the first one stored, so the field
        // comes back already filled.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText restored = next.findViewById(R.id.inputTrackCode);
        assertEquals("RR987654321CN", restored.getText().toString());
        next.findViewById(R.id.clearTrackingInputButton).performClick();
        assertEquals("", restored.getText().toString());

        restored.setText("EE123456789CN");
        // The pull tracks whatever the field holds now, not the code restored at start.
        pullToRefresh(next.findViewById(R.id.swiperefresh));
        ListView list = next.findViewById(R.id.list_events);
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4 + 2);
        assertTrue(prefs().getString("cache[EE123456789CN]", "").contains("80081234567893"));
    }

    @Test
    public void scannedCodeComesBackIntoFieldAndIsTracked() {
        // A camera feature plus a granted permission lets the scan item start the scanner instead
        // of toasting or asking for the permission.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startWithKey(new Intent());

        // The item with id 1 is the one that opens the scanner; true means the screen handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(1)));
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), toScanner.getComponent().getClassName());
        assertEquals("mainActivity", toScanner.getStringExtra("fromActivity"));

        // What ScannerActivity.handleResult sends back for a decoded code. (Running the scanner
        // itself stops at its beep: Robolectric's AudioTrack is never initialised, so play()
        // throws before the intent is sent.)
        Intent back = new Intent(context(), MainActivity.class).putExtra("fromActivity", "scannerActivity")
                .putExtra("scannedTrackCode", "RA123456785CN").putExtra("return_from_other_activity", "1");
        // Started with the scanner's reply, the screen fills the field and tracks the code without
        // a click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals("RA123456785CN", ((EditText) main.findViewById(R.id.inputTrackCode)).getText().toString());
        ListView list = main.findViewById(R.id.list_events);
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() == 7 + 2);
        assertEquals("RA123456785CN", prefs().getString("lastTrackCode", null));
    }

    @Test
    public void leftFlingOnRightEdgeOpensHistory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View edge = activity.findViewById(R.id.right_drawer);

        // Touches go straight to the right edge view: down at x 20, then left to x -200, which is
        // 220 px in 50 ms, a left fling.
        long t = SystemClock.uptimeMillis();
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -80, 200, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, -180, 200, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, -200, 200, 0));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistorytabsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void invalidApiKeyAnswerOpensUpdateDialogWhoseButtonOpensStore() throws IOException {
        // The app's own key is not in this server's list, so the first request after start gets an
        // invalid-key answer.
        withServerNotKnowingTheAppsKey(() -> {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The dialog opens only once that answer has come back, hence the wait.
            waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context().getString(R.string.need_update_app_text),
                    ((TextView) shadowOf(dialog).getView()).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the click's work before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=net.briviria.android",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        });
    }

    @Test
    public void drawerItemsOpenTheirScreensAndIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // Sign-in and sign-up both open SignActivity; only the target class is checked here.
        assertEquals(HistorytabsActivity.class.getName(), chooseInDrawer(activity, menu, R.id.nav_history).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), chooseInDrawer(activity, menu, R.id.nav_setting).getComponent().getClassName());
        assertEquals(SignActivity.class.getName(), chooseInDrawer(activity, menu, R.id.nav_signin).getComponent().getClassName());
        assertEquals(SignActivity.class.getName(), chooseInDrawer(activity, menu, R.id.nav_signup).getComponent().getClassName());

        Intent share = chooseInDrawer(activity, menu, R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context().getString(R.string.share_text_googleplay), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("market://details?id=net.briviria.android", chooseInDrawer(activity, menu, R.id.nav_rate_in_google_play).getDataString());
        Intent privacy = chooseInDrawer(activity, menu, R.id.nav_privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy link is the url_privacy resource with the device language appended as the
        // lng parameter.
        assertEquals(context().getString(R.string.url_privacy) + "&lng=" + Locale.getDefault().getLanguage(), privacy.getDataString());
    }

    @Test
    public void signedInUserSeesLoginAndOnlyLogoutAndIsSentToHistory() {
        // Returns the login of a user whose auth key the preferences then hold.
        String login = signedInUser();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A signed-in start hands off to history at once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistorytabsActivity.class.getName(), next.getComponent().getClassName());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(login, ((TextView) nav.getHeaderView(0).findViewById(R.id.appEmailInMenu)).getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.nav_signin).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_signup).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());

        // With return_from_other_activity set, the screen stays and starts nothing, so coming back
        // from history does not bounce the user there again.
        MainActivity returned = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("return_from_other_activity", "1")).setup().get();
        assertNull(shadowOf(returned).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheAccount() throws IOException {
        String login = signedInUser();
        String authKey = prefs().getString("authKey", null);
        // socialName is set only to check that logout removes it as well.
        prefs().edit().putString("socialName", "Social Name").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("return_from_other_activity", "1")).setup().get();
        // sessionIsLive asks the stub server whether this login and auth key still form a session.
        assertTrue(sessionIsLive(login, authKey));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Preferences and menu change as soon as this returns, while the server ends the session
        // later, hence the waitFor at the end.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));

        assertNull(prefs().getString("login", null));
        assertNull(prefs().getString("authKey", null));
        assertNull(prefs().getString("socialName", null));
        assertTrue(nav.getMenu().findItem(R.id.nav_signin).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_logout).isVisible());
        waitFor("session ended on the server", () -> !sessionIsLive(login, authKey));
    }

    // The tracking helper sends the code as typed, space and all, encoded in its request.
    @Test
    public void trackingHelperSendsCodeWithSpaceEncoded() {
        MainActivity activity = startWithKey(new Intent());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The toolbar title is set from the server's answer, so finding the code there with its
        // space intact shows the server got it whole.
        TrackingUtils.trackingAjax(activity, "RA 123456785CN", "cache", false);
        waitFor("title set on the server's answer", () -> "RA 123456785CN".equals(String.valueOf(toolbar.getTitle())));
    }

    // An empty field, from the button, Enter and pull to refresh.
    @Test
    public void emptyCodeAsksForATrackingNumber() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ask = context().getString(R.string.inputTrackingNumber) + "!";
        EditText field = activity.findViewById(R.id.inputTrackCode);
        // Two spaces count as empty, so the screen must trim the field before it checks it.
        field.setText("  ");

        activity.findViewById(R.id.trackingButton).performClick();
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        // Clearing the latest toast makes each of the three routes show its own message.
        ShadowToast.reset();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pullToRefresh(activity.findViewById(R.id.swiperefresh));
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        // No request went out, so the list never got an adapter.
        assertNull(((ListView) activity.findViewById(R.id.list_events)).getAdapter());
    }

    // A stored security key the server never issued, and one that does not decrypt with the
    // app's secret (the app then sends "null" as the key).
    @Test
    public void unusableSecurityKeyGivesTheServersMessage() {
        String refused = "Security key is missing or expired; restart the app to get a new one";
        String[] storedKeys = {
                PayloadCipher.encrypt("0123456789abcdef0123456789abcdef", MainActivity.secretKey),
                // The same key under another secret; fixed, as a random IV would let it decrypt
                // (to garbage) about once in 256 runs.
                "NXAmaxsNpJXCo7vRayQFDLI9WqokBkf0mj2jk9/VWHIiJuq4auovfvuLAQl6G0mvSP4FtOcRSO/gBLBuHGy2qw=="};
        // Guards the fixed string: if it ever decrypted with secretKey, the second pass would
        // repeat the first case.
        assertNull(EasyAES.decryptString(storedKeys[1], MainActivity.secretKey));
        for (String stored : storedKeys) {
            // startWithKey lets the fetched key land first, so the bad key written next is the one
            // tracking reads.
            MainActivity activity = startWithKey(new Intent());
            prefs().edit().putString("securityKeyEncrypted", stored).commit();
            ShadowToast.reset();

            track(activity, "RA123456785CN");
            waitFor("server's message", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
            // A refused request leaves both the list and the cache untouched.
            assertNull(((ListView) activity.findViewById(R.id.list_events)).getAdapter());
            assertNull(prefs().getString("cache[RA123456785CN]", null));
        }
    }

    // No camera, and the camera permission refused.
    @Test
    public void scanWithoutCameraOrPermissionExplainsWhy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no camera feature, the scan item only shows a toast.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(context().getString(R.string.camera_not_found), ShadowToast.getTextOfLatestToast());

        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        // With a camera but no granted permission, the same item asks for CAMERA instead.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context().getString(R.string.camera_please_grant), ShadowToast.getTextOfLatestToast());
        // The one permission request shows up as a started intent with the platform's action, and
        // nothing else was started, so the denial only toasts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- helpers ----

    private static MainActivity startWithKey(Intent intent) {
        // Removing the stored key makes the wait below see the key this screen fetches, not one
        // left by an earlier test.
        prefs().edit().remove("securityKeyEncrypted").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("security key", () -> prefs().getString("securityKeyEncrypted", null) != null);
        return activity;
    }

    private static void track(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.inputTrackCode)).setText(code);
        activity.findViewById(R.id.trackingButton).performClick();
    }

    private static String rowAttribute(ListView list, int position) {
        // Asks the adapter for the row with no recycled view, so the result does not depend on
        // which rows the ListView has laid out; position 0 is the header.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.listOperationAttribute)).getText().toString();
    }

    /**
     * Pull to refresh as the layout reports it: its OnRefreshListener. (A real drag under
     * Robolectric sets the spinner going, but the listener is only called at the end of the
     * spinner's view animation, which needs frames drawn; Robolectric draws none.)
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            // If the field is not found, the reflection error becomes an AssertionError, which
            // fails the calling test.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each call pops one started intent, so items must be chosen one at a time, with each intent
     * read before the next choice.
     */
    private static Intent chooseInDrawer(MainActivity activity, Menu menu, int id) {
        activity.onNavigationItemSelected(menu.findItem(id));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A null means the item started nothing, and the message names its title.
        assertNotNull("nothing started for " + menu.findItem(id).getTitle(), next);
        return next;
    }

    /**
     * Runs body against a server on the app's port whose api-keys file does not hold the app's
     * key, then puts the normal server back (a fresh one: its in-memory state starts over).
     */
    private static void withServerNotKnowingTheAppsKey(Runnable body) throws IOException {
        // The four data files come from the default data folder so parcels and users match the
        // normal server; only the api keys differ.
        Path folder = Files.createTempDirectory("stub-data");
        for (String file : new String[] {"parcels.txt", "delivered.txt", "rates.txt", "users.txt"}) {
            Files.copy(Paths.get(StubServer.DEFAULT_DATA, file), folder.resolve(file));
        }
        // The only listed key belongs to another app, so every request from this app is refused.
        Files.write(folder.resolve("apikeys.properties"), "SOME_OTHER_APP_KEY=ITS_SECRET\n".getBytes(StandardCharsets.UTF_8));
        // The server field must hold the sandbox's own server, since it is stopped and replaced
        // here.
        assertNotNull("this sandbox does not own the server", server);
        server.stop();
        // Reusing the port lets the app reach this server at its usual address.
        server = StubServer.start(StubServer.DEFAULT_PORT, folder);
        try {
            body.run();
        } finally {
            // The finally block restarts the normal server even when the body fails, so later
            // tests in the sandbox still have one.
            server.stop();
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }
    }
}
