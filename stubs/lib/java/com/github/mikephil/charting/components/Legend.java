// Stand-in for MPAndroidChart (not served): Legend, with only the members the app calls.
package com.github.mikephil.charting.components;

/** Legend settings; the stand-in charts draw no legend. */
public class Legend extends ComponentBase {
    /**
     * The library also has TOP in the vertical enum and LEFT in the horizontal one; this stub
     * offers only these values.
     */
    public enum LegendVerticalAlignment { CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment vertical;
    private LegendHorizontalAlignment horizontal;
    private LegendOrientation orientation;
    private boolean drawInside, wordWrap;
    private float xEntrySpace = 6f, yEntrySpace;

    public void setVerticalAlignment(LegendVerticalAlignment a) { vertical = a; }
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontal = a; }
    public void setOrientation(LegendOrientation o) { orientation = o; }
    public void setDrawInside(boolean inside) { drawInside = inside; }
    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }
    public void setXEntrySpace(float space) { xEntrySpace = space; }
    public void setYEntrySpace(float space) { yEntrySpace = space; }
}
