// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.components;

/** A vertical axis; the chart has one on the left and one on the right, and draws neither. */
public class YAxis extends AxisBase {
}
