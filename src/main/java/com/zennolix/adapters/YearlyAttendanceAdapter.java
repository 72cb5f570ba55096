/*
 * Shows income rows from an IncomeView inside the yearly-attendance row layout. Each row is a
 * string map: "income_head" fills the month slot, "amount" the present slot, "month" the leave
 * slot, and "color" tints the indicator. The layout's absent and half-leave columns are hidden
 * once per holder.
 */
package com.zennolix.adapters;

import app.income.IncomeView;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;

public class YearlyAttendanceAdapter extends RecyclerView.Adapter<YearlyAttendanceAdapter.YearlyAttendanceViewHolder> {

    IncomeView source;

    public YearlyAttendanceAdapter(IncomeView view) {
        source = view;
    }

    private void setTintColor(YearlyAttendanceViewHolder holder, @ColorInt int color) {
        // Builds a single-entry ColorStateList keyed to the enabled state, so the indicator is
        // tinted with exactly the color passed in.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
        };
        int[] colors = new int[]{
                color
        };
        holder.indicator.setSupportBackgroundTintList(new ColorStateList(states, colors));
    }

    @Override
    public void onBindViewHolder(YearlyAttendanceViewHolder holder, int position) {
        if (source == null) return;
        HashMap<String, String> attendance = source.getIncomeList().get(position);
        holder.month.setText(attendance.get("income_head"));
        holder.presentCount.setText(attendance.get("amount"));
        holder.leaveCount.setText(attendance.get("month"));
        // "color" must be a decimal string of a packed color int (it may be negative because of
        // the alpha bits), or parseInt throws.
        setTintColor(holder, Integer.parseInt(attendance.get("color")));
    }

    @Override
    public int getItemCount() {
        // A missing source gives zero rows, which matches the early return in onBindViewHolder.
        return source == null ? 0 : source.getIncomeList().size();
    }

    @Override
    public YearlyAttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);
        return new YearlyAttendanceViewHolder(itemView);
    }

    protected static class YearlyAttendanceViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView month, presentCount, leaveCount, indicator;

        public YearlyAttendanceViewHolder(View view) {
            super(view);
            month = view.findViewById(R.id.month);
            presentCount = view.findViewById(R.id.present);
            // The two unused columns are hidden when the holder is created, and no bind shows them
            // again, so recycled rows stay consistent.
            view.findViewById(R.id.absent).setVisibility(View.GONE);
            view.findViewById(R.id.hleave).setVisibility(View.GONE);
            leaveCount = view.findViewById(R.id.leave);
            indicator = view.findViewById(R.id.indicator);
        }
    }
}
