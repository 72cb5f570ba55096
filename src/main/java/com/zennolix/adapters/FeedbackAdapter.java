/*
 * Shows a chat-style thread of feedback comments taken from a FeedbackView. That view also
 * supplies the session user, a read-only flag, a Context and the callbacks for avatar and reply
 * taps. Binding picks one of two looks per row by comparing the comment's userId with the session
 * user. Incoming comments sit on the left with sender name, role and, unless read-only, an avatar
 * and a reply button. The user's own comments sit on the right with paper and recipient text.
 * Because holders are recycled, every bind resets each view that the other branch may have
 * changed.
 */
package com.zennolix.adapters;

import app.util.UiUtils;
import app.util.ImageUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.feedback.FeedbackView;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.FeedbackData;

import java.util.ArrayList;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    private FeedbackView feedbackScreen;

    public FeedbackAdapter(FeedbackView feedbackScreen) {
        this.feedbackScreen = feedbackScreen;
    }

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position)
    {
        if(feedbackScreen==null)
            return;

        // Items are read by position from the screen's list on each bind; an element that is not
        // FeedbackData fails the cast.
        final FeedbackData feedbackData = (FeedbackData) feedbackScreen.getFeedbackItems().get(position);

        // A null or empty description becomes an empty string, so the text builders below never
        // receive null.
        String message = TextUtils.isEmpty(feedbackData.description) ? "" : feedbackData.description;

        if(feedbackData.attachment!=null)//has attachment
        {
            //show attachment image view
            SpannableStringBuilder builder = new SpannableStringBuilder(message);

            // The newline is added only after real text, so the icon starts its own line; with no
            // description, the icon is the first thing shown.
            if (message.length() > 0)
                builder.append("\n");
            builder.append("   ");//placeholder characters for the attachment icon

            //show attach icon
            Drawable clipIcon = ContextCompat.getDrawable(holder.descriptionText.getContext(), R.drawable.attachment);
            // ImageSpan draws the drawable within its bounds, so without setting them to the
            // intrinsic size the icon would take no space.
            clipIcon.setBounds(0, 0, clipIcon.getIntrinsicWidth(), clipIcon.getIntrinsicHeight());

            //attach drawable
            builder.setSpan(new ImageSpan(clipIcon, DynamicDrawableSpan.ALIGN_BOTTOM), builder.length()-3, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            //create attachment text
            String attachmentText = " Attachment";
            SpannableString attachSpannable = new SpannableString(attachmentText);

            attachSpannable.setSpan(new RelativeSizeSpan(0.85f), 0, attachSpannable.length(), 0);//size
            attachSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, attachSpannable.length(), 0);//color

            //show it
            builder.append(attachSpannable);
            holder.descriptionText.setText(builder);
        }else
            holder.descriptionText.setText(message);

        //date
        holder.dateText.setText(feedbackData.date);

        // Hidden first on every bind; only the incoming, not read-only branch shows it again, so a
        // recycled holder never keeps a reply button from another row.
        holder.replyButton.setVisibility(View.GONE);

        //incoming comment
        if(feedbackData.userId != feedbackScreen.getSession().getUserId())//if comment is not posted by login user
        {
            holder.createdByText.setText(feedbackData.createdBy);//show creator i.e. sender name

            //show avatar unless the screen is read-only
            if(feedbackScreen.isReadOnly()) {
                holder.avatarView.setVisibility(View.GONE);
            }
            else
            {
                //show reply view
                holder.replyButton.setVisibility(View.VISIBLE);

                holder.avatarView.setVisibility(View.VISIBLE);
                String profileImageUrl = feedbackData.profileImage;
                ImageUtils.loadProfileImageSized(holder.avatarView, profileImageUrl, 200);
            }

            holder.paperText.setVisibility(View.GONE);//hide paper

            //user role
            holder.roleText.setVisibility(View.VISIBLE);
            holder.roleText.setText(feedbackData.role);

            //layout from left to right
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)//API 17
                ((RelativeLayout.LayoutParams) holder.commentLayout.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            else//API 16
                ((RelativeLayout.LayoutParams) holder.commentLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            //bg for  incoming
            holder.commentLayout.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);

            //set padding of comment layout
            holder.commentLayout.setPadding((int) (4.2 * holder.padding), holder.padding, holder.padding, holder.padding);
        }//for incoming comment
        else//Outgoing comment i.e. posted by logged-in user
        {
            holder.createdByText.setText("You");
            holder.avatarView.setVisibility(View.GONE);//hide avatar

            holder.roleText.setVisibility(View.GONE);//hide user role

            //paper and send to
            holder.paperText.setVisibility(View.VISIBLE);

            boolean hasSubject = !TextUtils.isEmpty(feedbackData.paper);
            boolean hasSendTo = !TextUtils.isEmpty(feedbackData.sendTo);

            // Both values give one combined line, either one alone gives its own label, and with
            // neither the line is hidden.
            if(hasSubject && hasSendTo)
                holder.paperText.setText("Paper: "+feedbackData.paper+", Send To: "+feedbackData.sendTo);
            else if(hasSubject)
                holder.paperText.setText("Paper: "+feedbackData.paper);
            else if(hasSendTo)
                holder.paperText.setText("Send To: "+feedbackData.sendTo);
            else
                holder.paperText.setVisibility(View.GONE);

            //align to the right
            ((RelativeLayout.LayoutParams) holder.commentLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            //bg for outgoing
            holder.commentLayout.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);

            //set padding of comment layout
            holder.commentLayout.setPadding(holder.padding, holder.padding, (int) (4.2 * holder.padding), holder.padding);
        }

        // Listeners are set again on each bind so they capture this row's feedbackData rather than
        // the one the holder showed before.
        holder.commentLayout.setOnClickListener(view -> {

            // Comments without an attachment ignore taps on the bubble.
            if(feedbackData.attachment==null)
                return;

            // The bubble is dimmed and unclickable for 150 ms, so a quick second tap does not
            // start the attachment screen twice.
            holder.commentLayout.setClickable(false);
            holder.commentLayout.setAlpha(0.5f);

            holder.commentLayout.postDelayed(() -> {
                holder.commentLayout.setClickable(true);
                holder.commentLayout.setAlpha(1.0f);
            }, 150);

            // ShowAttachments reads a list of attachments under "images", so the single attachment
            // is wrapped in a one-element list.
            ArrayList<DiaryAttachment> urlList = new ArrayList<>();
            urlList.add(feedbackData.attachment);

            //show attachment in image view
            Intent showImageIntent = new Intent(feedbackScreen.getContext(), ShowAttachments.class).putExtra("images", urlList);
            feedbackScreen.getContext().startActivity(showImageIntent);
        });

        // Tapping an avatar passes its image and sender name to the screen's setFilter; the avatar
        // is visible only on incoming rows when the screen is not read-only.
        holder.avatarView.setOnClickListener(v -> {
            feedbackScreen.setFilter(feedbackData.profileImage, feedbackData.createdBy);
        });
        UiUtils.showWords(holder.itemView);

        holder.replyButton.setOnClickListener(v -> {

            // This uses the same 150 ms dim-and-disable pattern as the bubble, then hands the
            // whole comment to onFeedbackSelected.
            v.setClickable(false);
            v.setAlpha(0.5f);

            v.postDelayed(() -> {
                v.setClickable(true);
                v.setAlpha(1.0f);
            }, 150);

            feedbackScreen.onFeedbackSelected(feedbackData);
        });
    }

    @Override
    public int getItemCount() {
        // A null screen gives zero rows, which also keeps onBindViewHolder's early return from
        // being reached in normal use.
        return (feedbackScreen==null)? 0 : feedbackScreen.getFeedbackItems().size();
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        Context context = viewGroup.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.mschool_feedback_row, viewGroup, false);

        return new FeedbackViewHolder(itemView);
    }

    protected static class FeedbackViewHolder extends RecyclerView.ViewHolder {

        private MyTextView roleText, createdByText, paperText, dateText, descriptionText;
        private RelativeLayout commentLayout;
        private ImageView avatarView, replyButton;
        private int padding;

        public FeedbackViewHolder(View itemView) {
            super(itemView);

            Resources resources = itemView.getResources();
            // One dimension resource is the base unit for all four paddings set during binding.
            padding = resources.getDimensionPixelSize(R.dimen.size_5);

            //description
            descriptionText = (MyTextView) itemView.findViewById(R.id.description);

            //date
            dateText =  (MyTextView) itemView.findViewById(R.id.tvDate);

            //user role
            roleText =  (MyTextView) itemView.findViewById(R.id.tvRole);

            //creator name
            createdByText =  (MyTextView) itemView.findViewById(R.id.tvCreatedBy);

            //paper
            paperText =  (MyTextView) itemView.findViewById(R.id.tvPaper);

            //comment layout
            commentLayout = (RelativeLayout) itemView.findViewById(R.id.rlComment);

            //avatar
            avatarView = (ImageView)itemView.findViewById(R.id.ivAvatar);

            //reply
            replyButton = (ImageView)itemView.findViewById(R.id.ivReply);

            //set comment view width
            int displayWidth = resources.getDisplayMetrics().widthPixels;
            // The bubble width is fixed at 70% of the screen width in pixels, for example 756 px
            // on a 1080 px wide display, so left or right placement leaves a visible gap.
            commentLayout.getLayoutParams().width = (int)(0.7*displayWidth);
        }
    }
}
