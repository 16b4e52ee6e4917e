// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only; see LineChart for what it draws.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What every chart part (axis, legend, description) has: on/off, text colour and size, offset.
 * The stand-in draws only the x axis's labels, so it keeps only the text colour and size.
 */
public abstract class ComponentBase {

    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Text size in dp. */
    public float getTextSize() {
        return textSize;
    }

    /** @param size text size in dp */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    /** @param xOffset horizontal offset in dp */
    public void setXOffset(float xOffset) {
    }
}
