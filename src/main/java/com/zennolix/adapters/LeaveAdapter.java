/*
 * Lists leave requests from a LeaveView, stored as ContactInfo records whose fields carry leave
 * data. The name holds the date, phone holds the status, email holds the reason, and code holds
 * the admin's reply. Status text is colored by its value, and the list is read from the view at
 * each bind and count.
 */
package com.zennolix.adapters;

import app.leave.LeaveView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ContactInfo;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.LeaveViewHolder> {

    LeaveView source;

    public LeaveAdapter(LeaveView view) {
        source = view;
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        if (source == null) return;
        ContactInfo leaveInfo = source.getLeaveList().get(position);
        holder.date.setText(leaveInfo.getName());
        holder.status.setText(leaveInfo.getPhone());
        holder.reason.setText(leaveInfo.getEmail());
        // The admin reply is blank when the code is empty or the literal text "null" (any case),
        // so that placeholder is never shown.
        holder.adminReason.setText(TextUtils.isEmpty(leaveInfo.code) || leaveInfo.code.equalsIgnoreCase("null") ? "" : leaveInfo.code);
        // Status colors ignore case: "Pending" uses the leave color, "Approved" the present color,
        // and every other value the absent color. The status must not be null.
        if (leaveInfo.getPhone().equalsIgnoreCase("Pending"))
            holder.status.setTextColor(ContextCompat.getColor(holder.status.getContext(), R.color.leave));
        else
            holder.status.setTextColor(leaveInfo.getPhone().equalsIgnoreCase("Approved") ? ContextCompat.getColor(holder.status.getContext(), R.color.present) : ContextCompat.getColor(holder.status.getContext(), R.color.absent));
    }

    @Override
    public int getItemCount() {
        return source == null ? 0 : source.getLeaveList().size();
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mleave_items_row, parent, false);
        return new LeaveViewHolder(itemView);
    }

    protected static class LeaveViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView date, reason, status, adminReason;

        public LeaveViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            reason = view.findViewById(R.id.reason);
            status = view.findViewById(R.id.status);
            adminReason = view.findViewById(R.id.adminReason);
        }
    }
}
