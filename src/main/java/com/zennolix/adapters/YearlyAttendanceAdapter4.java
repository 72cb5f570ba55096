/*
 * Maps each income entry onto the three visible columns of an attendance row layout: "income_head"
 * into the month column, "amount" into the present column and "month" into the leave column. A
 * "color" value in the same map tints the row's indicator. The IncomeView is asked for its list on
 * every count and bind, and a null view yields no rows.
 */
package com.zennolix.adapters;

import app.income.IncomeView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;

/**
 * Fills the yearly attendance row from the maps in an IncomeView's list (the expense screen's rows).
 * The absent and hleave columns are always hidden.
 */
public class YearlyAttendanceAdapter4 extends RecyclerView.Adapter<YearlyAttendanceAdapter4.AttendanceViewHolder> {

    private IncomeView incomeView;

    public YearlyAttendanceAdapter4(IncomeView incomeView) {
        this.incomeView = incomeView;
    }

    @Override
    public void onBindViewHolder(AttendanceViewHolder attendanceViewHolder, int i)
    {
        if(incomeView==null)
            return;

        // Each element must be a HashMap of strings; any other type fails this unchecked cast.
        HashMap<String, String> hm = (HashMap<String, String>) incomeView.getIncomeList().get(i);
        attendanceViewHolder.monthText.setText(hm.get("income_head"));
        attendanceViewHolder.presentText.setText(hm.get("amount"));
        attendanceViewHolder.leaveText.setText(hm.get("month"));

        //change color of indicator background
        int statusColor = Integer.parseInt(hm.get("color"));
        // The "color" string was parsed above as a signed decimal int, so a hex form such as
        // "#64667C" or a missing key throws NumberFormatException before the tint is applied.
        applyIndicatorTint(attendanceViewHolder, statusColor);
    }

    @Override
    public int getItemCount() {
        return (incomeView==null)? 0 : incomeView.getIncomeList().size();
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.yearly_attendance_items_row, viewGroup, false);
        AttendanceViewHolder attendanceViewHolder = new AttendanceViewHolder(itemView);
        return attendanceViewHolder;
    }

    protected static class AttendanceViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView monthText, presentText, leaveText, indicatorView;

        public AttendanceViewHolder(View itemView) {
            super(itemView);

            //month text
            monthText =  (MyTextView) itemView.findViewById(R.id.month);

            //presentText
            presentText =  (MyTextView) itemView.findViewById(R.id.present);

            //absent text
            itemView.findViewById(R.id.absent).setVisibility(View.GONE);

            //leave text
            leaveText =  (MyTextView) itemView.findViewById(R.id.leave);

            //hleave text
            itemView.findViewById(R.id.hleave).setVisibility(View.GONE);

            //indicator
            indicatorView = (MyTextView) itemView.findViewById(R.id.indicator);
        }
    }

    /**
     * Builds a one-entry ColorStateList for the enabled state that holds the row's color, and sets
     * it as the indicator's background tint through setSupportBackgroundTintList. Only the tint
     * changes; the background drawable itself is not replaced.
     */
    private void applyIndicatorTint(AttendanceViewHolder attendanceViewHolder, int statusColor)
    {
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}
        },
                new int[]{
                        statusColor
                }
        );

        attendanceViewHolder.indicatorView.setSupportBackgroundTintList(colorStateList);
    }
}
