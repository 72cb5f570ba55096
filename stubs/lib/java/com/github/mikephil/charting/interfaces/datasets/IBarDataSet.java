// Stand-in for MPAndroidChart (not served): IBarDataSet, used by the app only as a type argument.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
