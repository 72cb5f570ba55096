// Stand-in for MPAndroidChart (not served): AxisBase, with only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Axis settings. Limits and the label formatter can be read back. */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;
    protected int axisLineColor;
    protected float axisLineWidth = 1f, axisMaximum = Float.NaN, axisMinimum = Float.NaN;
    protected int labelCount = 6;
    protected IAxisValueFormatter formatter;

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public void setAxisLineWidth(float width) { axisLineWidth = width; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public void setValueFormatter(IAxisValueFormatter f) { formatter = f; }

    /** NaN until set. */
    public float getAxisMaximum() { return axisMaximum; }
    /** NaN until set. */
    public float getAxisMinimum() { return axisMinimum; }
    public IAxisValueFormatter getValueFormatter() { return formatter; }
}
