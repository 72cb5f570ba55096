// Stand-in for MPAndroidChart (not served): XAxis, with only the members the app calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;

    public void setPosition(XAxisPosition pos) { position = pos; }
}
