// Stand-in for MPAndroidChart (not served): CombinedChart, with only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

/** Only bars are drawn; the app combines nothing else. */
public class CombinedChart extends BarLineChartBase<CombinedData> {
    public enum DrawOrder { BAR }

    private boolean drawBarShadow, highlightFullBar;
    private DrawOrder[] drawOrder = { DrawOrder.BAR };

    public CombinedChart(Context context) { super(context); }

    public CombinedChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }
    public void setHighlightFullBarEnabled(boolean enabled) { highlightFullBar = enabled; }
    public void setDrawOrder(DrawOrder[] order) { drawOrder = order; }
}
