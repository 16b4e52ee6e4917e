package net.briviria.android;

import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void everyScreenStarts() {
        Class<?>[] screens = {MainActivity.class, SettingActivity.class, SignActivity.class, SocialAuthActivity.class,
                ScannerActivity.class, BarCodeActivity.class, UsdRateActivity.class, PrivacyActivity.class,
                TrackingActivity.class, HistorytabsActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = Robolectric.buildActivity((Class<AppCompatActivity>) screen).setup().get();
            assertNotNull(screen.getSimpleName(), activity);
        }
    }
}
