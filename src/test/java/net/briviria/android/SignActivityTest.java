/*
 * Drives the sign-in screen under Robolectric against a live server. Each test types into
 * whichever face of the flip form is shown, taps buttons and drawer items, then checks saved
 * preferences, toasts, the server session and which activity was started next. The helpers look up
 * views only in the face currently in the fragment container, so a test must flip to the sign-up
 * face before submitting there. Server answers arrive off the main thread, so their results are
 * awaited through waitFor. Flips and drawer taps are settled by idling the main looper.
 */
package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * Uses prefs(), waitFor, sessionIsLive, signedInUser and the HTTP helpers without qualification,
 * so they come from AppTestBase.
 */
public class SignActivityTest extends AppTestBase {

    @Test
    public void signsInAndOpensHistory() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();

        submit(activity, "demo@example.com", "demo123", R.id.form_sign_in_button);
        // Sign-in answers asynchronously, so the stored authKey is the sign that it finished;
        // login and the next screen are checked only after that.
        waitFor("authKey", () -> prefs().getString("authKey", null) != null);

        assertEquals("demo@example.com", prefs().getString("login", null));
        // Checks the stored key against the server for this login, so a key that is merely present
        // in prefs would not pass.
        assertTrue(sessionIsLive("demo@example.com", prefs().getString("authKey", null)));
        assertStarted(activity, HistorytabsActivity.class);
    }

    @Test
    public void refusesBadInputWrongPasswordAndTakenLogin() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();

        // Both format errors are caught on the device before any request, so each toast is
        // asserted at once without waiting.
        submit(activity, "demo.example.com", "demo123", R.id.form_sign_in_button);
        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        submit(activity, "demo@example.com", "ab", R.id.form_sign_in_button);
        assertEquals(activity.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());

        // A well-formed but wrong password does reach the server, so the server's own message is
        // awaited.
        submit(activity, "demo@example.com", "wrong-password", R.id.form_sign_in_button);
        waitFor("server's message", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));

        // A taken login can only be tried on the sign-up face, and submit looks up its fields in
        // whichever face is shown.
        flip(activity, R.id.register_button);
        submit(activity, "demo@example.com", "another", R.id.form_sign_up_button);
        waitFor("server's message", () -> "A user with this e-mail is already registered".equals(ShadowToast.getTextOfLatestToast()));

        // None of the four refused attempts may leave a key or open another screen.
        assertNull(prefs().getString("authKey", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signsUpOnFlippedFaceAndFlipsBack() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        // nanoTime gives a new address on every run against the same server, so sign-up is not
        // refused as a taken login.
        String login = "new" + System.nanoTime() + "@mail.example";

        flip(activity, R.id.register_button);
        assertTrue(showsSignup(activity));
        submit(activity, login, "secret", R.id.form_sign_up_button);
        waitFor("authKey", () -> prefs().getString("authKey", null) != null);

        assertEquals(login, prefs().getString("login", null));
        assertTrue(sessionIsLive(login, prefs().getString("authKey", null)));
        assertStarted(activity, HistorytabsActivity.class);

        // Back to sign-in by its button, and by the back key.
        flip(activity, R.id.signin_button);
        assertFalse(showsSignup(activity));
        flip(activity, R.id.register_button);
        // Back on the sign-up face must flip to sign-in rather than close the activity; the two
        // asserts below check both effects.
        activity.onBackPressed();
        // Idles for a second, as flip does, so both halves of the flip run before the face is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(showsSignup(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void socialButtonsOpenProvidersAndSignInThroughServerPage() throws Exception {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        // The two arrays are parallel: button i must start the social screen with provider name i.
        int[] buttons = {R.id.imageButtonG, R.id.imageButtonVK, R.id.imageButtonOK, R.id.imageButtonFB, R.id.imageButtonTW};
        String[] providers = {"google", "vk", "odnoklassniki", "facebook", "twitter"};
        Intent intent = null;
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each start is taken off the queue here; intent keeps the last one, the final
            // provider's, for the walk-through below.
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SocialAuthActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(providers[i], intent.getStringExtra("provider"));
            // Every provider screen must be started with NO_HISTORY; the bit test passes whatever
            // other flags are also set.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        }

        // Twitter, the last one, all the way: the test is the browser of the WebView.
        SocialAuthActivity social = Robolectric.buildActivity(SocialAuthActivity.class, intent).setup().get();
        WebView webView = social.findViewById(R.id.webViewSocialAuth);
        // Under Robolectric the WebView loads nothing, and the shadow only records the URL, which
        // the test then fetches itself.
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals(social.getString(R.string.url_social_auth) + "?provider=twitter", pageUrl);
        // The redirect is handed to the WebViewClient as a real WebView would on that redirect;
        // true means the app took the URL over instead of loading it.
        String redirect = submitPageForm(pageUrl, "Ann Lee");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        // The saved login and display name both come from the name typed into the page's form.
        assertEquals("ann.lee@twitter", prefs().getString("login", null));
        assertEquals("Ann Lee", prefs().getString("socialName", null));
        assertTrue(sessionIsLive("ann.lee@twitter", prefs().getString("authKey", null)));
        assertStarted(social, HistorytabsActivity.class);
    }

    @Test
    @Config(qualifiers = "ru")
    public void drawerItemsOfSignScreenAct() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();

        // Each tap should start exactly one activity; assertStarted consumes it, so the next check
        // sees only the following start.
        tapDrawer(activity, R.id.nav_tracking);
        assertStarted(activity, MainActivity.class);
        tapDrawer(activity, R.id.nav_setting);
        assertStarted(activity, SettingActivity.class);
        tapDrawer(activity, R.id.nav_usdt_rate);
        assertStarted(activity, UsdRateActivity.class);
        tapDrawer(activity, R.id.nav_privacy);
        assertStarted(activity, PrivacyActivity.class);
        tapDrawer(activity, R.id.nav_share);
        // Sharing goes through a chooser, and the text travels in the wrapped intent under
        // EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(activity.getString(R.string.share_text_googleplay),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tapDrawer(activity, R.id.nav_rate_in_google_play);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Signed out, history and sign-in lead to this very screen: nothing else opens.
        tapDrawer(activity, R.id.nav_history);
        tapDrawer(activity, R.id.nav_sign);
        // One null check covers both taps, since neither may have queued a start.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // signedInUser leaves a session in prefs; the activity is rebuilt so its drawer is set up
        // for a signed-in user, with the sign-in item hidden.
        String login = signedInUser();
        // The key is kept before logout removes it from prefs, for the server check at the end.
        String authKey = prefs().getString("authKey", null);
        // socialName is set here only so the test can check that logout clears it as well.
        prefs().edit().putString("socialName", "Ann").commit();
        activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        assertFalse(navItemVisible(activity, R.id.nav_sign));
        tapDrawer(activity, R.id.nav_history);
        assertStarted(activity, HistorytabsActivity.class);
        // Logout clears all three prefs and starts the main screen at once, but the server session
        // ends later, so it is polled.
        tapDrawer(activity, R.id.nav_logout);
        assertStarted(activity, MainActivity.class);
        assertNull(prefs().getString("login", null));
        assertNull(prefs().getString("authKey", null));
        assertNull(prefs().getString("socialName", null));
        waitFor("server session ended", () -> !sessionIsLive(login, authKey));

        // HarmonyOS names its version in a device build property; share is hidden there.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_3.0");
        // A new activity reads the overridden property when its drawer is set up; the share item
        // must then be hidden.
        assertFalse(navItemVisible(Robolectric.buildActivity(SignActivity.class).setup().get(), R.id.nav_share));
    }

    @Test
    public void drawersOfOtherScreensAndSocialAuthBackLeadToSignScreen() {
        // Signed out, each of these screens sends both history and sign-in to the sign screen.
        for (Class<? extends Activity> screen : List.of(SocialAuthActivity.class, UsdRateActivity.class, PrivacyActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            tapDrawer(activity, R.id.nav_history);
            assertStarted(activity, SignActivity.class);
            tapDrawer(activity, R.id.nav_sign);
            assertStarted(activity, SignActivity.class);
        }

        SocialAuthActivity social = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        Toolbar toolbar = social.findViewById(R.id.toolbar);
        // The navigation icon's button is the toolbar's first ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        // The toolbar's navigation button returns to the sign screen with CLEAR_TOP, so an
        // existing sign screen lower in the stack is reused rather than stacked again.
        Intent back = shadowOf(social).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ---- helpers ----

    private static View face(SignActivity activity) {
        // The container's child 0 is the face shown; scoping lookups to it makes the email and
        // password ids resolve to that face's fields.
        return ((FrameLayout) activity.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    private static boolean showsSignup(SignActivity activity) {
        // The sign-up button's presence in the shown face marks that face as sign-up.
        return face(activity).findViewById(R.id.form_sign_up_button) != null;
    }

    /** Taps a flip button on the face shown and lets both halves of the flip run. */
    private static void flip(SignActivity activity, int buttonId) {
        face(activity).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Types into the face shown and taps its submit button. */
    private static void submit(SignActivity activity, String email, String password, int buttonId) {
        View face = face(activity);
        ((EditText) face.findViewById(R.id.email)).setText(email);
        ((EditText) face.findViewById(R.id.password)).setText(password);
        // No idling here: callers either wait for the server's answer or assert a toast that the
        // click shows directly.
        face.findViewById(buttonId).performClick();
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // different start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private static boolean navItemVisible(Activity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(id).isVisible();
    }

    /** Taps a drawer item, which must be shown, through the NavigationView's menu. */
    private static void tapDrawer(Activity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fails with the item's resource name when the item is hidden, since a user could not tap
        // it.
        assertTrue("hidden: " + activity.getResources().getResourceEntryName(id), nav.getMenu().findItem(id).isVisible());
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().findItem(id), 0);
        // Runs whatever the tap posted to the main looper before the caller checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fetches the social page, fills its text field with the name and submits its form as the page
     * says, without following the redirect; returns the redirect's Location.
     */
    private static String submitPageForm(String pageUrl, String name) throws Exception {
        String page = read(request(pageUrl, null));
        // The pattern expects method before action, as the page writes them; the lazy group 3
        // stops at the first closing form tag, and without DOTALL the whole form must be on one
        // line.
        Matcher form = Pattern.compile("<form method=\"(\\w+)\" action=\"([^\"]+)\">(.*?)</form>").matcher(page);
        assertTrue("no form on the page", form.find());
        assertEquals("post", form.group(1).toLowerCase());
        StringBuilder body = new StringBuilder();
        // Each input needs type then name; value is optional, so group 3 is null for an input
        // written without one.
        Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(form.group(3));
        while (input.find()) {
            // Text inputs get the given name; every other input, such as a hidden one, sends its
            // own value.
            String value = input.group(1).equals("text") ? name : input.group(3);
            // Pairs are joined with & and no leading separator, e.g. inputs state and name give
            // state=…&name=….
            body.append(body.length() == 0 ? "" : "&").append(enc(input.group(2))).append('=').append(enc(value));
        }
        // The action is resolved against the page URL, so a relative action keeps the page's
        // scheme and host.
        HttpURLConnection c = request(new URL(new URL(pageUrl), form.group(2)).toString(), body.toString());
        // A 302 reaching the caller shows the server redirected and the request did not follow it.
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
