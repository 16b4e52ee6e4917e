package net.briviria.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.BindException;
import java.util.function.BooleanSupplier;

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
}
