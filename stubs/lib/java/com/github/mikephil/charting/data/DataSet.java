// Stand-in for MPAndroidChart (not served): DataSet, the entries, label and colours of one series.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getValues() { return values; }
    public int getEntryCount() { return values.size(); }
    public T getEntryForIndex(int index) { return values.get(index); }
    public String getLabel() { return label; }

    /**
     * This stub copies the list, so later changes to the caller's list are not seen, whereas the
     * library keeps the list passed in.
     */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int c : colors) this.colors.add(c);
    }

    public List<Integer> getColors() { return colors; }

    /** Colours pair with entries by index and repeat when there are fewer colours. */
    public int getColor(int index) { return colors.get(index % colors.size()); }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueTextSize(float size) { valueTextSize = size; }
}
