// Stand-in for MPAndroidChart (not served): BarEntry, with only the members the app calls.
package com.github.mikephil.charting.data;

/** One bar at x. A stacked bar keeps its parts; its y is their sum. */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) { super(x, y); yVals = null; }

    public BarEntry(float x, float[] vals) { super(x, sum(vals)); yVals = vals; }

    /** The stack parts, or null for a plain bar. */
    public float[] getYVals() { return yVals; }

    private static float sum(float[] vals) {
        float s = 0;
        for (float v : vals) s += v;
        return s;
    }
}
