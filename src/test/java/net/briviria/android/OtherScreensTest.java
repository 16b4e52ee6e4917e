/*
 * Runs the scanner, USD rate, privacy and barcode screens under Robolectric. The scanner test
 * installs a shadow that lets AudioTrack accept short writes, so the beep plays and the decoded
 * code is sent back to the screen named in fromActivity. The rate test reads the rates from the
 * stub server, checks them against the chart, toggles the chart's two lines and reloads. The
 * barcode test checks the toast shown for a code the encoder rejects.
 */
package net.briviria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class OtherScreensTest extends AppTestBase {

    @Before
    public void chartLinesAsAtStart() {
        // Static in the screen, so they would carry over from an earlier test.
        UsdRateActivity.isAliVisible = false;
        // Starts with the MMVB line shown and AliExpress hidden, as a fresh screen starts.
        UsdRateActivity.isMMVBVisible = true;
    }

    @Test
    @Config(shadows = OtherScreensTest.ShadowAudioTrackWithShortWrites.class)
    public void scannedCodeGoesBackToTheScreenThatOpenedTheScanner() {
        // The QR content is a URL, and the opener gets back only the code taken from it.
        Intent toMain = scan("mainActivity", "https://parcels.example/?code=RA123456785CN");
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("RA123456785CN", toMain.getStringExtra("scannedTrackCode"));

        // A plain code sent from history goes back to history.
        Intent toHistory = scan("historytabsActivity", "RR987654321CN");
        assertEquals(HistorytabsActivity.class.getName(), toHistory.getComponent().getClassName());
        assertEquals("RR987654321CN", toHistory.getStringExtra("scannedTrackCode"));
    }

    @Test
    public void usdRateChartTogglesLinesAndReloadsOnPull() throws Exception {
        // Reads the rates straight from the server so that the title and chart can be compared
        // with them.
        JSONObject rates = serverCall("usd_price?apiKey=" + myFunctions.getApikey(), "").getJSONObject("data");
        String mmvb = rates.getJSONObject("last").getString("mmvb");
        UsdRateActivity activity = Robolectric.buildActivity(UsdRateActivity.class).setup().get();
        LineChart chart = activity.findViewById(R.id.line_chart);
        waitFor("rates", () -> chart.getData() != null);

        assertEquals("USD rate " + mmvb + " ₽", activity.<Toolbar>findViewById(R.id.toolbar).getTitle().toString());
        assertEquals(1, chart.getData().getDataSetCount());
        assertTrue(chart.getData().getDataSetByIndex(0).getLabel().startsWith("ММВБ " + mmvb + " ₽"));
        assertEquals(rates.getJSONArray("month").length(), chart.getData().getDataSetByIndex(0).getEntryCount());

        // Showing AliExpress adds a second data set; hiding MMVB then leaves AliExpress as the
        // only one.
        activity.findViewById(R.id.btnToggleAli).performClick();
        assertEquals(2, chart.getData().getDataSetCount());
        activity.findViewById(R.id.btnToggleMMVB).performClick();
        assertEquals(1, chart.getData().getDataSetCount());
        assertTrue(chart.getData().getDataSetByIndex(0).getLabel().startsWith("AliExpress "));

        LineData before = chart.getData();
        refreshListener(activity.findViewById(R.id.swiperefresh)).onRefresh();
        // The reload replaces the LineData object, so comparing identity tells the old data from
        // the new.
        waitFor("reloaded rates", () -> chart.getData() != before);
        // The reload keeps the hidden MMVB line in the data, and shows AliExpress.
        assertEquals(2, chart.getData().getDataSetCount());
        assertFalse(chart.getData().getDataSetByIndex(0).isVisible());
        assertTrue(chart.getData().getDataSetByIndex(1).isVisible());
    }

    @Test
    public void privacyPageShowsPrivacyHtml() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webViewPrivacy);

        // The page is loaded from the HTML resource through loadDataWithBaseURL, so the shadow's
        // record of that call is what gets checked.
        assertEquals(activity.getString(R.string.privacy_html), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void barcodeOfCodeZxingCannotEncodeGivesToast() {
        // The code is in Cyrillic, which the encoder cannot encode, so no image is set and the
        // toast carries the error after its prefix.
        Intent intent = new Intent(context(), BarCodeActivity.class).putExtra("generateCode", "ПОСЫЛКА");
        BarCodeActivity activity = Robolectric.buildActivity(BarCodeActivity.class, intent).setup().get();

        assertNull(activity.<ImageView>findViewById(R.id.barCodeImage).getDrawable());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.generate_bar_code) + ": "));
    }

    // ---- helpers ----

    /** Opens the scanner from the given screen, plays a decoded frame and returns the screen started. */
    private static Intent scan(String fromActivity, String decoded) {
        Intent intent = new Intent(context(), ScannerActivity.class).putExtra("fromActivity", fromActivity);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // The scanner view is the first child of the content frame.
        ZBarScannerView scanner = (ZBarScannerView) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);

        // Hands the text to the scanner as a decoded QR code; the screen then finishes and starts
        // the opener's screen.
        assertTrue(scanner.deliverDecoded(decoded, BarcodeFormat.QRCODE));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The listener a pull on the SwipeRefreshLayout calls (the layout offers no getter). */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(layout);
    }

    /**
     * Robolectric's AudioTrack takes byte writes but not short writes (native_write_short answers
     * 0), so a MODE_STATIC track filled with shorts never becomes initialized and play() throws,
     * which a device does not. The scanner's beep is filled with shorts.
     */
    @Implements(AudioTrack.class)
    public static class ShadowAudioTrackWithShortWrites extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            // Returning the full size reports every short as written, so the static track fills
            // and play() can start.
            return sizeInShorts;
        }
    }
}
