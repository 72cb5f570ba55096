// Stand-in for MPAndroidChart (not served): BarData, with only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<IBarDataSet> dataSets) { this.dataSets.addAll(dataSets); }

    /** Bar width in x units (the library's default, 0.85). */
    public float getBarWidth() { return 0.85f; }
}
