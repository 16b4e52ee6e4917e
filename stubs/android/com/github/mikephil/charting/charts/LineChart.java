// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by Maven Central.
// Written from the calls in UsdRateActivity only. It keeps the data it is given and draws each
// visible data set as a plain polyline scaled into the view, with simple axis labels, a one-row
// legend and the marker at the highlighted point. There is no animation, zoom or drag engine.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line chart view; usable from an XML layout. */
public class LineChart extends View {

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private MarkerView marker;
    private Highlight[] highlighted;

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;

    /** Widest x range shown at once; a wider data range shows a window of this width. */
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    /** Left edge of the shown x window; NaN means the start of the data. */
    private float viewXStart = Float.NaN;

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // Filled in by computeViewport(): the plot area in pixels and the value ranges it shows.
    private final RectF content = new RectF();
    private float winXMin;
    private float winXMax;
    private float yMin;
    private float yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xFFCCCCCC);
        gridPaint.setStrokeWidth(dp(1f));
    }

    // ---- data ----

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Called after the data changed; the stand-in recomputes everything on the next draw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    // ---- viewport ----

    /** Resets the shown x window to the start of the data. */
    public void fitScreen() {
        viewXStart = Float.NaN;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Moves the shown x window's left edge to xValue (kept inside the data's range). */
    public void moveViewToX(float xValue) {
        viewXStart = xValue;
        invalidate();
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

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    // ---- touch ----

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    // ---- highlight ----

    /**
     * Highlights the given values (the first one gets the marker), or clears the highlight when
     * highs is null or empty. The marker's refreshContent is called with the highlighted entry.
     */
    public void highlightValues(Highlight[] highs) {
        if (highs == null || highs.length == 0) {
            highlighted = null;
        } else {
            highlighted = highs;
            Entry entry = entryFor(highs[0]);
            if (marker != null && entry != null) {
                marker.refreshContent(entry, highs[0]);
            }
        }
        invalidate();
    }

    /** The current highlight, or null when nothing is highlighted. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** A touch highlights the nearest shown entry; lifting the finger keeps the highlight. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            Highlight nearest = nearestHighlight(event.getX(), event.getY());
            if (nearest != null) {
                highlightValues(new Highlight[] {nearest});
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private Highlight nearestHighlight(float touchX, float touchY) {
        if (!computeViewport()) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<ILineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            if (!set.isVisible()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e.getX() < winXMin || e.getX() > winXMax) {
                    continue;
                }
                float dx = toPixelX(e.getX()) - touchX;
                float dy = toPixelY(e.getY()) - touchY;
                float distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }

    /** The entry of the highlight's data set whose x is closest to the highlight's x. */
    private Entry entryFor(Highlight h) {
        if (data == null) {
            return null;
        }
        ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }
        Entry best = null;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (best == null || Math.abs(e.getX() - h.getX()) < Math.abs(best.getX() - h.getX())) {
                best = e;
            }
        }
        return best;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        boolean hasPoints = computeViewport();
        if (hasPoints) {
            drawYAxes(canvas);
            drawXAxis(canvas);
            drawLines(canvas);
        }
        drawLegend(canvas);
        if (hasPoints) {
            drawMarker(canvas);
        }
    }

    /**
     * Works out the shown x window, the y range of the points in it and the plot rectangle.
     * Returns false when no visible data set has a point.
     */
    private boolean computeViewport() {
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                float x = set.getEntryForIndex(j).getX();
                dataXMin = Math.min(dataXMin, x);
                dataXMax = Math.max(dataXMax, x);
            }
        }
        if (dataXMin > dataXMax) {
            return false;
        }

        float range = dataXMax - dataXMin;
        if (range > visibleXRangeMaximum && visibleXRangeMaximum > 0) {
            float start = Float.isNaN(viewXStart) ? dataXMin : viewXStart;
            start = Math.max(dataXMin, Math.min(start, dataXMax - visibleXRangeMaximum));
            winXMin = start;
            winXMax = start + visibleXRangeMaximum;
        } else {
            winXMin = dataXMin;
            winXMax = dataXMax;
        }
        if (winXMax - winXMin <= 0f) {
            winXMin -= 0.5f;
            winXMax += 0.5f;
        }

        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e.getX() >= winXMin && e.getX() <= winXMax) {
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (yMin > yMax) {
            yMin = 0f;
            yMax = 1f;
        }
        if (yMax - yMin <= 0f) {
            yMin -= 1f;
            yMax += 1f;
        }
        float margin = (yMax - yMin) * 0.05f;
        yMin -= margin;
        yMax += margin;

        float pad = dp(4f);
        float left = pad;
        float right = getWidth() - pad;
        float top = pad;
        float bottom = getHeight() - pad;
        if (axisLeft.isEnabled()) {
            left += yLabelWidth(axisLeft) + pad;
        }
        if (axisRight.isEnabled()) {
            right -= yLabelWidth(axisRight) + pad;
        } else if (xAxis.isEnabled()) {
            // Room for the right half of the last x label, which is centred on the right edge.
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            right -= textPaint.measureText(xAxis.getValueFormatter().getFormattedValue(winXMax)) / 2f;
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            top += dp(legend.getTextSize()) + 2 * pad;
        }
        if (xAxis.isEnabled()) {
            bottom -= dp(xAxis.getTextSize()) + pad;
        }
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        return true;
    }

    private float yLabelWidth(YAxis axis) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        float a = textPaint.measureText(axis.getValueFormatter().getFormattedValue(yMin));
        float b = textPaint.measureText(axis.getValueFormatter().getFormattedValue(yMax));
        return Math.max(a, b);
    }

    private float toPixelX(float x) {
        return content.left + (x - winXMin) / (winXMax - winXMin) * content.width();
    }

    private float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** A round step (1, 2 or 5 times a power of ten) giving about count steps over range. */
    private static float niceStep(float range, int count) {
        double raw = range / Math.max(1, count);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step;
        if (residual > 5) {
            step = 10 * magnitude;
        } else if (residual > 2) {
            step = 5 * magnitude;
        } else if (residual > 1) {
            step = 2 * magnitude;
        } else {
            step = magnitude;
        }
        return (float) step;
    }

    private static float withGranularity(AxisBase axis, float step) {
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            return axis.getGranularity();
        }
        return step;
    }

    private void drawYAxes(Canvas canvas) {
        float step = withGranularity(axisLeft, niceStep(yMax - yMin, 5));
        float first = (float) (Math.ceil(yMin / step) * step);
        for (int i = 0; i < 100; i++) {
            float value = first + i * step;
            if (value > yMax) {
                break;
            }
            float y = toPixelY(value);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
            if (axisLeft.isEnabled()) {
                drawText(canvas, axisLeft, axisLeft.getValueFormatter().getFormattedValue(value),
                        content.left - dp(4f), y, Paint.Align.RIGHT);
            }
            if (axisRight.isEnabled()) {
                drawText(canvas, axisRight, axisRight.getValueFormatter().getFormattedValue(value),
                        content.right + dp(4f), y, Paint.Align.LEFT);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, gridPaint);
        float range = winXMax - winXMin;
        float step = xAxis.isGranularityEnabled() ? xAxis.getGranularity() : niceStep(range, 6);
        if (step <= 0f) {
            step = niceStep(range, 6);
        }
        // Leave room for the widest label so labels do not overlap.
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        float labelWidth = Math.max(
                textPaint.measureText(xAxis.getValueFormatter().getFormattedValue(winXMin)),
                textPaint.measureText(xAxis.getValueFormatter().getFormattedValue(winXMax)));
        int maxLabels = Math.max(1, (int) (content.width() / (labelWidth + dp(8f))));
        int count = (int) (range / step) + 1;
        if (count > maxLabels) {
            step *= (float) Math.ceil(count / (double) maxLabels);
        }
        float first = (float) (Math.ceil(winXMin / step) * step);
        float baseline = content.bottom + dp(4f) + dp(xAxis.getTextSize());
        for (int i = 0; i < 1000; i++) {
            float value = first + i * step;
            if (value > winXMax + step * 0.001f) {
                break;
            }
            float x = toPixelX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), x, baseline,
                    textPaint);
        }
    }

    /** Draws text vertically centred on y. */
    private void drawText(Canvas canvas, AxisBase axis, String text, float x, float y,
            Paint.Align align) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        canvas.drawText(text, x, y + textPaint.getTextSize() / 3f, textPaint);
    }

    private void drawLines(Canvas canvas) {
        int saveId = canvas.save();
        canvas.clipRect(content);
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
        canvas.restoreToCount(saveId);
    }

    /** One row at the top left: a short line in the set's colour, then its label. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        float textSize = dp(legend.getTextSize());
        textPaint.setTextSize(textSize);
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float x = dp(4f) + dp(legend.getXOffset());
        float top = legend.isDrawInsideEnabled() ? content.top + dp(4f) : dp(4f);
        float baseline = top + textSize;
        float formY = baseline - textSize / 3f;
        float formSize = dp(8f);
        for (ILineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(3f));
            canvas.drawLine(x, formY, x + formSize, formY, linePaint);
            x += formSize + dp(3f);
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(legend.getXEntrySpace());
        }
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || highlighted == null) {
            return;
        }
        for (Highlight h : highlighted) {
            ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = entryFor(h);
            if (set == null || !set.isVisible() || e == null
                    || e.getX() < winXMin || e.getX() > winXMax) {
                continue;
            }
            marker.draw(canvas, toPixelX(e.getX()), toPixelY(e.getY()));
        }
    }

    private float dp(float value) {
        return value * density;
    }
}
