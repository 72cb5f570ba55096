/*
 * Renders homework entries held by a CreationView: HTML-formatted text, a date line, a preview of
 * the first attachment, an optional "For …" audience label, and status-based actions. A status of
 * -1 shows a re-upload button, and a long press on such an entry offers to delete it from
 * AlmanacDatabase and from the host's list. A delete icon appears only when the entry's flag is 1
 * and an OnHomeworkActionListener has been set, and tapping it passes the holder, position and
 * entry to that listener. The host owns the list, and every bind and count reads it directly.
 */
package com.zennolix.adapters;

import app.util.UiUtils;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.almanac.AlmanacDatabase;
import app.storage.SourceType;
import com.zennolix.activities.creation.CreationView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.io.File;

public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.HomeworkViewHolder> {

    /**
     * Optional callback for the delete icon. Setting it before binding decides whether flagged
     * rows show that icon at all.
     */
    private OnHomeworkActionListener listener;
    CreationView homeworkScreen;

    public HomeworkAdapter(CreationView view) {
        homeworkScreen = view;
    }

    public void setListener(OnHomeworkActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final HomeworkViewHolder holder, final int position) {
        // A missing host binds nothing, matching getItemCount, which then reports zero rows.
        if (homeworkScreen == null) return;
        final Almanac almanac = homeworkScreen.getActivities().get(position);
        // Resets state that later branches only turn on (progress, delete icon, swipe offset,
        // audience label), so a recycled row does not keep it from its last bind.
        holder.progressLayout.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.itemView.setTranslationX(0);
        holder.targetView.setVisibility(View.GONE);
        // Newlines are turned into <br> first because HTML parsing collapses raw line breaks. From
        // API 24 the flags form of fromHtml is used, and older versions use the single-argument
        // form.
        String message = TextUtils.isEmpty(almanac.getHomework()) ? "" : almanac.getHomework().replaceAll("\n", "<br>");
        Spanned descSpanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, 63) : Html.fromHtml(message);
        holder.description.setText(descSpanned);
        holder.description.setVisibility(TextUtils.isEmpty(almanac.getHomework()) ? View.GONE : View.VISIBLE);
        // Without a location value only the date is shown. Otherwise the location is formatted by
        // AlmanacAdapter.formatDateTime and placed before the date, separated by three spaces.
        if (almanac.location == null || TextUtils.isEmpty(almanac.location))
            holder.timeView.setText(almanac.getDate());
        else
            holder.timeView.setText(AlmanacAdapter.formatDateTime(almanac.location) + "   " + almanac.getDate());
        int count = almanac.getImages().size();
        if (count > 0) {
            Context context = holder.thumb.getContext();
            // Only the first attachment is previewed. The count label below tells the user about
            // the rest.
            final DiaryAttachment attachment = almanac.getImages().get(0);
            holder.thumb.setVisibility(View.VISIBLE);
            // media type 4 shows the file icon, 2 the audio icon; others are images
            if (attachment.getStorage() == SourceType.LOCAL) {
                if (attachment.getMediaType() == 4 || attachment.getMediaType() == 2) {
                    com.bumptech
                            .glide.Glide
                            .with(context.getApplicationContext())
                            .load(attachment.getMediaType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio)
                            .apply(new RequestOptions().fitCenter().dontAnimate())
                            .into(holder.thumb);
                } else {
                    // Local images load from the file path into a square of screen width minus two
                    // size_45 margins. For example, 1080 - 2 × 120 = 840 px, the same size the
                    // view holder gives the thumbnail's height.
                    final int width = context.getResources().getDisplayMetrics().widthPixels - (holder.thumb.getContext().getResources().getDimensionPixelSize(R.dimen.size_45) * 2);
                    RequestBuilder<Drawable> request = com.bumptech
                            .glide.Glide
                            .with(context.getApplicationContext())
                            .load(new File(attachment.getFilePath()))
                            .apply(new RequestOptions().fitCenter().dontAnimate().override(width, width).placeholder(R.drawable.image_placeholder));
                    request.thumbnail(0.5f);
                    request.into(holder.thumb);
                }
            } else {
                if (attachment.getMediaType() == 4 || attachment.getMediaType() == 2) {
                    com.bumptech.glide.Glide
                            .with(context.getApplicationContext())
                            .load(attachment.getMediaType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio)
                            .apply(new RequestOptions().fitCenter().dontAnimate())
                            .into(holder.thumb);
                } else {
                    // Remote images load from the storage key, center-cropped to the same square
                    // as local images. An empty key clears the view so no stale picture is left in
                    // a recycled row.
                    final int width = context.getResources().getDisplayMetrics().widthPixels - (holder.thumb.getContext().getResources().getDimensionPixelSize(R.dimen.size_45) * 2);
                    holder.thumb.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(attachment.getStorageKey())) {
                        com.bumptech
                                .glide.Glide
                                .with(holder.thumb.getContext().getApplicationContext())
                                .load(attachment.getStorageKey())
                                .apply(new RequestOptions().centerCrop().override(width))
                                .into(holder.thumb);
                    } else holder.thumb.setImageDrawable(null);
                }
            }
            // The label appears only for two or more attachments, for example "3 Attachments". A
            // single attachment shows only the thumbnail.
            if (count > 1) {
                holder.attachmentCount.setText(count + " Attachments");
                holder.attachmentCount.setVisibility(View.VISIBLE);
            } else holder.attachmentCount.setVisibility(View.GONE);
        } else {
            holder.attachmentCount.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
        }
        if (almanac.getStatus() == -1) {
            holder.reuploadButton.setVisibility(View.VISIBLE);
            holder.reuploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status is checked again at click time because the entry may have changed
                    // since it was bound. Retrying goes through the host using the bound position.
                    if (almanac.getStatus() == -1) homeworkScreen.retryActivity(position);
                }
            });
        } else holder.reuploadButton.setVisibility(View.GONE);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeworkScreen.showGallery(almanac);
            }
        });
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Only failed entries (status -1) can be deleted. The entry is removed from the
                // database by logId and then from the host's list before the whole list is
                // refreshed. Returning true consumes the long press so the normal click does not
                // also fire, and any other status returns false.
                if (almanac.getStatus() == -1) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.delete_title)
                            .setMessage(R.string.do_you_want_to_delete)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    AlmanacDatabase.getInstance(view.getContext()).deleteAlmanac(almanac.logId);
                                    homeworkScreen.getActivities().remove(position);
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                    return true;
                }
                return false;
            }
        });
        // The audience label is shown for type 1 entries whose visibility is not 1. A description
        // becomes " For <description>"; otherwise visibility 5 reads " For Parents" and any other
        // value reads " For Teachers".
        if (almanac.type == 1 && almanac.visibility != 1) {
            holder.targetView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(almanac.description))
                holder.targetView.setText(" For " + almanac.description);
            else
                holder.targetView.setText(almanac.visibility == 5 ? " For Parents" : " For Teachers");
        }
        // Both conditions are needed. Without a listener there would be nothing to handle the tap,
        // and the click handler below also checks for it.
        if (almanac.flags == 1 && listener != null) holder.deleteButton.setVisibility(View.VISIBLE);
        UiUtils.showWords(holder.itemView);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener == null) return;
                // Dims the icon briefly and fades it back over 70 ms as tap feedback, then blocks
                // further taps for 200 ms before calling the listener once.
                view.setAlpha(0.5f);
                view.animate().alpha(1.0f).setDuration(70).start();
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);
                listener.onItemAction(holder, position, almanac);
            }
        });
    }

    @Override
    public int getItemCount() {
        return homeworkScreen == null ? 0 : homeworkScreen.getActivities().size();
    }

    @Override
    public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhomework_row, parent, false);
        return new HomeworkViewHolder(itemView);
    }

    public static class HomeworkViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        MyTextView description, timeView, targetView, attachmentCount;
        public FrameLayout progressLayout;
        MyTextView reuploadButton;
        private ImageView thumb, deleteButton;

        public HomeworkViewHolder(View view) {
            super(view);
            rootView = view;
            description = view.findViewById(R.id.description);
            timeView = view.findViewById(R.id.ago);
            targetView = view.findViewById(R.id.tvFor);
            attachmentCount = view.findViewById(R.id.count);
            reuploadButton = view.findViewById(R.id.reupload);
            thumb = view.findViewById(R.id.mThumbView);
            deleteButton = view.findViewById(R.id.ivDelete);
            progressLayout = view.findViewById(R.id.flProgress);
            Resources resources = rootView.getContext().getResources();
            int width = resources.getDisplayMetrics().widthPixels, horizontalPadding = resources.getDimensionPixelSize(R.dimen.size_45) * 2;
            // Gives the thumbnail a fixed height equal to the image load width, so previews fill a
            // square box.
            thumb.getLayoutParams().height = width - horizontalPadding;
        }
    }

    /**
     * Receives delete-icon taps along with the holder (so the receiver can use its public
     * progressLayout), the bound position and the entry.
     */
    public interface OnHomeworkActionListener {
        void onItemAction(HomeworkViewHolder holder, int position, Almanac homework);
    }
}
