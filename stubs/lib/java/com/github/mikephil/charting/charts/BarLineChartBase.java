// Stand-in for MPAndroidChart (not served): BarLineChartBase, axes plus bars drawn as solid rects.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    /**
     * Like the axes and animationMillis, these flags are only stored; this stub does no zooming,
     * touch handling or grid drawing, unlike the library.
     */
    private boolean drawGridBackground, doubleTapToZoom = true, scaleEnabled = true, pinchZoom;
    private int animationMillis;

    public BarLineChartBase(Context context) { super(context); }

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoom = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    /** No animation is played; the chart is simply redrawn. */
    public void animateY(int durationMillis) {
        animationMillis = durationMillis;
        invalidate();
    }

    /** Bars from 0 to their y, side by side by x; stacked bars as one bar per stack part. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float maxX = 0, maxY = 0;
        for (Object s : data.getDataSets())
            for (Object o : ((DataSet<?>) s).getValues()) {
                BarEntry e = (BarEntry) o;
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        // Bars scale from zero to the largest y only; axis limits, grid lines, labels and value
        // texts, which the library draws, are left out.
        if (maxY <= 0) return;
        float slot = getWidth() / (maxX + 1), h = getHeight();
        for (Object s : data.getDataSets()) {
            DataSet<?> set = (DataSet<?>) s;
            for (Object o : set.getValues()) {
                BarEntry e = (BarEntry) o;
                float left = e.getX() * slot + slot * 0.075f, right = left + slot * 0.85f, base = h;
                float[] parts = e.getYVals() == null ? new float[]{e.getY()} : e.getYVals();
                for (int i = 0; i < parts.length; i++) {
                    float top = base - h * parts[i] / maxY;
                    paint.setColor(set.getColor(e.getYVals() == null ? set.getValues().indexOf(o) : i));
                    canvas.drawRect(left, top, right, base, paint);
                    base = top;
                }
            }
        }
    }
}
