// Stand-in for MPAndroidChart (not served): PieData, with only the members the app calls.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) { dataSets.add(dataSet); }

    public PieDataSet getDataSet() { return dataSets.get(0); }
}
