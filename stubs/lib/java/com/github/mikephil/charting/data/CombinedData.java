// Stand-in for MPAndroidChart (not served): CombinedData, with only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Only the bar part is used by the app. Its data sets are this data's data sets. */
public class CombinedData extends ChartData<IBarDataSet> {
    private BarData barData;

    public void setData(BarData data) {
        barData = data;
        dataSets.clear();
        dataSets.addAll(data.getDataSets());
    }

    public BarData getBarData() { return barData; }
}
