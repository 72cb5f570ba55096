/*
 * Lists visitor records from VisitorListView in one of two row layouts chosen by the signed-in
 * user's role. Role id 17 gets the detailed layout with verification, card id, in/out time and
 * contact person; other roles get the simple layout with the visiting date. Both layouts show
 * address and purpose as expandable text, plus an attachment marker when a photo or document
 * exists. Tapping a row opens ShowImages with the visitor's photo and document. In the detailed
 * layout, the verification icon also shows a tooltip, and at most one tooltip from this adapter is
 * open at a time.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.UiUtils;
import app.ui.FontManager;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.visitor.visitorlist.VisitorListView;
import com.zennolix.models.Visitor;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.HashMap;

public class VisitorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The host provides the visitor list and the home screen, which also supplies the user role
     * that decides the view type.
     */
    private VisitorListView fragment;

    public VisitorAdapter(VisitorListView visitorListView) {
        this.fragment = visitorListView;
    }

    /**
     * Holder for the simple layout, used for view type 2.
     */
    public class VisitorViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView nameText;
        protected MyTextView mobileText;
        protected MyTextView dateText;
        protected ReadMoreTextView addressText;
        protected ReadMoreTextView purposeText;
        protected MyTextView attachmentText;

        public VisitorViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.tvName);

            mobileText = view.findViewById(R.id.tvMobile);
            dateText = view.findViewById(R.id.tvDate);

            attachmentText = view.findViewById(R.id.tvAttachment);

            purposeText = view.findViewById(R.id.tvPurpose);
            addressText = view.findViewById(R.id.tvAddress);

            FontManager fontManager = FontManager.getInstance(view.getContext());
            purposeText.setTypeface(fontManager.robotoRegular);
            addressText.setTypeface(fontManager.robotoRegular);
        }
    }

    /**
     * Holder for the detailed layout, used for view type 1.
     */
    public class VisitorLoginViewHolder extends RecyclerView.ViewHolder {
        ImageView verifiedIcon;
        MyTextView nameText;
        MyTextView cardIdText;
        MyTextView inOutTimeText;
        MyTextView mobileText;
        MyTextView contactPersonText;
        MyTextView dateText;
        ReadMoreTextView addressText;
        ReadMoreTextView purposeText;
        MyTextView attachmentText;

        public VisitorLoginViewHolder(View view) {
            super(view);
            verifiedIcon = view.findViewById(R.id.ivVerified);

            ImageView avatarView = view.findViewById(R.id.ivAvatar);
            nameText = view.findViewById(R.id.tvName);
            cardIdText = view.findViewById(R.id.tvCardId);
            inOutTimeText = view.findViewById(R.id.tvInOutTime);
            mobileText = view.findViewById(R.id.tvMobile);
            contactPersonText = view.findViewById(R.id.tvContactPerson);
            dateText = view.findViewById(R.id.tvDate);

            attachmentText = view.findViewById(R.id.tvAttachment);

            purposeText = view.findViewById(R.id.tvPurpose);
            addressText = view.findViewById(R.id.tvAddress);

            FontManager fontManager = FontManager.getInstance(view.getContext());
            purposeText.setTypeface(fontManager.robotoRegular);
            addressText.setTypeface(fontManager.robotoRegular);
        }
    }

    /**
     * The last tooltip shown, kept so the next tap on any verification icon dismisses it before
     * showing another.
     */
    private SimpleTooltip tooltip;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the detailed layout, and every other value falls back to the simple
        // one.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visitor_login_items_row, parent, false);

            VisitorLoginViewHolder viewHolder = new VisitorLoginViewHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visitor_items_row, parent, false);

            VisitorViewHolder viewHolder = new VisitorViewHolder(view);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (fragment == null) {
            return;
        }

        // Both layouts read the same Visitor at this position; only the fields shown differ.
        final Visitor visitor = fragment.getVisitors().get(position);

        if (holder.getItemViewType() == 1) {
            final VisitorLoginViewHolder viewHolder = (VisitorLoginViewHolder) holder;

            // An isVerified of 2 hides the icon; 1 shows a blue check with the verified word, and
            // any other value shows a red cross with the not-verified word.
            viewHolder.verifiedIcon.setVisibility(visitor.isVerified == 2 ? View.GONE : View.VISIBLE);

            viewHolder.verifiedIcon.setImageResource(visitor.isVerified == 1 ? R.drawable.ic_blue_check : R.drawable.ic_red_cross);
            ((TextView) viewHolder.itemView.findViewById(R.id.tvVerified)).setText(visitor.isVerified == 1 ? R.string.word_verified : R.string.word_not_verified);
            UiUtils.showWords(viewHolder.itemView);

            viewHolder.nameText.setText(visitor.name);

            viewHolder.mobileText.setText(visitor.mobileNo);

            viewHolder.dateText.setText(visitor.createdDate);
            viewHolder.cardIdText.setText(visitor.cardId);

            // Joins the in and out times with a slash, so 09:30 and 11:00 give "09:30 / 11:00";
            // the text is blank only when both are empty.
            viewHolder.inOutTimeText.setText(TextUtils.isEmpty(visitor.inTime) && TextUtils.isEmpty(visitor.outTime) ?
                    "" : visitor.inTime + " / " + visitor.outTime);

            viewHolder.contactPersonText.setText(visitor.contactPerson);

            // Exceptions from the read-more text or labels are ignored, so the attachment marker
            // and click handlers are still bound.
            try {
                viewHolder.addressText.setText(visitor.address);
                viewHolder.purposeText.setText(visitor.purpose);
                applyReadMoreLabels(viewHolder.addressText);
                applyReadMoreLabels(viewHolder.purposeText);
            } catch (Exception e) {
            }

            // The attachment marker follows the same test as showGallery: it is hidden exactly
            // when neither a photo nor a document would be added to the gallery.
            if (TextUtils.isEmpty(visitor.photo) && TextUtils.isEmpty(visitor.documents)) {
                viewHolder.attachmentText.setVisibility(View.GONE);
            } else {
                viewHolder.attachmentText.setVisibility(View.VISIBLE);
            }

            viewHolder.itemView.setOnClickListener(view -> showGallery(view, visitor));

            // Dims and disables the icon for 150 ms, then restores it, so a quick double tap does
            // not build two tooltips.
            viewHolder.verifiedIcon.setOnClickListener(view -> {
                view.setClickable(false);
                view.setAlpha(0.5f);
                view.postDelayed(() -> {
                    view.setClickable(true);
                    view.setAlpha(1f);
                }, 150L);

                if (tooltip != null) {
                    tooltip.dismiss();
                }

                SimpleTooltip.Builder tooltipBuilder = new SimpleTooltip.Builder(fragment.getHomeScreen());
                tooltipBuilder.anchorView(view);
                // The tooltip text uses the same isVerified == 1 test as the icon and the verified
                // word.
                tooltipBuilder.text(visitor.isVerified == 1 ? "User Verified by Verification Code at the Out-time" : "User not Verified by Verification Code at the Out-time");
                tooltipBuilder.animated(true);
                tooltipBuilder.textColor(Color.WHITE);
                tooltipBuilder.gravity(Gravity.TOP);
                tooltipBuilder.animated(true);
                tooltipBuilder.transparentOverlay(true);

                tooltip = tooltipBuilder.build();
                tooltip.show();
            });
        } else {
            final VisitorViewHolder viewHolder = (VisitorViewHolder) holder;

            viewHolder.nameText.setText(visitor.name);

            viewHolder.mobileText.setText(visitor.mobileNo);

            // The simple layout shows visitingDate where the detailed one shows createdDate.
            viewHolder.dateText.setText(visitor.visitingDate);

            try {
                viewHolder.addressText.setText(visitor.address);
                viewHolder.purposeText.setText(visitor.purpose);
                applyReadMoreLabels(viewHolder.addressText);
                applyReadMoreLabels(viewHolder.purposeText);
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(visitor.photo) && TextUtils.isEmpty(visitor.documents)) {
                viewHolder.attachmentText.setVisibility(View.GONE);
            } else {
                viewHolder.attachmentText.setVisibility(View.VISIBLE);
            }

            viewHolder.itemView.setOnClickListener(view -> showGallery(view, visitor));
        }
    }

    private void applyReadMoreLabels(ReadMoreTextView readMoreTextView) {
        readMoreTextView.setTrimCollapsedText(" Read More");
        readMoreTextView.setTrimExpandedText(" Read Less");
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on the user role, not on the position, so every row in the list uses the
        // same layout.
        return fragment.getHomeScreen().userInfo.getRoleId() == 17 ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return fragment.getVisitors().size();
    }

    /**
     * Builds a gallery of up to two entries, the photo with media_type 1 and the document with
     * media_type 4, then opens ShowImages at the first entry with sharing allowed.
     */
    private void showGallery(View view, Visitor visitor) {
        if (fragment == null) {
            return;
        }

        ArrayList<HashMap<String, String>> gallery = new ArrayList<>();

        if (!TextUtils.isEmpty(visitor.photo)) {
            HashMap<String, String> hashMap = new HashMap<>();

            hashMap.put("image_name", visitor.photo);
            hashMap.put("media_type", "1");

            gallery.add(hashMap);
        }

        if (!TextUtils.isEmpty(visitor.documents)) {
            HashMap<String, String> hashMap = new HashMap<>();

            hashMap.put("image_name", visitor.documents);
            hashMap.put("media_type", "4");

            gallery.add(hashMap);
        }

        // With nothing to show, the tap is ignored and the row is not dimmed.
        if (gallery.size() == 0) {
            return;
        }

        // The row dims and ignores taps for 150 ms, so one tap starts one ShowImages activity.
        view.setClickable(false);
        view.setAlpha(0.5f);
        view.postDelayed(() -> {
            view.setAlpha(1f);
            view.setClickable(true);
        }, 150L);

        // ArrayList and HashMap are Serializable, so the list travels in the bundle under the
        // "gallery" key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("gallery", gallery);

        fragment.getHomeScreen().startActivity(new Intent(fragment.getHomeScreen(), ShowImages.class)
                .putExtra("position", 0)
                .putExtra("allow_sharing", true)
                .putExtras(bundle));
    }
}
