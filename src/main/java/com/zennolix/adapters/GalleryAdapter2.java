/*
 * Shows a DetailsView's attachments as thumbnails, reading the list live from activity.getImages()
 * on every count and bind instead of keeping a copy. Binding picks a look by media type: types 1
 * and 3 load a picture with Glide from the storage key or else the file path, and 3 adds a play
 * overlay, while 2 and any other value show a fixed icon in a bordered box. Taps go through
 * GalleryItemClickListener, which opens the gallery, opens a URL, or, after a permission check,
 * downloads the file through openAttachment.
 */
package com.zennolix.adapters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils;
import app.util.UiUtils;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryAttachment;

public class GalleryAdapter2 extends RecyclerView.Adapter<GalleryAdapter2.GalleryViewHolder> {
    /**
     * Source of the attachment list and of the gallery and permission actions; when null, the
     * adapter reports zero items and binds nothing.
     */
    DetailsView activity;

    public GalleryAdapter2(DetailsView activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mgallery_item_row, parent, false);
        return new GalleryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        if(activity == null)return 0;
        return activity.getImages().size();
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        if (activity == null) return;
        DiaryAttachment item = activity.getImages().get(position);

        Context context = holder.thumb.getContext();

        int mediaType = item.getMediaType();
        // Hidden first on every bind because holders are recycled; only the media type 3 branch
        // turns it back on.
        holder.playIcon.setVisibility(View.GONE);

        if (mediaType == 1) {
            // image
            holder.thumb.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_divider));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_1);
            holder.thumb.setPadding(0, padding, 0, padding);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The storage key wins over the local file path; with neither, the image is cleared so
            // a recycled row does not keep another attachment's picture.
            if (!TextUtils.isEmpty(item.getStorageKey())) {
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getStorageKey())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);
            } else if (!TextUtils.isEmpty(item.getFilePath())) {
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getFilePath())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);

            } else {
                holder.thumb.setImageDrawable(null);
            }
        } else if (mediaType == 2) {
            // audio
            Glide.with(holder.thumb.getContext().getApplicationContext()).clear(holder.thumb);
            holder.thumb.setImageResource(R.drawable.ic_audio);
            holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_30);
            // Top and bottom padding are 1.2 times the side padding, truncated to int: a size_30
            // of 60 px gives 60 px sides and 72 px top and bottom.
            int paddingTop = (int) (padding * 1.2);
            holder.thumb.setPadding(padding, paddingTop, padding, paddingTop);

        } else if (mediaType == 3) {
            // video, shown with a play overlay
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.thumb.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_divider));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_1);
            holder.thumb.setPadding(0, padding, 0, padding);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!TextUtils.isEmpty(item.getStorageKey())) {
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getStorageKey())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);
            } else if (!TextUtils.isEmpty(item.getFilePath())) {
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getFilePath())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageDrawable(null);
            }
        } else {
            // Any other media type is treated as a downloadable file: an orange-tinted download
            // icon with the larger size_45 padding, again clearing Glide first.
            Drawable drawable = UiUtils.getTintedDrawableFromColorRes(context, R.drawable.file_download_icon, R.color.orange);
            Glide.with(holder.thumb.getContext().getApplicationContext()).clear(holder.thumb);
            holder.thumb.setImageDrawable(drawable);
            holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_45);
            int paddingTop = (int) (padding * 1.2);
            holder.thumb.setPadding(padding, paddingTop, padding, paddingTop);
        }
        // A new listener captures this row's item and position, replacing whatever listener the
        // recycled view held.
        holder.itemView.setOnClickListener(new GalleryItemClickListener(this, item, position));
    }

    class GalleryItemClickListener implements View.OnClickListener {
        final GalleryAdapter2 adapter;
        final DiaryAttachment item;
        final int position;

        GalleryItemClickListener(GalleryAdapter2 adapter, DiaryAttachment item, int position) {
            this.adapter = adapter;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int mediaType = item.mediaType;

            if (mediaType == 1) {
                // Images open in the activity's gallery at the tapped position, which is the one
                // captured at bind time.
                adapter.activity.openGallery(position);
            } else if (mediaType == 2 || mediaType == 3) {

                // Audio and video go to FileUtils.openUrl with both the local path and the remote
                // key.
                FileUtils.openUrl(v.getContext(), item.getFilePath(), item.getRemoteKey());

            } else {
                // When checkReadWritePermissions returns true, the file opens at once; the
                // PermissionCallback passed to the same call opens it when onPermissionResult
                // reports a grant.
                if (adapter.activity.getActivity().checkReadWritePermissions(new PermissionCallback(this, v))) {
                    adapter.openAttachment(v, item);
                }
            }

        }

        /**
         * Carries the tapped view so the download can start from it after the permission prompt;
         * it reads item from the enclosing listener.
         */
        class PermissionCallback implements BaseActivity.PermissionListener {
            final GalleryItemClickListener listener;
            final View view;

            PermissionCallback(GalleryItemClickListener listener, View view) {
                this.listener = listener;
                this.view = view;
            }

            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) {
                    listener.adapter.openAttachment(view, item);
                }
            }
        }
    }

    /**
     * Shared by the immediate path and the permission-callback path, so both download and open the
     * same way from path, remote key and media type.
     */
    final void openAttachment(View view, @NonNull DiaryAttachment attachment) {
        FileUtils.downloadAndOpen(view.getContext(), view, attachment.getFilePath(), attachment.getRemoteKey(), attachment.getMediaType());
    }

    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView title, count;
        protected ImageView thumb, playIcon;
        protected View itemView;

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            title = itemView.findViewById(R.id.title);
            count = itemView.findViewById(R.id.count);

            thumb = itemView.findViewById(R.id.thumb);
            playIcon = itemView.findViewById(R.id.ivPlay);

            Resources resources = itemView.getContext().getResources();
            int margin = resources.getDimensionPixelSize(R.dimen.size_10);
            int gap = margin * 3;

            int width = resources.getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams params = thumb.getLayoutParams();
            // Height is half the screen width after removing three size_10 margins: 1080 px wide
            // with a 30 px margin gives (1080 - 90) / 2 = 495 px.
            params.height = (width - gap) / 2;

            // Bind never touches these views, the title or the count, so they are hidden once here
            // instead of on each bind.
            itemView.findViewById(R.id.view1).setVisibility(View.GONE);
            itemView.findViewById(R.id.view2).setVisibility(View.GONE);

            title.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
        }
    }
}
