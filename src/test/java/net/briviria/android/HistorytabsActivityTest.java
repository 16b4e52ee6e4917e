/*
 * Exercises the history screen end to end against the stub server from AppTestBase. Each test
 * signs in a fresh account, seeds that account's list through history(), starts
 * HistorytabsActivity, and drives it with clicks, direct swipe callbacks, synthetic touches and
 * pulls while idling the paused main looper. Results are read back both from the rendered cards,
 * after a forced layout, and from the server's own list through serverItems(), so the screen and
 * the server are checked against each other. The test that moves the server clock restores it in a
 * finally block, because every test of the sandbox shares the static server.
 */
package net.briviria.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

@Config(shadows = {HistorytabsActivityTest.RealTabHost.class, HistorytabsActivityTest.RealTabSpec.class})
public class HistorytabsActivityTest extends AppTestBase {

    /**
     * Robolectric's own TabHost shadow keeps the tabs in a list and leaves the TabWidget empty, so
     * the tab titles the screen writes would not exist; these shadows let the real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static final String RA = "RA123456785CN"; // last event 14 days ago
    private static final String RR = "RR987654321CN"; // 2 days ago, 08:40
    private static final String EE = "EE123456789CN"; // 2 days ago, 16:00
    private static final String COURIER = "80081234567893"; // yesterday
    // Left out of the sorting test, so its event date bears on no assertion here.
    private static final String LP = "LP00123456789012";

    @Test
    public void listsActiveAndArchiveCardsWithCounts() {
        signedInUser();
        history("send", RR, null);
        history("send", LP, null);
        history("send", RA, null);
        // Removing moves the code to the archive on the server rather than dropping it, which the
        // Archive (1) count below relies on.
        history("remove", RA, null);
        // The events language setting is checked below through the Italian text of RA's last
        // event.
        prefs().edit().putString("setting_events_language", "Italiano").commit();

        HistorytabsActivity activity = start(new Intent());
        // The tab titles carry the counts, so waiting on Active (2) waits for the first load to
        // finish.
        waitFor("history", () -> tabTitle(activity, 0).equals("Active (2)"));

        assertEquals("Archive (1)", tabTitle(activity, 1));
        // Compared as sets, because the order of the active tab depends on a sorting this test
        // does not fix.
        assertEquals(Set.of(RR, LP), Set.copyOf(cards(activity, R.id.recyclerviewActive)));
        assertEquals(List.of(RA), cards(activity, R.id.recyclerviewArchive));
        // The last event in the events language the settings name.
        assertEquals("Consegnato al destinatario", ((TextView) card(activity, R.id.recyclerviewArchive, RA).findViewById(R.id.to)).getText().toString());
    }

    @Test
    public void fabDialogAddsCodeThenItsNameAndRefusesEmptyCode() {
        signedInUser();
        HistorytabsActivity activity = start(new Intent());
        // The cached historyJsonString appears once the first load is done, so the dialog opens
        // over a loaded screen.
        waitFor("first load", () -> prefs().contains("historyJsonString"));

        AlertDialog empty = openAddDialog(activity);
        // With an empty code field, the positive button leaves an error on the field instead of
        // adding anything.
        empty.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) empty.findViewById(R.id.addTrackCode)).getError());

        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.addTrackCode)).setText(RR);
        ((EditText) dialog.findViewById(R.id.addTrackName)).setText("Gift");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // The card appears first. The name is waited for separately after the looper clock moves
        // on.
        waitFor("card", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(RR)));
        // Runs the timed tasks posted within the next 1.5 s, so work scheduled after the add has
        // run before the name is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor("name", () -> "Gift".equals(cardName(activity, R.id.recyclerviewActive, RR)));

        // Only RR reached the server, so the empty attempt sent nothing.
        assertEquals(Set.of(RR), serverItems().keySet());
        // An empty code sent would have come back as the server's refusal.
        assertFalse(ShadowToast.showedToast("Enter a track code"));
    }

    @Test
    public void swipesArchiveDeleteAndRestoreCards() {
        signedInUser();
        history("send", RR, null);
        history("send", RA, null);
        history("remove", RA, null);
        // EE is archived too, so the archive starts at two cards.
        history("send", EE, null);
        history("remove", EE, null);
        HistorytabsActivity activity = start(new Intent());
        waitFor("history", () -> tabTitle(activity, 1).equals("Archive (2)"));

        // onSwiped is called directly, skipping the drag gesture. Right on an active card archives
        // it, so the archive goes from 2 to 3.
        activity.simpleItemTouchCallbackActive.onSwiped(holder(activity, R.id.recyclerviewActive, RR), ItemTouchHelper.RIGHT);
        waitFor("archived", () -> tabTitle(activity, 1).equals("Archive (3)"));
        // Right on an archived card deletes it, so the archive is back to 2.
        activity.simpleItemTouchCallbackArchive.onSwiped(holder(activity, R.id.recyclerviewArchive, RA), ItemTouchHelper.RIGHT);
        waitFor("deleted", () -> tabTitle(activity, 1).equals("Archive (2)"));
        // Left on an archived card restores it. The active tab, empty since RR was archived, shows
        // one card.
        activity.simpleItemTouchCallbackArchive.onSwiped(holder(activity, R.id.recyclerviewArchive, EE), ItemTouchHelper.LEFT);
        waitFor("restored", () -> tabTitle(activity, 0).equals("Active (1)"));

        Map<String, JSONObject> server = serverItems();
        assertEquals(Set.of(RR, EE), server.keySet());
        // The assertions show the server's status for an archived item is 0 and for an active one
        // is 1.
        assertEquals("0", server.get(RR).optString("status"));
        assertEquals("1", server.get(EE).optString("status"));
        assertEquals(List.of(EE), cards(activity, R.id.recyclerviewActive));
        assertEquals(List.of(RR), cards(activity, R.id.recyclerviewArchive));
    }

    @Test
    public void longPressOnActiveCardRenamesIt() {
        signedInUser();
        history("send", RR, null);
        HistorytabsActivity activity = start(new Intent());
        waitFor("card", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(RR)));

        // Only a down event is sent and then held past the long-press timeout, so the card's long
        // press fires and not a tap.
        touch(activity, R.id.recyclerviewActive, RR, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.addTrackName);
        assertEquals("", name.getText().toString()); // the no_description placeholder is not offered
        name.setText("Boots");
        dialog.getButton(BUTTON_POSITIVE).performClick();

        waitFor("renamed card", () -> "Boots".equals(cardName(activity, R.id.recyclerviewActive, RR)));
        // The rename reached the server, not just the card on screen.
        assertEquals("Boots", serverItems().get(RR).optString("track_name"));
    }

    @Test
    public void longPressAfterSwipeEditsThePressedCardBeforeAnyReload() {
        String login = signedInUser();
        for (String code : List.of(RA, RR, LP)) {
            history("send", code, null);
            history("description", code, "Name of " + code);
        }
        HistorytabsActivity activity = start(new Intent());
        waitFor("cards", () -> cards(activity, R.id.recyclerviewActive).size() == 3);
        // Taken as shown on screen, so the test does not depend on the sorting.
        List<String> shown = cards(activity, R.id.recyclerviewActive);
        // The session ends, so the swipe's request and reload fail and the list stays as the swipe left it.
        serverCall("logout", "login=" + enc(login) + "&authKey=" + enc(prefs().getString("authKey", "")));

        // Swipes the top card to the archive while the session is dead, so the card leaves the
        // list but no reload replaces the list.
        activity.simpleItemTouchCallbackActive.onSwiped(holder(activity, R.id.recyclerviewActive, shown.get(0)), ItemTouchHelper.RIGHT);
        // The reload's failure toast marks that the swipe's requests are over.
        waitFor("failed reload", () -> "Authorization error: please sign in again".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The top card is gone, and the other two moved up one place.
        assertEquals(shown.subList(1, 3), cards(activity, R.id.recyclerviewActive));

        // The card now first on screen is shown.get(1). Its long press must offer that code's own
        // name, not the name of the code that held the first place before the swipe.
        touch(activity, R.id.recyclerviewActive, shown.get(1), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addTrackName);
        assertEquals("Name of " + shown.get(1), name.getText().toString());
    }

    @Test
    public void optionsMenuSortsByLastEventOrNot() {
        signedInUser();
        // Added in an order that neither sorting gives, however the server's clock groups them.
        for (String code : List.of(RA, EE, COURIER, RR)) history("send", code, null);
        HistorytabsActivity activity = start(new Intent());
        waitFor("history", () -> cards(activity, R.id.recyclerviewActive).size() == 4);

        // The asserted orders and preference show menu items 1, 2 and 3 as ascending, descending
        // and no sorting.
        shadowOf(activity).clickMenuItem(1);
        // Ascending by last event: RA 14 days ago, RR 2 days ago at 08:40, EE 2 days ago at 16:00,
        // then COURIER yesterday.
        waitFor("ascending", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(RA, RR, EE, COURIER)));
        assertEquals("asc", prefs().getString("historySorting", null));

        shadowOf(activity).clickMenuItem(2);
        // Descending is the exact reverse of the ascending order.
        waitFor("descending", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(COURIER, EE, RR, RA)));
        assertEquals("desc", prefs().getString("historySorting", null));

        shadowOf(activity).clickMenuItem(3);
        // Read right after the click. With no sorting, the list must keep the server's order and
        // the preference is removed.
        List<String> serverOrder = new ArrayList<>(serverItems().keySet());
        waitFor("server's order", () -> cards(activity, R.id.recyclerviewActive).equals(serverOrder));
        assertFalse(prefs().contains("historySorting"));
    }

    @Test
    public void pullOnActiveUpdatesStaleCodesAndPullOnArchiveReloads() {
        signedInUser();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building MainActivity once stores securityKeyEncrypted, and the test waits for it before
        // the history screen starts.
        waitFor("security key", () -> prefs().getString("securityKeyEncrypted", null) != null);
        // Codes of their own, so no other test sees the snapshots taken on the moved clock.
        String active = uniqueCode();
        String archived = uniqueCode();
        history("send", active, null);
        history("send", archived, null);
        history("remove", archived, null);
        // Moves the server clock forward so both codes' last update shows as at least 60 minutes
        // old.
        server.shiftClock(90);
        try {
            HistorytabsActivity activity = start(new Intent());
            // The first load caches the stale minutes, which the pull must then bring down.
            waitFor("stale history", () -> cachedDiffMinutes(active) >= 60);

            pull(activity.findViewById(R.id.swiperefreshActive));
            // Pulling on the active tab updates only the active code. The archived one stays
            // stale.
            waitFor("updated and reloaded", () -> cachedDiffMinutes(active) < 60);
            assertTrue(cachedDiffMinutes(archived) >= 60);

            // Renamed on the server directly, so a reloaded archive shows the new name and an
            // unreloaded one does not.
            history("description", archived, "Old boots");
            ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
            pull(activity.findViewById(R.id.swiperefreshArchive));
            waitFor("archive reloaded", () -> "Old boots".equals(cardName(activity, R.id.recyclerviewArchive, archived)));

            // A cached history that can't be read sends nothing, and the pull ends at once.
            prefs().edit().putString("historyJsonString", "not json").commit();
            ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(0);
            SwipeRefreshLayout pulled = activity.findViewById(R.id.swiperefreshActive);
            // The cache now holds text that is not JSON, so the pull can build no request.
            pull(pulled);
            waitFor("spinner stopped", () -> !pulled.isRefreshing());
            // The trigger flag is back to false once the pull ends, even though nothing was sent.
            assertFalse(activity.historyMultiTrackingTrigger);
        } finally {
            // Runs even when an assertion fails, so later tests see the server's normal clock.
            server.shiftClock(-90);
        }
    }

    @Test
    public void tapOnCardOpensItsTracking() {
        signedInUser();
        history("send", LP, null);
        history("description", LP, "Phone case");
        HistorytabsActivity activity = start(new Intent());
        waitFor("card", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(LP)));

        touch(activity, R.id.recyclerviewActive, LP, MotionEvent.ACTION_DOWN);
        // A down and an up at the same spot with no wait between them make a tap, not a long
        // press.
        touch(activity, R.id.recyclerviewActive, LP, MotionEvent.ACTION_UP);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LP, next.getStringExtra("trackCode"));
        assertEquals("Phone case", next.getStringExtra("trackName"));
        // The extras carry code, name and the tab the card came from.
        assertEquals("active", next.getStringExtra("fromTab"));
    }

    @Test
    public void clipboardCodeIsOfferedOnceAndYesAddsIt() {
        signedInUser();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", RR));
        HistorytabsActivity activity = start(new Intent());
        // Gives the screen 750 ms of looper time to read the clipboard and show its snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));

        TextView offer = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Add " + RR + "?", offer.getText().toString());
        // The snackbar action is the yes that adds the offered code.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("added card", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(RR)));

        // A new account with an empty list and the same clipboard. The code was already offered
        // once, so no snackbar shows.
        signedInUser(); // an empty history, the same clipboard
        HistorytabsActivity again = start(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertNull(again.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void intentExtrasAskToAddCodeOrOpenNotifiedTracking() {
        signedInUser();
        // A trackCode extra opens, during start-up, a dialog titled with the code.
        HistorytabsActivity activity = start(new Intent().putExtra("trackCode", RR));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RR, shadowOf(ask).getTitle().toString());
        ask.getButton(BUTTON_POSITIVE).performClick();
        waitFor("added card", () -> cards(activity, R.id.recyclerviewActive).equals(List.of(RR)));
        assertEquals(Set.of(RR), serverItems().keySet());

        // Notification extras skip the dialog and open TrackingActivity for the notified code at
        // once.
        HistorytabsActivity notified = start(new Intent()
                .putExtra("fromActivity", "notification").putExtra("notification_trackCode", LP));
        Intent next = shadowOf(notified).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LP, next.getStringExtra("trackCode"));
        assertEquals("active", next.getStringExtra("fromTab"));
    }

    @Test
    public void showcaseOverFabShowsOnce() {
        signedInUser();
        HistorytabsActivity first = start(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View overlay = showcase(first);
        assertNotNull(overlay);
        // The showcase's first child holds the sc_tap_and_add text, which shows it points users to
        // the add button.
        assertEquals(first.getString(R.string.sc_tap_and_add), ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString());

        // A second start with the same preferences finds the showcase already seen.
        HistorytabsActivity second = start(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(showcase(second));
    }

    @Test
    public void withoutLiveSessionSignInOpensOrServerMessageShows() {
        // With no login in the preferences, the screen starts SignActivity and finishes itself.
        HistorytabsActivity anonymous = start(new Intent());
        assertEquals(SignActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());
        assertTrue(anonymous.isFinishing());

        // A login and key the server never issued: the screen stays open, and the server's refusal
        // shows as a toast.
        prefs().edit().putString("login", "ghost@mail.example").putString("authKey", "0123456789abcdef").commit();
        start(new Intent());
        waitFor("error toast", () -> "Authorization error: please sign in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    private static HistorytabsActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(HistorytabsActivity.class, intent).setup().get();
    }

    private static String tabTitle(HistorytabsActivity activity, int tab) {
        TabHost tabs = activity.findViewById(R.id.tabHost);
        // The title TextView exists inside the TabWidget's child only because the real TabHost
        // runs under the shadows above.
        return ((TextView) tabs.getTabWidget().getChildAt(tab).findViewById(android.R.id.title)).getText().toString();
    }

    /** The codes of the list's cards, top to bottom, after a layout pass. */
    private static List<String> cards(HistorytabsActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // RecyclerView creates its child views only in a layout pass, which Robolectric does not
        // run by itself. The list is therefore measured and laid out at a fixed 1080x1920 first,
        // and only cards that fit that height are returned.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            codes.add(((TextView) list.getChildAt(i).findViewById(R.id.tc)).getText().toString());
        }
        return codes;
    }

    private static View card(HistorytabsActivity activity, int listId, String code) {
        int i = cards(activity, listId).indexOf(code);
        // The index among the laid-out children equals the card's place in cards(), so a card
        // outside the laid-out height gives null.
        return i < 0 ? null : ((RecyclerView) activity.findViewById(listId)).getChildAt(i);
    }

    private static String cardName(HistorytabsActivity activity, int listId, String code) {
        View card = card(activity, listId, code);
        return card == null ? null : ((TextView) card.findViewById(R.id.tn)).getText().toString();
    }

    private static RecyclerView.ViewHolder holder(HistorytabsActivity activity, int listId, String code) {
        return ((RecyclerView) activity.findViewById(listId)).getChildViewHolder(card(activity, listId, code));
    }

    /** A finger going down or up on the card of the code. */
    private static void touch(HistorytabsActivity activity, int listId, String code, int action) {
        View card = card(activity, listId, code);
        long now = SystemClock.uptimeMillis();
        // The touch lands 50 px right and 20 px down from the card's top-left corner, in the
        // list's coordinates, because the event is sent to the list.
        MotionEvent event = MotionEvent.obtain(now, now, action, card.getLeft() + 50, card.getTop() + 20, 0);
        activity.findViewById(listId).dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger pulling the list down far enough to refresh, once it is not refreshing. The layout
     * starts its spinner then and asks for the refresh when the spinner's animation ends, which
     * Robolectric never reports to the view: the layout's end-of-animation listener is called here.
     */
    private static void pull(SwipeRefreshLayout layout) {
        waitFor("idle list", () -> !layout.isRefreshing());
        layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1920);
        long down = SystemClock.uptimeMillis();
        // A down at y 100, a small move to 150, a drag to 1100 and a release there. The long drag
        // passes the layout's trigger distance.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 1100},
                {MotionEvent.ACTION_UP, 1100}};
        for (int i = 0; i < moves.length; i++) {
            // All events sit at x 500, 20 ms apart, sharing one down time, so the layout reads
            // them as one gesture.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, moves[i][0], 500, moves[i][1], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue("pulled far enough", layout.isRefreshing());
        // Lets the spinner's animation run before its end is reported by hand below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        try {
            Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            spinnerEnd.setAccessible(true);
            ((Animation.AnimationListener) spinnerEnd.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog openAddDialog(HistorytabsActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Returns the FancyShowCaseView among the content frame's children, or null when none was
    // added.
    private static View showcase(HistorytabsActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FancyShowCaseView) return content.getChildAt(i);
        }
        return null;
    }

    private static String uniqueCode() {
        // ZX, nine digits and CN. Nine digits come from nanoTime modulo one billion, zero-padded:
        // nanoTime 12345678901234 gives ZX678901234CN, and a remainder of 42 gives ZX000000042CN.
        return String.format("ZX%09dCN", System.nanoTime() % 1_000_000_000L);
    }

    /** trackUpdateDiffMinutes of the code in the history the app last loaded and kept. */
    private static int cachedDiffMinutes(String code) {
        try {
            // A missing cache is read as an empty list, so the answer is then -1, the same as for
            // a code not in the list.
            JSONArray items = new JSONObject(prefs().getString("historyJsonString", "{\"infoData\":[]}")).getJSONArray("infoData");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("trackCode").equals(code)) {
                    return items.getJSONObject(i).getInt("trackUpdateDiffMinutes");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The signed-in user's list on the server, in the server's order. */
    private static Map<String, JSONObject> serverItems() {
        try {
            // history() already asserts an ok status. The LinkedHashMap keeps the server's order
            // for the sorting test.
            JSONArray items = history("get", null, null).getJSONArray("infoData");
            Map<String, JSONObject> byCode = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                byCode.put(items.getJSONObject(i).getString("trackCode"), items.getJSONObject(i));
            }
            return byCode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
