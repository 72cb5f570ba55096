package app.ui.zoom;

import android.content.res.Resources;
import android.util.TypedValue;

/** Converts density-independent sizes to pixels on this screen. */
final class Dimensions {
    static float toPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
