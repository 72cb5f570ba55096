/*
 * Renders a NewsLetterView's list of DiaryRequest posts, read from host.getNewsList() on each
 * count and bind. Each row gets a title built from spans: a bold poster title, an optional class,
 * a grey section and an audience suffix that depends on the user's role. Below it sit a body
 * parsed from HTML with an optional attachment count, a formatted date and a tinted circle with
 * the section's first letter. Tapping a row hands the item back to host.openAttachments.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryRequest;

import newsletter.NewsLetterView;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    NewsLetterView host;
    /**
     * Position in the ten-color cycle used by applyTintColor; it is adapter-wide state, not stored
     * per row.
     */
    private int colorIndex=0;
    public MessageAdapter(NewsLetterView activity) {
        this.host = activity;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(host == null)return 0;
        return host.getNewsList().size();
    }
    /**
     * Colors follow the order in which rows are bound, not their positions: each call uses the
     * current index and then advances it, wrapping back to 0 after 9. A row scrolled away and
     * bound again can therefore get a different color.
     */
    private void applyTintColor(@NonNull MessageViewHolder holder,@NonNull Context context){
        if(colorIndex == 10){
            colorIndex = 0;
        }
        if(colorIndex == 0){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorPrimary));
        }
        else if(colorIndex == 1){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.orange));
        }
        else if(colorIndex == 2){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_blue_dark));
        }
        else if(colorIndex == 3){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_green_light));
        }
        else if(colorIndex == 4){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_orange_light));
        }
        else if(colorIndex == 5){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_blue_bright));
        }
        else if(colorIndex == 6){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_orange_dark));
        }

        else if(colorIndex == 7){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_green_dark));
        }
        else if(colorIndex == 8){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  android.R.color.holo_purple));
        }
        else if(colorIndex == 9){
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context,  R.color.present));
        }else{
            holder.indiCircle.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.absent));
        }
        colorIndex++;
    }
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        if(host == null) return;
        DiaryRequest item = host.getNewsList().get(position);

        SpannableString title = new SpannableString(item.title.trim());
        // SPAN_INCLUSIVE_EXCLUSIVE keeps text appended after the title out of the bold span.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        builder.append(" posted ");

        // The class part is skipped when className is empty or the literal text "null", and it
        // ends with a newline so the section starts a second line.
        if (!TextUtils.isEmpty(item.className) && !item.className.equalsIgnoreCase("null")) {
            builder.append("in " +  item.className+"\n");
        }
        SpannableString sectionName = new SpannableString(item.sectionName);
        sectionName.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), 0, sectionName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(sectionName);
        int role = host.getHomeScreen().userInfo.getRoleId();
        // Roles 4 and 5 and posts with page 1 get no audience suffix. Otherwise description wins,
        // then page 5 means Parents and anything else means Teachers; for example, role 2, page 5
        // and an empty description append " for Parents".
        if(role != 5 &&
                role != 4 && item.page !=1){
            if(!TextUtils.isEmpty(item.description)){
                builder.append(" for " +item.description);

            }else if(item.page == 5){
                builder.append(" for Parents");

            }else{
                builder.append(" for Teachers");
            }            
        }
        holder.title.setText(builder);
        // sessionId holds the body text; newlines become <br> so they survive HTML parsing, which
        // collapses plain whitespace.
        String desc = TextUtils.isEmpty(item.sessionId) ? "" : item.sessionId.replaceAll("\n", "<br>");
        Spanned spanned;
        // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(desc);
        }

        if (item.attachments.size() > 0) {
            int size = item.attachments.size();
            SpannableStringBuilder bldr = new SpannableStringBuilder(spanned);
            // A newline separates the body from the attachment line only when there is body text.
            if (desc.length() > 0) {
                bldr.append("\n");
            }
            bldr.append("   ");
            Drawable drawable = ContextCompat.getDrawable(holder.title.getContext(), R.drawable.attachment);
            // Bounds must be set before the drawable goes into an ImageSpan, or it draws with zero
            // size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // The image span covers the three spaces just appended, so the attachment icon sits
            // before the count: 2 attachments give the icon and then "2 Attachments", and 1 gives
            // "1 Attachment".
            bldr.setSpan(imageSpan, bldr.length() - 3, bldr.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            bldr.append("" + size + (size > 1 ? " Attachments" : " Attachment"));
            holder.subTitle.setText(bldr);

        } else {
            holder.subTitle.setText(spanned);
        }


        holder.ago.setText(item.date);
        // Shows the first character of sectionName, which must be non-empty here.
        holder.indiCircle.setText("" + item.sectionName.charAt(0));

        Context context = holder.title.getContext();

        holder.title.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

        applyTintColor(holder,context);

        // item.subject is passed to AlmanacAdapter.formatDateTime; an empty result hides the date
        // view, and the else branch makes it visible again for recycled rows.
        String date = AlmanacAdapter.formatDateTime(item.subject);

        if (TextUtils.isEmpty(date)) {
            holder.date.setVisibility(View.GONE);
        } else {


            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(date);
        }

        // The anonymous listener captures this bind's item, so a recycled view opens the post it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openAttachments(item);
            }
        });
    }

    protected static class MessageViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView title, subTitle, ago, date, indiCircle;
        protected View itemView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            title = itemView.findViewById(R.id.title);
            subTitle = itemView.findViewById(R.id.subTitle);
            ago = itemView.findViewById(R.id.ago);
            date = itemView.findViewById(R.id.date);
            indiCircle = itemView.findViewById(R.id.indiCircle);
            // Body text may run very long, while the title is capped at five lines.
            subTitle.setMaxLines(1000);
            title.setMaxLines(5);
        }
    }
}
