// Stand-in for MPAndroidChart (not served): Chart, a plain View that keeps its data for read-back.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/** Holds data, description and legend. Subclasses draw the data as plain shapes, nothing more. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true, highlightPerTap = true, dragDeceleration = true;
    private float extraBottomOffset;

    public Chart(Context context) { super(context); }

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Replaces the data; it is drawn on the next invalidate(). */
    public void setData(T data) { this.data = data; }

    /** The data last set, or null. */
    public T getData() { return data; }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public void setDragDecelerationEnabled(boolean enabled) { dragDeceleration = enabled; }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }
}
