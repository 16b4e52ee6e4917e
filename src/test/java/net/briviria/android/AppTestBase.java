package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Shared set-up of the screen tests: the server stand-in from stubs/server on the port the app's
 * url_* strings name, the app's preferences file, and waiting on the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static StubServer server;

    static {
        try {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        } catch (RuntimeException e) {
            // Another Robolectric sandbox of this run already serves the port.
            if (!(e.getCause() instanceof BindException)) throw e;
        }
    }

    /**
     * Screens of earlier tests of this sandbox stay registered with AppCompat, and a change of the
     * night mode (the dark theme setting) would recreate them under a finished test.
     */
    @Before
    public void forgetEarlierScreens() throws ReflectiveOperationException {
        Field active = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        active.setAccessible(true);
        ((Collection<?>) active.get(null)).clear();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("net.briviria.android.pref", 0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh account on the server, signed in in the app's preferences. */
    static String signedInUser() {
        String login = "user" + System.nanoTime() + "@mail.example";
        prefs().edit().putString("login", login).putString("authKey", server.openSession(login)).commit();
        return login;
    }

    /**
     * A request to the server stand-in: url is absolute or a path on the server; a GET without a
     * form, else a POST of the urlencoded form. Redirects are not followed.
     */
    static HttpURLConnection request(String url, String form) throws IOException {
        URL full = url.startsWith("http") ? new URL(url) : new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + url);
        HttpURLConnection c = (HttpURLConnection) full.openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The server's JSON answer to a request (see request). */
    static JSONObject serverCall(String url, String form) {
        try {
            return new JSONObject(read(request(url, form)));
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A url_history action for the signed-in user of the preferences; the answer must be ok. */
    static JSONObject history(String action, String code, String name) {
        String form = "checkLogin=" + enc(prefs().getString("login", "")) + "&checkAuthKey=" + enc(prefs().getString("authKey", ""))
                + "&action=" + action + (code == null ? "" : "&trackCode=" + enc(code) + "&element_id=" + enc(code))
                + (name == null ? "" : "&update_value=" + enc(name));
        JSONObject answer = serverCall("history", form);
        assertEquals(answer.toString(), "ok", answer.optString("status"));
        return answer;
    }

    /** Whether the server takes login/authKey as a live session (its history answers ok). */
    static boolean sessionIsLive(String login, String authKey) {
        String form = "checkLogin=" + enc(login) + "&checkAuthKey=" + enc(authKey) + "&action=get";
        return "ok".equals(serverCall("history", form).optString("status"));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
