// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/** Turns an axis value into its label. The app subclasses it and overrides getFormattedValue. */
public class ValueFormatter {

    /** Default label: the value with one decimal. */
    public String getFormattedValue(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
