/*
 * Opens a popup of leave types anchored to a row's option icon. It carries the adapter, record and
 * position that LeaveTypeMenuItemListener needs to apply the choice.
 */
package com.zennolix.adapters;

import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.AttendanceRecord;

class LeaveTypePopupListener implements View.OnClickListener {
    final AttendanceAdapter2 adapter;
    final AttendanceRecord record;
    final int position;

    LeaveTypePopupListener(AttendanceAdapter2 adapter, AttendanceRecord record, int position) {
        this.adapter = adapter;
        this.record = record;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The 200 ms unclickable window stops a double tap from stacking two popups.
        v.setClickable(false);
        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                v.setClickable(true);
            }
        }, 200);
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        // LeaveTypeMenuItemListener passes these titles to AttendanceAdapter.indexOfLeaveType, so
        // editing one changes the text that gets looked up. The menu lists them in the order they
        // are added.
        popup.getMenu().add("Half Day");
        popup.getMenu().add("Full Day");
        popup.getMenu().add("Medical Leave");
        popup.getMenu().add("Preparation Leave");
        popup.getMenu().add("Activity Leave");
        popup.getMenu().add("First Half Day");
        popup.getMenu().add("Second Half Day");

        popup.setOnMenuItemClickListener(new LeaveTypeMenuItemListener(this));
        popup.show();
    }
}
