/*
 * A ListView for use inside a scrolling parent. It takes every touch event for itself, and while
 * the list is scrolled away from its top it asks the parent to stop intercepting. The parent can
 * therefore take over only while the list rests at its top.
 */
package com.zennolix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for null or a list with no children. Otherwise it returns true whenever the
     * first visible row is not row 0 or is not flush with the top edge.
     */
    public boolean isAtEdge(AbsListView listView) {
        if (listView == null || listView.getChildCount() <= 0)
            return false;
        boolean isAtBottom = false;

        // 1 when the list is scrolled away from its top
        int scrolledFromTop = (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0) ? 1 : 0;

        if (scrolledFromTop != 0 && (getLastVisiblePosition() == listView.getChildCount()))
            isAtBottom = true;
        if (scrolledFromTop == 0 && !isAtBottom)
            return false;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event keeps the row views from receiving touches directly, so all of them
        // reach onTouchEvent below.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtEdge(this))
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
