/*
 * Shows a two-column grid of gallery cards, each with a title, a thumbnail loaded through Glide,
 * and either a photo count or a play icon. The constructor chooses the data source: an
 * AlmanacUpdatesView gives event albums with photo counts, and an EclassView gives content items
 * marked with a play icon. Each item is a string map read by key, and a tap is passed back to the
 * same source that supplied the list.
 */
package com.zennolix.adapters;

import com.bumptech.glide.request.RequestOptions;
import almanac.updates.mvp.AlmanacUpdatesView;
import app.eclasses.EclassView;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    private AlmanacUpdatesView photoView;
    private EclassView photoSource;
    /**
     * True only in album mode. It picks the list, the card style, and the click target, so all
     * three always come from the same source.
     */
    private boolean usesAltSource = false;

    public GalleryAdapter(EclassView source) {
        photoSource = source;
    }

    public GalleryAdapter(AlmanacUpdatesView source) {
        photoView = source;
        usesAltSource = true;
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, int position) {
        // Each mode checks only its own source for null, matching getItemCount, which reports zero
        // rows when that source is missing.
        if (usesAltSource && photoView == null) return;
        if (!usesAltSource && photoSource == null) return;
        final HashMap<String, String> item = (usesAltSource ? photoView.getGallery() : photoSource.getContentItems()).get(position);
        holder.title.setText(item.get("title"));
        if (usesAltSource) {
            // "photo_count" must be a numeric string or parseInt throws. Only counts above 1 are
            // plural, so 0 shows "0 photo" and 3 shows "3 photos".
            int photoCount = Integer.parseInt(item.get("photo_count"));
            holder.count.setText(photoCount + (photoCount > 1 ? " photos" : " photo"));
        } else {
            // Content cards show the play icon instead of the count. Both visibilities are only
            // ever set one way here, so a recycled holder keeps the state from its last bind.
            holder.count.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(item.get("image_name"))) {
            // The thumbnail is center-cropped to a square whose side is the thumb's current
            // laid-out height. An empty image URL clears the view so a recycled row does not keep
            // an older picture.
            com.bumptech.glide.Glide
                    .with(holder.thumb.getContext().getApplicationContext())
                    .load(item.get("image_name"))
                    .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                    .into(holder.thumb);
        } else holder.thumb.setImageDrawable(null);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disables the card for 100 ms after a tap so a quick double tap does not open the
                // same item twice.
                view.setClickable(false);
                if (usesAltSource)
                    photoView.openEvent(item);
                else photoSource.openContent(item);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 100);
            }
        });
    }

    @Override
    public int getItemCount() {
        return usesAltSource ? (photoView == null ? 0 : photoView.getGallery().size()) : (photoSource == null ? 0 : photoSource.getContentItems().size());
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mgallery_item_row, parent, false);
        return new GalleryViewHolder(itemView);
    }

    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView title, count;
        protected ImageView thumb, playIcon;
        protected View rootView;

        public GalleryViewHolder(View view) {
            super(view);
            rootView = view;
            title = view.findViewById(R.id.title);
            count = view.findViewById(R.id.count);
            thumb = view.findViewById(R.id.thumb);
            playIcon = view.findViewById(R.id.ivPlay);
            Resources resources = view.getContext().getResources();
            // Sizes the thumbnail for two columns separated by three gaps of size_10. For example,
            // a 1080 px screen with 30 px gaps gives (1080 - 90) / 2 = 495 px.
            int horizontalPadding = resources.getDimensionPixelSize(R.dimen.size_10) * 3, width = resources.getDisplayMetrics().widthPixels;
            thumb.getLayoutParams().height = (width - horizontalPadding) / 2;
        }
    }
}
