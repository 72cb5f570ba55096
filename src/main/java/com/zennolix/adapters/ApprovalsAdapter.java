/*
 * Lists leave approval requests from the presenter and lets the user approve or reject the pending
 * ones. Each bind reads rows by position from presenter.getApprovals(), so the presenter owns the
 * list and the adapter keeps only two cached colours. A tap on a pending row's approve or reject
 * label opens a reason dialog. That dialog's positive button hands the progress bar, position and
 * entered reason to presenter.approve or presenter.reject. Rows whose status is already Approved
 * or Rejected show only that outcome and open no dialog.
 */
package com.zennolix.adapters;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.util.Logger;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.CEOLogin.approvals.leaves.ApprovalView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Approval;

import java.util.Random;

@SuppressWarnings("ALL")
public class ApprovalsAdapter extends RecyclerView.Adapter<ApprovalsAdapter.ApprovalViewHolder> {
    /**
     * Supplies the rows, the home screen used as colour and dialog context, and the approve and
     * reject actions; binding and item counting both check it for null.
     */
    ApprovalView presenter;
    /**
     * Resolved once in the constructor. Decided rows use these as text colours, and pending rows
     * use them as button backgrounds.
     */
    int absentColor, presentColor;


    public ApprovalsAdapter(ApprovalView presenter) {
        this.presenter = presenter;
        absentColor = ContextCompat.getColor(presenter.getHomeScreen(), R.color.absent);
        presentColor = ContextCompat.getColor(presenter.getHomeScreen(), R.color.present);
    }

    /**
     * Builds a non-cancelable dialog with a reason field of up to 250 characters that may be left
     * empty. Only the positive button acts, and approve picks both its label and whether
     * presenter.approve or presenter.reject gets the reason.
     */
    private void showDecisionDialog(final ProgressBar progressBar, final int position, final boolean approve) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(presenter.getHomeScreen());
        builder.cancelable(false);
        builder.inputRange(0, 250);
        builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // the entered text is read when the positive button is pressed
        builder.input("Enter reason", "", true, new MaterialDialog.InputCallback() {
            public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
            }
        });
        builder.negativeText(R.string.cancel)
                .positiveText(approve ? R.string.approve : R.string.reject)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        EditText editText = materialDialog.getInputEditText();
                        Logger.log(editText.getText().toString());
                        if (approve) {
                            // An empty field is passed on as an empty string.
                            presenter.approve(progressBar, position, editText.length() >= 1 ? editText.getText().toString() : "");
                        } else {
                            presenter.reject(progressBar, position, editText.length() >= 1 ? editText.getText().toString() : "");
                        }
                    }
                });

        builder.show();
    }

    /**
     * Picks a new random opaque colour on every bind, so a row's indicator colour changes whenever
     * it is rebound or scrolled back into view. The one-entry state list applies that colour while
     * the view is enabled.
     */
    private void applyRandomTint(ApprovalViewHolder holder) {
        Random r = new Random();
        int randomColor = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}
        },
                new int[]{randomColor}
        );

        holder.indicator.setSupportBackgroundTintList(colorStateList);
    }

    @Override
    public void onBindViewHolder(final ApprovalViewHolder holder, final int position) {
        if (presenter == null) {
            return;
        }
        final Approval approval = presenter.getApprovals().get(position);
        holder.nameView.setText(approval.name);
        // The text "null" counts as a missing reason. Example: reason "Sick" with requestFor "Two
        // days" gives "Reason: Sick", a line break, then "Two days".
        if (TextUtils.isEmpty(approval.reason) || approval.reason.equalsIgnoreCase("null")) {
            holder.requestForView.setText(approval.requestFor);
        } else {
            holder.requestForView.setText(TextUtils.concat("Reason: ", approval.reason, "\n", approval.requestFor));
        }
        holder.agoView.setText(approval.timeAgo);
        applyRandomTint(holder);

        // Status picks the labels. Rejected or Approved, in any case, leaves only that label as
        // coloured text on a transparent background. Anything else, empty included, shows both as
        // white-on-colour buttons. Each branch resets visibility, text and colours because a
        // recycled holder keeps the previous row's settings.
        if (!TextUtils.isEmpty(approval.status) && approval.status.equalsIgnoreCase("Rejected")) {
            holder.rejectView.setVisibility(View.VISIBLE);
            holder.approveView.setVisibility(View.GONE);
            holder.rejectView.setText("Rejected");
            holder.rejectView.setTextColor(absentColor);
            holder.rejectView.setBackgroundColor(Color.TRANSPARENT);
        } else if (!TextUtils.isEmpty(approval.status) && approval.status.equalsIgnoreCase("Approved")) {
            holder.rejectView.setVisibility(View.GONE);
            holder.approveView.setVisibility(View.VISIBLE);
            holder.approveView.setText("Approved");
            holder.approveView.setTextColor(presentColor);
            holder.approveView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.rejectView.setVisibility(View.VISIBLE);
            holder.approveView.setVisibility(View.VISIBLE);

            holder.rejectView.setText(R.string.reject);
            holder.rejectView.setTextColor(Color.WHITE);
            holder.rejectView.setBackgroundColor(absentColor);

            holder.approveView.setText(R.string.approve);
            holder.approveView.setTextColor(Color.WHITE);
            holder.approveView.setBackgroundColor(presentColor);
        }
        holder.approveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the request is pending. The 150 ms unclickable window keeps a
                // quick double tap from opening two dialogs.
                if (TextUtils.isEmpty(approval.status) || !(approval.status.equalsIgnoreCase("Approved") || approval.status.equalsIgnoreCase("Rejected"))) {
                    view.setClickable(false);
                    view.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            view.setClickable(true);
                        }
                    }, 150);
                    showDecisionDialog(holder.progressBar, position, true);
                }

            }
        });
        holder.rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This lock is set even on decided rows, but the dialog still opens only for
                // pending ones.
                view.setClickable(false);
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 150);
                if (TextUtils.isEmpty(approval.status) || !(approval.status.equalsIgnoreCase("Approved") || approval.status.equalsIgnoreCase("Rejected"))) {
                    showDecisionDialog(holder.progressBar, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Matches the null guard in onBindViewHolder, so a missing presenter gives an empty list.
        return presenter == null ? 0 : presenter.getApprovals().size();
    }

    @Override
    public ApprovalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mapprovals_item_row, viewGroup, false);
        return new ApprovalViewHolder(view);
    }

    /**
     * Looks up the row's views once per inflated layout. indicator is the view whose tint is
     * randomised on each bind.
     */
    protected static class ApprovalViewHolder extends RecyclerView.ViewHolder {

        protected ProgressBar progressBar;
        protected MyTextView nameView, requestForView, agoView, approveView, rejectView, indicator;

        public ApprovalViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            indicator = (MyTextView) itemView.findViewById(R.id.indicator);
            nameView = (MyTextView) itemView.findViewById(R.id.tvName);
            requestForView = (MyTextView) itemView.findViewById(R.id.tvRequestFor);
            agoView = (MyTextView) itemView.findViewById(R.id.tvAgo);
            approveView = (MyTextView) itemView.findViewById(R.id.tvApprove);
            rejectView = (MyTextView) itemView.findViewById(R.id.tvReject);

        }
    }
}
