/*
 * Shows the visitors found by an OTP lookup in a RecyclerView, reading each row from the
 * presenter's getOtpVisitors list rather than keeping its own copy. Each row has a photo, a text
 * block (name, purpose in blue, visit times in gray) and a verify button that is orange until the
 * visitor is verified and tinted with the present color after. Tapping the button of an unverified
 * visitor sends the visitor and this adapter to the presenter's onVisitorAction, so the presenter
 * can refresh the list.
 */
package com.zennolix.fragments.visitor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.visitor.visitorlist.VisitorListView;
import com.zennolix.models.Visitor;

public class OtpVisitorAdapter extends RecyclerView.Adapter<OtpVisitorAdapter.VerifyViewHolder> {
    /**
     * May be null; getItemCount then reports 0 and onBindViewHolder returns early, so the list
     * stays empty.
     */
    private VisitorListView presenter;

    public OtpVisitorAdapter(VisitorListView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBindViewHolder(final VerifyViewHolder holder, int position) {
        if (presenter == null) return;
        // The position indexes the same list whose size getItemCount reports, so both must read
        // from one source.
        final Visitor data = presenter.getOtpVisitors().get(position);
        ImageUtils.loadProfileImage(holder.avatarView, data.photo);

        // Times go on a second line: a verified visitor with in "10:00" and out "11:00" shows "In
        // - 10:00, Out - 11:00", while an unverified one shows only the in time.
        StringBuilder mBuilder = new StringBuilder("Date : " + data.visitingDate + "\n");
        if (!TextUtils.isEmpty(data.inTime))
            mBuilder.append("In - " + data.inTime);

        // Status 0 means the visitor is not verified yet
        if (data.isVerified == 0) {
            holder.verifyView.setText(R.string.verify);
            holder.verifyView.setBackground(holder.pendingBackground);
        } else {
            holder.verifyView.setText(R.string.verified);
            holder.verifyView.setBackground(holder.verifiedBackground);

            // The comma is added only when both times exist, so a lone out time reads "Out -
            // 11:00".
            if (!TextUtils.isEmpty(data.inTime) && !TextUtils.isEmpty(data.outTime)) mBuilder.append(", ");
            if (!TextUtils.isEmpty(data.outTime))
                mBuilder.append("Out - " + data.outTime);
        }

        SpannableStringBuilder nameReason = new SpannableStringBuilder(data.name);
        nameReason.append("\n");
        SpannableString reason = new SpannableString(data.purpose);
        reason.setSpan(new ForegroundColorSpan(Color.BLUE), 0, reason.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameReason.append(reason);
        nameReason.append("\n");

        SpannableString visitorDate = new SpannableString(mBuilder.toString());
        visitorDate.setSpan(new ForegroundColorSpan(ContextCompat.getColor(presenter.getHomeScreen(), R.color.gray_767676)), 0, visitorDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameReason.append(visitorDate);
        holder.nameView.setText(nameReason);

        // isVerified is read when tapped, not when bound, so once a visitor's flag is set, later
        // taps do nothing.
        holder.verifyView.setOnClickListener(view -> {
            if (data.isVerified == 0) presenter.onVisitorAction(view, data, this);
        });
    }

    @Override
    public int getItemCount() {
        if (presenter == null) return 0;
        return presenter.getOtpVisitors().size();
    }

    @Override
    public VerifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mverify_visitor_row, parent, false);
        return new VerifyViewHolder(itemView);
    }

    /**
     * Both tinted backgrounds are built once per holder, so binding only swaps between them.
     */
    protected static class VerifyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        MyTextView nameView, verifyView;
        private Drawable pendingBackground, verifiedBackground;

        public VerifyViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.ivAvatar);
            nameView = itemView.findViewById(R.id.tvName);
            verifyView = itemView.findViewById(R.id.tvVerify);
            verifiedBackground = ImageUtils.tintDrawable(itemView.getContext(), R.drawable.round_corner_rectangle, R.color.present);
            pendingBackground = ImageUtils.tintDrawable(itemView.getContext(), R.drawable.round_corner_rectangle, R.color.orange);
        }
    }
}
