// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.highlight;

/** A highlighted value: the x and y of an entry and the index of its data set in the LineData. */
public class Highlight {

    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    @Override
    public String toString() {
        return "Highlight(x=" + x + ", y=" + y + ", dataSetIndex=" + dataSetIndex + ")";
    }
}
