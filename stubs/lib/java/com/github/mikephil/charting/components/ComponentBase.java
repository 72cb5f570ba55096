// Stand-in for MPAndroidChart (not served): ComponentBase, with only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** Settings shared by axes, legend and description. They are kept, not drawn. */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;
    protected Typeface typeface;
    protected float yOffset;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextSize(float size) { textSize = size; }
    public void setTextColor(int color) { textColor = color; }
    public void setTypeface(Typeface tf) { typeface = tf; }
    public void setYOffset(float offset) { yOffset = offset; }
}
