/*
 * Opens the tracking-details screen for sample codes against a live server and checks the list it
 * builds: a header row, one row per event, and a footer whose info blocks are shown or hidden by
 * the answer. open() starts the activity and waits until the answer is cached and the adapter
 * holds more than its two fixed rows. Before each test a security key fetched from the server is
 * stored in prefs; one test removes it to see the cached list survive a refused request. Menu
 * actions are driven by item id through onOptionsItemSelected, and history changes are checked by
 * polling the signed-in user's history on the server.
 */
package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackingActivityTest extends AppTestBase {

    /**
     * Runs before each test, so every screen finds a key in prefs, stored under
     * securityKeyEncrypted exactly as the answer's data field.
     */
    @Before
    public void securityKey() throws Exception {
        // The key the app fetches at start (url_security_key), asked for with the app's api key.
        JSONObject answer = serverCall("security_key?apiKey=" + myFunctions.getApikey()
                + "&application=" + myFunctions.getAppName() + "&uuid=test", null);
        prefs().edit().putString("securityKeyEncrypted", answer.getString("data")).commit();
    }

    @Test
    public void showsEventsHeaderAndFooterOfDeliveredCode() {
        TrackingActivity activity = open("RA123456785CN", "", "");
        ListView list = activity.findViewById(R.id.list_tracking);

        // The adapter counts the header and footer around the events: 7 events give 9 rows and
        // event positions 1 to 7, so position 7 is the last event.
        assertEquals(7 + 2, list.getAdapter().getCount());
        assertEquals("Delivered to the recipient", rowText(list, 7, R.id.listOperationAttribute));
        View header = header(list);
        assertEquals("16 days", ((TextView) header.findViewById(R.id.list_header_in_transit_days_count)).getText().toString());
        // The delivered and awaiting banners are exclusive: exactly one is visible in the header.
        assertEquals(View.VISIBLE, header.findViewById(R.id.tracking_header_is_delivered).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.tracking_header_is_awaiting).getVisibility());
        View footer = footer(list);
        // Blocks 1 to 6 are all filled for this code, while 7 and 8, used for a changed code and
        // for merged codes in the next test, stay hidden.
        for (int block : new int[]{R.id.list_footer_info_block_1, R.id.list_footer_info_block_2, R.id.list_footer_info_block_3,
                R.id.list_footer_info_block_4, R.id.list_footer_info_block_5, R.id.list_footer_info_block_6}) {
            assertEquals(View.VISIBLE, footer.findViewById(block).getVisibility());
        }
        assertEquals("China > Russia > Moscow > 101000", text(footer, R.id.ib_2_1));
        assertEquals("Иванов И. И.", text(footer, R.id.ib_3_1));
        assertEquals("Registered mail", text(footer, R.id.ib_4_1));
        assertTrue(text(footer, R.id.ib_5_1).contains("352"));
        assertEquals(View.GONE, footer.findViewById(R.id.list_footer_info_block_7).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.list_footer_info_block_8).getVisibility());
        // The answer is cached in prefs under cache[code], and the delivered flag is checked in
        // its JSON text.
        assertTrue(prefs().getString("cache[RA123456785CN]", "").contains("\"deliveredStatus\":1"));
    }

    @Test
    public void showsAwaitingBannerModifiedCodeAndMergedCodes() {
        // Each open() waits for its own code's cache, so the three screens do not depend on one
        // another.
        ListView awaiting = open("RR987654321CN", "", "").findViewById(R.id.list_tracking);
        assertEquals(View.VISIBLE, header(awaiting).findViewById(R.id.tracking_header_is_awaiting).getVisibility());
        assertEquals(View.GONE, header(awaiting).findViewById(R.id.tracking_header_is_delivered).getVisibility());

        View modified = footer(open("EE123456789CN", "", "").findViewById(R.id.list_tracking));
        assertEquals(View.VISIBLE, modified.findViewById(R.id.list_footer_info_block_7).getVisibility());
        assertEquals("80081234567893", text(modified, R.id.ib_7_1));
        assertEquals(View.GONE, modified.findViewById(R.id.list_footer_info_block_8).getVisibility());

        View merged = footer(open("LP00123456789012", "", "").findViewById(R.id.list_tracking));
        assertEquals(View.VISIBLE, merged.findViewById(R.id.list_footer_info_block_8).getVisibility());
        assertEquals("LP00123456789012, UT123456789CN", text(merged, R.id.ib_8_1));
        assertEquals(View.GONE, merged.findViewById(R.id.list_footer_info_block_7).getVisibility());
    }

    @Test
    public void unknownCodeRowShowsNoResultFound() {
        // nanoTime mod 10^9 leaves at most nine digits, giving a code the server is unlikely to
        // know; e.g. 1234567890123 gives RB567890123CN.
        String code = "RB" + (System.nanoTime() % 1000000000L) + "CN";
        ListView list = open(code, "", "").findViewById(R.id.list_tracking);

        // With no events the screen still adds one row, the not-found message, between header and
        // footer: 1 + 2 = 3, which also satisfies open's wait for more than two rows.
        assertEquals(1 + 2, list.getAdapter().getCount());
        assertEquals(context().getString(R.string.no_result_found), rowText(list, 1, R.id.listOperationAttribute));
    }

    @Test
    public void cachedDetailsStayWhenServerRefusesTheKey() {
        // This first run only fills the cache; its activity is not used again.
        Robolectric.buildActivity(TrackingActivity.class, intent("RR987654321CN", "", "")).setup();
        waitFor("cache", () -> prefs().getString("cache[RR987654321CN]", null) != null);
        // Without the key the next request is refused, while the cached answer stays.
        prefs().edit().remove("securityKeyEncrypted").commit();

        TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class, intent("RR987654321CN", "", "")).setup().get();
        ListView list = activity.findViewById(R.id.list_tracking);
        // Built from the cache in onCreate, before any answer.
        assertEquals(6 + 2, list.getAdapter().getCount());
        // open() is not used, because the count must be checked both before and after the refused
        // answer.
        waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Security key"));
        // The refused request must not clear the rows built from the cache.
        assertEquals(6 + 2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, header(list).findViewById(R.id.tracking_header_is_awaiting).getVisibility());
    }

    @Test
    public void copiesCodeAndDetailsToClipboard() {
        TrackingActivity activity = open("RA123456785CN", "", "");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);

        activity.<Toolbar>findViewById(R.id.toolbar).performClick();
        assertEquals("RA123456785CN", clipboard.getText().toString());

        // Item ids drive the screen's menu: 1 copies the code, 2 a text report, 3 archives or
        // deletes, 4 edits the description, 5 shows a barcode.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        String details = clipboard.getText().toString();
        assertTrue(details.startsWith("Information about the tracking number: RA123456785CN\n"));
        assertTrue(details.contains("Delivered to the recipient"));
        assertTrue(details.contains("https://briviria.net/?code=RA123456785CN"));

        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("RA123456785CN", clipboard.getText().toString());
        // Copying through the menu also records the code as lastClipboardTrackCode.
        assertEquals("RA123456785CN", prefs().getString("lastClipboardTrackCode", null));
    }

    @Test
    public void archivesFromActiveAndDeletesFromArchive() throws Exception {
        // Puts the code into the signed-in user's history on the server, so the item 3 menu action
        // has something to act on.
        signedInUser();
        history("send", "RR987654321CN", null);

        // fromTab decides what item 3 does: from active it archives, from archive it deletes.
        TrackingActivity active = open("RR987654321CN", "", "active");
        active.onOptionsItemSelected(new RoboMenuItem(3));
        // Archiving closes the screen at once; the server's status 0 arrives later and is polled.
        assertTrue(active.isFinishing());
        assertEquals("RR987654321CN moved to the archive", ShadowToast.getTextOfLatestToast());
        waitFor("archived on the server", () -> "0".equals(historyItem("RR987654321CN").optString("status")));

        TrackingActivity archived = open("RR987654321CN", "", "archive");
        archived.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("RR987654321CN removed", ShadowToast.getTextOfLatestToast());
        waitFor("deleted on the server", () -> historyItem("RR987654321CN") == null);
    }

    @Test
    public void editsDescription() throws Exception {
        signedInUser();
        history("send", "LP00123456789012", null);
        TrackingActivity activity = open("LP00123456789012", "", "active");
        // An empty trackName leaves the code itself as the title.
        assertEquals("LP00123456789012", activity.getSupportActionBar().getTitle().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(4));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.<EditText>findViewById(R.id.addTrackName).setText("Phone case");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click work before the title is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Phone case", activity.getSupportActionBar().getTitle().toString());
        waitFor("description on the server", () -> "Phone case".equals(historyItem("LP00123456789012").optString("track_name")));
    }

    @Test
    public void barcodeMenuShowsCodeAsBarcode() {
        TrackingActivity activity = open("RA123456785CN", "", "");
        activity.onOptionsItemSelected(new RoboMenuItem(5));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("RA123456785CN", next.getStringExtra("generateCode"));

        BarCodeActivity barcode = Robolectric.buildActivity(BarCodeActivity.class, next).setup().get();
        assertEquals("RA123456785CN", barcode.<TextView>findViewById(R.id.barCodeText).getText().toString());
        BitmapDrawable image = (BitmapDrawable) barcode.<ImageView>findViewById(R.id.barCodeImage).getDrawable();
        assertNotNull(image);
        assertTrue(image.getBitmap().getWidth() >= 600);
    }

    @Test
    public void modifiedCodeBlockAddsThatCodeToHistory() throws Exception {
        signedInUser();
        TrackingActivity activity = open("EE123456789CN", "", "");
        View footer = footer(activity.findViewById(R.id.list_tracking));
        // The modified code starts absent from history, so the later check shows that the dialog
        // added it.
        assertNull(historyItem("80081234567893"));

        footer.findViewById(R.id.ib_7_1).performClick();
        // The first dialog is cancelled with its negative button; the block is tapped again to get
        // a second dialog prefilled with the modified code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        footer.findViewById(R.id.ib_7_1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("80081234567893", dialog.<EditText>findViewById(R.id.addTrackCode).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("80081234567893 added", ShadowToast.getTextOfLatestToast());
        waitFor("code on the server", () -> historyItem("80081234567893") != null);
        // The new item has status 1, while archiving in the test above sets 0.
        assertEquals("1", historyItem("80081234567893").optString("status"));

        // Cancelled or not, the dialog leaves the screen on its own code.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("EE123456789CN", ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void daysBetweenDatesCountCalendarDaysAcrossDaylightSavingChange() {
        // The default zone is process-wide, so it is restored in finally for the tests that
        // follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // clocks went forward on 29.03.2026
        try {
            // The two dates are two calendar days apart on either side of that change, which is
            // only 47 elapsed hours; the expected 2 counts whole days. The second call swaps both
            // the dates and the flag and expects the negated count.
            assertEquals(2, myFunctions.betweenDate("30.03.2026", "28.03.2026", true));
            assertEquals(-2, myFunctions.betweenDate("28.03.2026", "30.03.2026", false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers ----

    private static Intent intent(String code, String name, String fromTab) {
        return new Intent(context(), TrackingActivity.class)
                .putExtra("trackCode", code).putExtra("trackName", name).putExtra("fromTab", fromTab);
    }

    /** Starts the screen for a code and waits until the server's answer filled the list. */
    private static TrackingActivity open(String code, String name, String fromTab) {
        ActivityController<TrackingActivity> controller =
                Robolectric.buildActivity(TrackingActivity.class, intent(code, name, fromTab)).setup();
        ListView list = controller.get().findViewById(R.id.list_tracking);
        // The adapter may be null or hold only the header and footer before the answer is shown,
        // so the wait needs more than two rows as well as the cached answer.
        waitFor("details of " + code, () -> prefs().getString("cache[" + code + "]", null) != null
                && list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return controller.get();
    }

    private static View header(ListView list) {
        // The header is position 0; asking the adapter for a new view with a null convertView
        // reads the current data even when the list has not laid out its children.
        return list.getAdapter().getView(0, null, list);
    }

    private static View footer(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the last position, count - 1, e.g. 8 in a list of 9 rows.
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The signed-in user's history item of the code on the server, or null. */
    static JSONObject historyItem(String code) {
        // Checked JSON and network exceptions are rethrown as AssertionError, so callers need not
        // declare them.
        try {
            // Scans all of the user's history items and returns the first match, or null when the
            // code is absent, which the deletion test waits for.
            JSONArray items = history("get", null, null).getJSONArray("infoData");
            for (int i = 0; i < items.length(); i++) {
                if (code.equals(items.getJSONObject(i).getString("trackCode"))) return items.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
