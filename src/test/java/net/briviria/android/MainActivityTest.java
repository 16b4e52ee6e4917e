package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tracksTypedCodeIntoEventsList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("security key", () -> prefs().getString("securityKeyEncrypted", null) != null);

        ((EditText) activity.findViewById(R.id.inputTrackCode)).setText("RA123456785CN");
        activity.findViewById(R.id.trackingButton).performClick();
        ListView list = activity.findViewById(R.id.list_events);
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // One row per event, between the list header and footer.
        assertEquals(7 + 2, list.getAdapter().getCount());
        assertEquals("RA123456785CN", prefs().getString("lastTrackCode", null));
        assertTrue(prefs().getString("cache[RA123456785CN]", "").contains("\"deliveredStatus\":1"));
        View header = list.findViewWithTag("header");
        assertTrue(((TextView) header.findViewById(R.id.list_header_in_transit_days_count)).getText().toString().startsWith("16 "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracking_header_is_delivered).getVisibility());
    }
}
