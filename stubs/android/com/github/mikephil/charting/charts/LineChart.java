// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only. It keeps the data it is given and draws each
// visible data set as a plain polyline scaled into the view, with the x axis's labels (through its
// ValueFormatter) below it. The other settings the app makes (y axes, legend, description, marker,
// viewport, touch, highlight) are accepted and not acted on.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** A line chart view; usable from an XML layout. */
public class LineChart extends View {

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // Filled in by computeBounds(): the plot area in pixels and the value ranges it shows.
    private final RectF content = new RectF();
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    // ---- data ----

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Called after the data changed; the stand-in reads the data afresh on the next draw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    // ---- viewport: the stand-in always shows the whole x range of the visible data ----

    public void fitScreen() {
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
    }

    public void moveViewToX(float xValue) {
    }

    // ---- components ----

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /** The stand-in never highlights a value, so the marker is never shown. */
    public void setMarker(MarkerView marker) {
    }

    // ---- touch and highlight: the stand-in does not handle touches or highlight values ----

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void highlightValues(Highlight[] highs) {
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || !computeBounds()) {
            return;
        }
        drawLines(canvas);
        drawXLabels(canvas);
    }

    /**
     * Works out the x and y ranges of the visible data sets' entries and the plot rectangle, which
     * leaves a row below it for the x labels. Returns false when no visible data set has a point.
     */
    private boolean computeBounds() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return false;
        }
        if (xMax - xMin <= 0f) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        if (yMax - yMin <= 0f) {
            yMin -= 1f;
            yMax += 1f;
        }

        // Room on each side for half of a label, which is centred on its x.
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        String lastLabel = xAxis.getValueFormatter().getFormattedValue(xMax);
        float labelHalf = textPaint.measureText(lastLabel) / 2f;
        float pad = dp(4f);
        float left = pad + labelHalf;
        float right = getWidth() - pad - labelHalf;
        float top = pad;
        float bottom = getHeight() - pad - dp(xAxis.getTextSize()) - pad;
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        return true;
    }

    private float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** Each visible data set as straight segments between its entries, in its colour and width. */
    private void drawLines(Canvas canvas) {
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            path.reset();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = toPixelX(e.getX());
                float y = toPixelY(e.getY());
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * One label below the plot at each whole x value, as the x axis's ValueFormatter gives it. A
     * label that would overlap the one drawn before it is skipped.
     */
    private void drawXLabels(Canvas canvas) {
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = content.bottom + dp(4f) + dp(xAxis.getTextSize());
        float lastRight = -Float.MAX_VALUE;
        for (long value = (long) Math.ceil(xMin); value <= xMax; value++) {
            String label = xAxis.getValueFormatter().getFormattedValue(value);
            float x = toPixelX(value);
            float half = textPaint.measureText(label) / 2f;
            if (x - half < lastRight + dp(8f)) {
                continue;
            }
            canvas.drawText(label, x, baseline, textPaint);
            lastRight = x + half;
        }
    }

    private float dp(float value) {
        return value * density;
    }
}
