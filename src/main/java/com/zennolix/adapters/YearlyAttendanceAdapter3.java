/*
 * Shows one row per month of attendance, taken from either a MonthlyReportSource or an
 * AttendanceView depending on the constructor used. Values from the summary source get a percent
 * sign, while values from the attendance view are shown raw. A missing half-leave value shows as
 * zero in either form. Each bind also tints the row's indicator with a new random opaque colour.
 */
package com.zennolix.adapters;

import app.attendance.school.AttendanceView;

import app.attendance2.MonthlyReportSource;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;
import java.util.Random;

public class YearlyAttendanceAdapter3 extends RecyclerView.Adapter<YearlyAttendanceAdapter3.YearlyAttendanceViewHolder> {
    private AttendanceView attendanceList;
    private MonthlyReportSource summarySource;
    /**
     * True only after the MonthlyReportSource constructor; binding and counting read only the
     * source this flag selects.
     */
    private boolean useSummarySource = false;

    public YearlyAttendanceAdapter3(AttendanceView attendanceList) {
        this.attendanceList = attendanceList;
        useSummarySource = false;
    }

    public YearlyAttendanceAdapter3(MonthlyReportSource summarySource) {
        this.summarySource = summarySource;
        useSummarySource = true;
    }

    protected static class YearlyAttendanceViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView monthText;
        protected MyTextView presentText;
        protected MyTextView absentText;
        protected MyTextView leaveText;
        protected MyTextView halfLeaveText;
        protected MyTextView indicatorView;

        public YearlyAttendanceViewHolder(View view) {
            super(view);

            monthText = view.findViewById(R.id.month);

            presentText = view.findViewById(R.id.present);

            absentText = view.findViewById(R.id.absent);

            leaveText = view.findViewById(R.id.leave);

            halfLeaveText = view.findViewById(R.id.hleave);

            indicatorView = view.findViewById(R.id.indicator);
        }
    }

    @Override
    public void onBindViewHolder(YearlyAttendanceViewHolder viewHolder, int pos) {
        // If the selected source is null, the row is left unbound, matching getItemCount, which
        // reports 0 in that case.
        if (useSummarySource) {
            if (summarySource == null) return;

            HashMap<String, String> hashMap = summarySource.getMonthlyEntries().get(pos);

            viewHolder.monthText.setText(hashMap.get("month"));

            viewHolder.presentText.setText(hashMap.get("present") + "%");

            viewHolder.absentText.setText(hashMap.get("absent") + "%");

            viewHolder.leaveText.setText(hashMap.get("leave") + "%");

            // An empty or absent half_leave shows as 0%; without this check, a month missing the
            // key would read "null%".
            if (!TextUtils.isEmpty(hashMap.get("half_leave"))) {
                viewHolder.halfLeaveText.setText(hashMap.get("half_leave") + "%");
            } else {
                viewHolder.halfLeaveText.setText("0%");
            }
        } else {
            if (attendanceList == null) return;

            HashMap<String, String> hashMap = attendanceList.getRecords().get(pos);

            viewHolder.monthText.setText(hashMap.get("month"));

            viewHolder.presentText.setText(hashMap.get("present"));

            viewHolder.absentText.setText(hashMap.get("absent"));

            viewHolder.leaveText.setText(hashMap.get("leave"));

            if (!TextUtils.isEmpty(hashMap.get("half_leave"))) {
                viewHolder.halfLeaveText.setText(hashMap.get("half_leave"));
            } else {
                viewHolder.halfLeaveText.setText("0");
            }
        }

        // The colour is drawn afresh on every bind, so a row scrolled away and back gets a
        // different colour.
        applyRandomTint(viewHolder);
    }

    @Override
    public int getItemCount() {
        if (useSummarySource) {
            return summarySource != null ? summarySource.getMonthlyEntries().size() : 0;
        }

        return attendanceList != null ? attendanceList.getRecords().size() : 0;
    }

    @Override
    public YearlyAttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);

        YearlyAttendanceViewHolder viewHolder = new YearlyAttendanceViewHolder(view);

        return viewHolder;
    }

    /**
     * Each RGB channel is drawn from 0 to 255 with full alpha, and the tint list has a single
     * entry keyed on the enabled state.
     */
    private void applyRandomTint(YearlyAttendanceViewHolder viewHolder) {
        Random rnd = new Random();
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        color
                }
        );

        viewHolder.indicatorView.setSupportBackgroundTintList(colorStateList);
    }
}
