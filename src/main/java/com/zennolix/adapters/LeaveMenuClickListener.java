/*
 * Shows a popup of leave types next to a row's option icon. It keeps the adapter, user and bound
 * position so the item listener can update that exact row.
 */
package com.zennolix.adapters;

import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.User;

class LeaveMenuClickListener implements View.OnClickListener {
    final AttendanceAdapter adapter;
    final User user;
    final int position;

    LeaveMenuClickListener(AttendanceAdapter adapter, User user, int position) {
        this.adapter = adapter;
        this.user = user;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        // Disables the icon for 200 ms so a quick double tap cannot open two popups.
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 200);

        PopupMenu popup = new PopupMenu(view.getContext(), view);
        // These titles must match the strings in AttendanceAdapter.indexOfLeaveType character for
        // character, or the chosen leave is stored as -1.
        popup.getMenu().add("Half Day");
        popup.getMenu().add("Full Day");
        popup.getMenu().add("Medical Leave");
        popup.getMenu().add("Preparation Leave");
        popup.getMenu().add("Activity Leave");
        popup.getMenu().add("First Half Day");
        popup.getMenu().add("Second Half Day");
        popup.setOnMenuItemClickListener(new LeaveItemClickListener(this));
        popup.show();
    }
}
