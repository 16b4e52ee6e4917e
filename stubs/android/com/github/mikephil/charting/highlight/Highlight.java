// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value. The app only names the type (in MarkerView.refreshContent and when it
 * clears the highlight); the stand-in never creates one.
 */
public class Highlight {
}
