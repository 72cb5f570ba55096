/*
 * An EditText whose font comes from the typefaceId layout attribute. Each constructor calls
 * applyAttributes, which reads the attribute and loads a Roboto font file from the app's assets.
 * Value 1 selects bold, while 0, any other value or a missing attribute selects regular.
 */
package com.zennolix.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.zennolix.cmmpsDujana.R;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private Typeface loadTypeface(Context context, int typefaceId) {
        switch(typefaceId) {
            case 0: return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
            case 1: return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
            default: return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        }
    }

    public void applyAttributes(Context context, AttributeSet attrs) {
        // The code-only constructor passes null, so such views keep the platform default font. The
        // layout editor preview also skips reading assets.
        if (attrs == null || isInEditMode()) {
            return;
        }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyEditText);
        try {
            int typefaceId = array.getInt(R.styleable.MyEditText_typefaceId, 0);
            Typeface typeface = loadTypeface(context, typefaceId);
            setTypeface(typeface);
        } finally {
            // Recycling in finally returns the styled-attribute array even when loading the font
            // throws.
            array.recycle();
        }
    }

}
