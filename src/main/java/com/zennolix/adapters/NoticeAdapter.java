/*
 * Binds NotificationView's AlmanacDetail items, read via getItems() on each count and bind, into
 * rows of homework text plus a relative date and a clock time, both derived from item.date.
 * Tapping a row briefly disables it. For a pending item with status -1, the tap calls
 * activity.resendItem when the network is up, or shows the no-internet message.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.MessageUtils;
import app.util.UiUtils;

import com.zennolix.CEOLogin.create_notification.NotificationView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AlmanacDetail;
import com.zennolix.networkOperations.NetworkUtils;

/**
 * Lists notices from the NotificationView. Items sent from this screen show their delivery
 * status, and can be resent once it has failed.
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {
    /**
     * When null, the adapter reports no rows and binds nothing.
     */
    private NotificationView activity;
    public NoticeAdapter(NotificationView activity) {
        this.activity = activity;
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mnotice_item_row, parent, false);
        return new NoticeViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        if(activity == null)return 0;

        return activity.getItems().size();
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder holder, int position) {
        if(activity == null)return;
        AlmanacDetail item = activity.getItems().get(position);

        // A null or empty homework string shows as blank text.
        holder.description.setText(TextUtils.isEmpty(item.getHomework())?"":item.getHomework());
        holder.date.setText(new UiUtils().formatTimeAgo(item.date));
        holder.time.setText(new UiUtils().formatTime(item.date));
        // Reset on every bind because rows are recycled; only pending items whose sending failed
        // (status -1) show the icon again.
        holder.resendIcon.setVisibility(View.GONE);
        if(item.pendingSync){
            // Items sent from this screen show "Sending...", "Sent" or "Failed" instead of the time.
            holder.time.setText(item.statusText);
            if(item.status == -1){
                holder.resendIcon.setVisibility(View.VISIBLE);
            }
        }
        UiUtils.showWords(holder.itemView);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabling clicks for 100 ms stops a quick double tap from resending the same
                // item twice.
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 100);
                // The condition matches the one that shows the resend icon, so only rows showing
                // it react; other taps do nothing beyond the brief disable.
                if(item.pendingSync && item.status == -1) {
                    // With no network nothing is sent, and the R.string.internet message is shown
                    // instead.
                    if(NetworkUtils.isNetworkAvailable(activity.getContext()))
                    activity.resendItem(item);
                    else
                        MessageUtils.showMessage(activity.getContext(), R.string.internet);

                }
            }
        });
    }

    protected static class NoticeViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView description, date, time;
        protected ImageView resendIcon;
        public NoticeViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.description);
            date = itemView.findViewById(R.id.tvDate);
            time = itemView.findViewById(R.id.tvTime);
            resendIcon = itemView.findViewById(R.id.ivResend);
            // The icon is tinted orange once at creation; bind only toggles its visibility.
            resendIcon.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(itemView.getContext(), R.drawable.reset_icon, R.color.orange));
        }
    }
}
