// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the chart reads from a line data set to draw it, and the set's label. */
public interface ILineDataSet {

    String getLabel();

    boolean isVisible();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    /** Line width in dp. */
    float getLineWidth();
}
