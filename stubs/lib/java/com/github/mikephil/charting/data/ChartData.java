// Stand-in for MPAndroidChart (not served): ChartData, the data sets a chart shows.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets = new ArrayList<>();
    private Typeface valueTypeface;

    public List<T> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }
    public T getDataSetByIndex(int index) { return dataSets.get(index); }

    /** Applies to every data set held now. */
    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) ((DataSet<?>) set).setDrawValues(enabled);
    }

    public void setValueTypeface(Typeface tf) { valueTypeface = tf; }

    /** The largest x over all entries; -Float.MAX_VALUE when there are none. */
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets)
            for (Entry e : ((DataSet<?>) set).getValues()) max = Math.max(max, e.getX());
        return max;
    }
}
