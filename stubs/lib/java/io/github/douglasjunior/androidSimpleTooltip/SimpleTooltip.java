// Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip, not served): a
// PopupWindow with the text next to the anchor, with only the members the app calls.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) { this.builder = builder; }

    /** Shows the text above (Gravity.TOP) or below the anchor; a touch outside dismisses it. */
    public void show() {
        TextView text = new TextView(builder.context);
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(Color.DKGRAY);
        text.setPadding(16, 8, 16, 8);
        text.setOnClickListener(v -> dismiss());
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (builder.animated) popup.setAnimationStyle(android.R.style.Animation_Dialog);
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Any gravity but Gravity.TOP puts the text below the anchor here, whereas the library
        // also places it left, right or centred.
        int y = builder.gravity == Gravity.TOP ? -(builder.anchor.getHeight() + text.getMeasuredHeight()) : 0;
        popup.showAsDropDown(builder.anchor, 0, y);
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private CharSequence text = "";
        private int textColor = Color.BLACK, gravity = Gravity.BOTTOM;
        private boolean animated, transparentOverlay = true;

        public Builder(Context context) { this.context = context; }

        public Builder anchorView(View anchorView) { anchor = anchorView; return this; }
        public Builder text(CharSequence text) { this.text = text; return this; }
        public Builder textColor(int color) { textColor = color; return this; }
        public Builder gravity(int gravity) { this.gravity = gravity; return this; }
        public Builder animated(boolean animated) { this.animated = animated; return this; }
        /** The stand-in draws no overlay, transparent or not. */
        public Builder transparentOverlay(boolean transparent) { transparentOverlay = transparent; return this; }

        public SimpleTooltip build() {
            // Unlike the library's build, this does not check for a null context.
            if (anchor == null) throw new IllegalArgumentException("Anchor view not specified.");
            return new SimpleTooltip(this);
        }
    }
}
