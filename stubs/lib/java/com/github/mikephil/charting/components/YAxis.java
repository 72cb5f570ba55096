// Stand-in for MPAndroidChart (not served): YAxis, with only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f, spaceBottom = 10f;

    /** Space below the lowest value, in percent of the range. */
    public void setSpaceBottom(float percent) { spaceBottom = percent; }
    /** Space above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) { spaceTop = percent; }
}
