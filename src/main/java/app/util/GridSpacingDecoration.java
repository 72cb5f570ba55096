/*
 * Gives grid items left and right insets that depend on their column, so every gap between columns
 * comes out the same width; the first offset adapter positions get no spacing.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int offset;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge, int offset) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) - this.offset; // item position

        if (position >= 0) {
            int column = position % spanCount; // item column

            // With spanCount 3 and spacing 30, columns get (left, right) of (0,20), (10,10),
            // (20,0): outer edges get none and each inner gap is 30.
            if (!includeEdge) {
                outRect.left = spacing * column / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) *   ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            } else {
                // With edges, the same values give (30,10), (20,20), (10,30), so outer edges and
                // inner gaps are all 30. Integer division can drop a pixel when spacing is not a
                // multiple of spanCount.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }
}
