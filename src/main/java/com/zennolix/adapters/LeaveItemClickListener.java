/*
 * Handles a choice from the leave popup built by LeaveMenuClickListener. The chosen title is
 * stored on that listener's user as a leave type, the row is refreshed and, in presenter mode, the
 * submit button is updated again.
 */
package com.zennolix.adapters;

import app.util.Logger;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.AttendanceStatus;

class LeaveItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final LeaveMenuClickListener listener;

    LeaveItemClickListener(LeaveMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Leave can only be picked for a user whose status is NONE. Other picks are ignored, but
        // they still count as handled.
        if (listener.user.attendance_status == AttendanceStatus.NONE) {
            listener.user.selection = 4;
            // A title that indexOfLeaveType does not know is stored as -1, while selection still
            // becomes 4.
            listener.user.leave_type = AttendanceAdapter.indexOfLeaveType(item.getTitle().toString());
            Logger.log("leave_type=" + listener.user.leave_type);

            listener.adapter.notifyItemChanged(listener.position);
            if (!listener.adapter.fromList) {
                listener.adapter.presenter.setSubmitVisibility(listener.adapter.presenter.hasUnmarkedUsers() ? View.VISIBLE : View.GONE);
            }
        }
        return true;
    }
}
