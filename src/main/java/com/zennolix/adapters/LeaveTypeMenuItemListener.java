/*
 * Handles a pick from the leave-type popup built by LeaveTypePopupListener and writes it into that
 * row's attendance record. Only records still in status NONE change: selection becomes 4 and count
 * takes the index of the picked title. The row is then redrawn and, in screen mode, the screen's
 * class error visibility is refreshed.
 */
package com.zennolix.adapters;

import app.util.Logger;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.AttendanceStatus;

@SuppressWarnings("ALL")
class LeaveTypeMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Gives access to the record, the row position and the owning adapter.
     */
    final LeaveTypePopupListener popupListener;

    LeaveTypeMenuItemListener(LeaveTypePopupListener popupListener) {
        this.popupListener = popupListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (popupListener.record.getAttendanceStatus() == AttendanceStatus.NONE) {
            popupListener.record.selection = 4;
            popupListener.record.count = AttendanceAdapter.indexOfLeaveType(item.getTitle().toString());
            Logger.log("leave_type=" + popupListener.record.count);
            popupListener.adapter.notifyItemChanged(popupListener.position);
            if( ! popupListener.adapter.useList ){
                popupListener.adapter.screen.showClassError( popupListener.adapter.screen.isEditable() ? View.VISIBLE : View.GONE);
            }
        }
        // Always reports the click as handled, even when the record was not pending.
        return true;
    }
}
