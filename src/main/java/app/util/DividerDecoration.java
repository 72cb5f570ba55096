/*
 * RecyclerView decoration that draws the line_divider drawable under every attached child,
 * spanning the list's width inside its horizontal padding. It paints in onDrawOver, after the
 * items, and reserves no item offsets, so each line is drawn over the pixels just below its child.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;


    public DividerDecoration(Context context) {

        // Loaded once per decoration; its intrinsic height sets the line thickness.
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Horizontal bounds honour the list's left and right padding so lines line up with the
        // content.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only currently attached children count, so off-screen rows get no work.
        final int childCount = parent.getChildCount();
        // Draw the divider just below each child, past its bottom margin
        for (int index = 0; index < childCount; index++) {
            final View child = parent.getChildAt(index);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + layoutParams.bottomMargin;
            // Example: a child whose bottom is at 200 with a bottom margin of 4 and a 2 px
            // drawable gets a line from 204 to 206.
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }


    }

}
