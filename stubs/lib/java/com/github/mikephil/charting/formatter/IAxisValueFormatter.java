// Stand-in for MPAndroidChart (not served): IAxisValueFormatter (3.0.x), as the app implements it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    /** The label shown for an axis value. */
    String getFormattedValue(float value, AxisBase axis);
}
