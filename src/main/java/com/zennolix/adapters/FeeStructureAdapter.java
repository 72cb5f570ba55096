/*
 * Lists one row per student for a fee screen, taking each row as a string map from the FeeListView
 * presenter on every bind and count. The views named month, amount and fine actually show the
 * student name, the father name and "paid/balance". Name cells are underlined and can be tapped to
 * call the matching mobile number only when it is longer than five characters. Tapping the amount
 * cell or the icon hands the whole row map back to the presenter to open the remark or history
 * dialog.
 */
package com.zennolix.adapters;

import app.util.UiUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import app.fees.presenter.FeeListView;

import java.util.HashMap;

public class FeeStructureAdapter extends RecyclerView.Adapter<FeeStructureAdapter.FeeStructureViewHolder> {

    private FeeListView presenter;

    public FeeStructureAdapter(FeeListView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBindViewHolder(FeeStructureViewHolder holder, int pos) {

        // With no presenter there are no rows, matching getItemCount's 0.
        if (presenter == null) {
            return;
        }

        HashMap<String, String> row = presenter.getStudentRows().get(pos);

        // The length check stands in for "has a usable number". A value such as "12345" (5
        // characters) gives plain text and a click that does nothing, and the click listener below
        // repeats the same test.
        if (row.get("m_mobile_no").length() > 5) {

            SpannableString content = new SpannableString(row.get("student_name"));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.month.setText(content);
        } else {
            holder.month.setText(row.get("student_name"));
        }

        if (row.get("f_mobile_no").length() > 5) {

            SpannableString content = new SpannableString(row.get("father_name"));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.amount.setText(content);
        } else {
            holder.amount.setText(row.get("father_name"));
        }


        // Shows, for example, "1500/500" from the "paid" and "balance" entries.
        holder.fine.setText(row.get("paid") + "/" + row.get("balance"));

        holder.month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (row.get("m_mobile_no").length() > 5) {

                    presenter.callGuardian(view, row.get("m_mobile_no"));
                }
            }
        });
        holder.amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (row.get("f_mobile_no").length() > 5) {

                    presenter.callGuardian(view, row.get("f_mobile_no"));
                }
            }
        });

        holder.fine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disables the cell for 150 ms so a double tap cannot open the remark dialog
                // twice.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                presenter.showRemarkDialog(row);
            }
        });
        holder.showIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Same 150 ms guard, here for the history dialog.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                presenter.showHistoryDialog(row);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the presenter's current list, so the presenter must notify the adapter whenever
        // it replaces that list.
        return presenter == null ? 0 : presenter.getStudentRows().size();
    }

    @Override
    public FeeStructureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mfee_structure_row, parent, false);

        // Return a new holder instance
        return new FeeStructureViewHolder(view);
    }


    /**
     * Sets up the fee layout's optional parts once per inflated view: the paid/balance cell, its
     * dividers and the history icon are made visible here and are not touched again during
     * binding.
     */
    protected static class FeeStructureViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView month;
        protected MyTextView fine;
        protected MyTextView amount;
        protected ImageView showIcon;


        public FeeStructureViewHolder(View v) {
            super(v);

            month = (MyTextView) v.findViewById(R.id.month);
            amount = (MyTextView) v.findViewById(R.id.amount);
            fine = (MyTextView) v.findViewById(R.id.fine);

            showIcon = (ImageView) v.findViewById(R.id.ivShow);
            // Pads the paid/balance cell by size_5 horizontally and twice that vertically, and
            // puts an edit icon at its end to show it can be tapped.
            final int padding = v.getResources().getDimensionPixelSize(R.dimen.size_5);
            fine.setPadding(padding, padding * 2, padding, padding * 2);
            fine.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(v.getContext(), R.drawable.ic_edit), null);

            fine.setVisibility(View.VISIBLE);
            v.findViewById(R.id.dividerFine).setVisibility(View.VISIBLE);
            v.findViewById(R.id.selectDivider).setVisibility(View.VISIBLE);
            showIcon.setVisibility(View.VISIBLE);
            UiUtils.showWords(v);
        }
    }

}
