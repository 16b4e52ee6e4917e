// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.components;

/** The chart's description text. The app only switches it off; the stand-in draws none. */
public class Description extends ComponentBase {
}
