/*
 * Drives the launcher screen as a scripted run rather than as a check. It builds MainActivity,
 * gives its start-up work three seconds, types the code and taps the tracking button. It then
 * idles the main looper until the event list has an adapter or ten seconds pass. Each row that is
 * a map is printed as date, attribute and place, followed by the latest toast if there was one, so
 * a refused code still leaves output.
 */
package net.briviria.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app's launcher, MainActivity, under Robolectric (its host here) against the server
 * stand-in that stubs/server/run.sh started, tracks the code given as -Dcode and prints what the
 * screen shows. Not a test: run it by name, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_events);
        String code = System.getProperty("code", "RA123456785CN");
        // The condition is never true, so this always spends the full three seconds.
        loop(3000, () -> false);
        ((EditText) activity.findViewById(R.id.inputTrackCode)).setText(code);
        activity.findViewById(R.id.trackingButton).performClick();
        loop(10000, () -> list.getAdapter() != null);

        System.out.println("== " + activity.getTitle() + ": " + code);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Map) {
                Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
                System.out.println(row.get("operationDateTime") + "  " + row.get("operationAttribute") + "  " + row.get("operationPlace"));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Idles the paused main looper in 20 ms steps until done holds or the time is up. A timeout
     * simply returns, and the adapter null check in run then prints no rows.
     */
    private static void loop(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
