/*
 * Shows a list of chat users in a RecyclerView, taking rows from one of two hosts. A
 * ChatUserListView host gives feedback rows with a date, an unread marker and a role or student
 * line. A ChatUserView host gives filtered pick rows with only a name and a student line. Each
 * constructor sets one host and leaves the other null, and binding, item count and the profile
 * dialog all branch on which host is non-null. Row taps go back to the host, and avatar taps open
 * a profile dialog, of which the adapter keeps one at a time.
 */
package com.zennolix.adapters;

import app.ui.FontManager;
import app.util.ImageUtils;
import app.util.UiUtils;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.feedback.ChatUserListView;
import com.zennolix.activities.feedback.ChatUserView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ChatUser;

public class ChatUserAdapter extends RecyclerView.Adapter<ChatUserAdapter.ChatUserViewHolder> {
    /**
     * Set only by the first constructor; the binding, counting and dialog code checks this field
     * first and falls back to chatListHost when it is null.
     */
    private ChatUserListView feedbackHost;
    private ChatUserView chatListHost;

    public ChatUserAdapter(ChatUserListView feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    public ChatUserAdapter(ChatUserView chatListHost) {
        this.chatListHost = chatListHost;
    }

    static protected class ChatUserViewHolder extends RecyclerView.ViewHolder {
        private MyTextView nameText;
        private MyTextView roleText;
        private MyTextView studentText;
        private MyTextView dateText;
        private ImageView avatarView;

        public ChatUserViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.tvName);
            roleText = view.findViewById(R.id.tvRole);
            studentText = view.findViewById(R.id.tvStudent);
            dateText = view.findViewById(R.id.tvDate);
            avatarView = view.findViewById(R.id.ivAvatar);
        }
    }

    /**
     * The profile dialog most recently opened by showMessageDialog, kept so the next call can
     * dismiss it first.
     */
    private Dialog dialog;

    @Override
    public void onBindViewHolder(@NonNull ChatUserViewHolder holder, int pos) {
        // Feedback rows show the date, style the name by read state, and show either a role line
        // or a student line depending on roleId.
        if (feedbackHost != null) {
            ChatUser chatUser = feedbackHost.getChatUsers().get(pos);

            ImageUtils.loadProfileImageSized(holder.avatarView, chatUser.image, 150);

            holder.dateText.setText(chatUser.createdDate);

            // An isRead of 0 gets a bold name followed by five spaces, and the last three spaces
            // are replaced by the unread_circle drawable; for example, a name of length 4 gives a
            // span of length 9, and the image covers indices 6 to 9.
            if (chatUser.isRead == 0) {
                SpannableStringBuilder span = new SpannableStringBuilder(chatUser.name);
                span.append("     ");

                Drawable drawable = ContextCompat.getDrawable(feedbackHost.getContext(), R.drawable.unread_circle);
                // The drawable needs bounds before an ImageSpan can draw it, and its intrinsic
                // size keeps the circle at its resource size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                span.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), span.length() - 3,
                        span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.nameText.setText(span);

                holder.nameText.setTypeface(FontManager.getInstance(feedbackHost.getContext()).robotoBold);
            } else {
                // This branch resets the typeface and plain text because a recycled holder may
                // still carry the bold span from an unread row.
                holder.nameText.setTypeface(FontManager.getInstance(feedbackHost.getContext()).robotoRegular);

                holder.nameText.setText(chatUser.name);
            }

            // A roleId of 5 swaps the role line for the student line; the class section is
            // appended only when it is non-empty and not the literal text "null", so student X in
            // section 5-B reads "X - 5-B".
            if (chatUser.roleId == 5) {
                holder.roleText.setVisibility(View.GONE);

                holder.studentText.setVisibility(View.VISIBLE);
                holder.studentText.setText(!TextUtils.isEmpty(chatUser.classSection) && !chatUser.classSection.equalsIgnoreCase("null") ? chatUser.studentName +
                        " - " + chatUser.classSection : chatUser.studentName);
            } else {
                holder.roleText.setVisibility(View.VISIBLE);

                holder.roleText.setText(chatUser.role);

                holder.studentText.setVisibility(View.GONE);
            }

            // Disabling the row for 150 ms drops repeated taps, so a quick double tap calls
            // openReply once.
            holder.itemView.setOnClickListener(view -> {
                view.setClickable(false);
                view.postDelayed(() -> view.setClickable(true), 150L);

                feedbackHost.openReply(chatUser);
            });

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessageDialog(chatUser.image, chatUser.name);
                }
            });
        } else {
            // Pick-list rows have no date and no read state, always use the regular typeface, and
            // always show the student line.
            ChatUser chatUser = chatListHost.getFilteredUserList().get(pos);

            ImageUtils.loadProfileImageSized(holder.avatarView, chatUser.image, 150);

            holder.dateText.setVisibility(View.GONE);

            holder.nameText.setTypeface(FontManager.getInstance(chatListHost.getContext()).robotoRegular);

            holder.nameText.setText(chatUser.name);

            holder.roleText.setVisibility(View.GONE);

            holder.studentText.setVisibility(View.VISIBLE);
            holder.studentText.setText(!TextUtils.isEmpty(chatUser.classSection) && !chatUser.classSection.equalsIgnoreCase("null") ? chatUser.studentName +
                    " - " + chatUser.classSection : chatUser.studentName);

            holder.itemView.setOnClickListener(view -> {
                view.setClickable(false);
                view.postDelayed(() -> view.setClickable(true), 150L);

                chatListHost.onChatUserSelected(chatUser);
            });

            holder.avatarView.setOnClickListener(view -> showMessageDialog(chatUser.image, chatUser.name));
        }
    }

    /**
     * Dismisses any profile dialog still showing before opening a new one, using the context of
     * whichever host is set.
     */
    public void showMessageDialog(String imageName, String name) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = UiUtils.showProfileDialog(feedbackHost == null ? chatListHost.getContext() : feedbackHost.getContext(), imageName, name);
    }

    @Override
    public int getItemCount() {
        // Sizes the same list that onBindViewHolder reads for the active host.
        return (feedbackHost == null ? chatListHost.getFilteredUserList() : feedbackHost.getChatUsers()).size();
    }

    @NonNull
    @Override
    public ChatUserAdapter.ChatUserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ChatUserViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mchat_user_list_item,
                viewGroup, false));
    }
}
