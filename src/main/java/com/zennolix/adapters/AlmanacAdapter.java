/*
 * Shows the entries returned by host.getAlmanacList() in two row layouts, reading that list afresh
 * on every count and bind, so whoever changes the list must notify the adapter. Entries of type 6
 * become event rows with a day and month badge and up to five round attachment thumbnails. All
 * other entries become standard rows with a title, an HTML body, an attachment count, a tinted
 * indicator circle, optional delete and edit buttons and an optional approve/reject strip. Delete
 * goes to AlmanacActionListener, edit starts AddMoreImage, and approve/reject opens a reason
 * dialog that reports to ActivityPresenter.changeStatus.
 */
package com.zennolix.adapters;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.activity.ActivityView;
import app.util.Logger;
import app.util.UiUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.CEOLogin.approvals.leaves.ActivityPresenter;
import com.zennolix.activities.creation.AddMoreImage;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlmanacAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every standard-row bind and advanced once per bind by applyTint, so a row's
     * indicator colour follows the order of bind calls rather than its position.
     */
    private int colorIndex = 0;
    ActivityView host;
    private boolean readOnly;
    private boolean editVisible;
    private AlmanacActionListener actionListener;
    /**
     * Set only by the two-argument constructor; while it is null, every approve/reject strip stays
     * hidden.
     */
    private ActivityPresenter approvalListener;

    /**
     * Resolved only in the two-argument constructor and otherwise left at 0; they are read only
     * while binding the approve/reject strip, which needs approvalListener from that same
     * constructor.
     */
    private int presentColor, absentColor;


    public AlmanacAdapter(ActivityView host) {
        this.host = host;
    }

    public AlmanacAdapter(ActivityView host, ActivityPresenter approvalListener) {
        this.host = host;
        this.approvalListener = approvalListener;
        absentColor = ContextCompat.getColor(host.getHomeScreen(), R.color.absent);
        presentColor = ContextCompat.getColor(host.getHomeScreen(), R.color.present);
    }

    public void setActionListener(AlmanacActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditVisible(boolean editVisible) {
        this.editVisible = editVisible;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public int getItemCount() {
        // A null host gives an empty list, which matches the early return in onBindViewHolder.
        return host == null ? 0 : host.getAlmanacList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 6 maps to view type 1 (event layout) and every other type to 2; onCreateViewHolder
        // and onBindViewHolder must keep the same split, or the holder casts fail.
        return host.getAlmanacList().get(position).type == 6 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (host == null)
            return;

        final Almanac almanac = host.getAlmanacList().get(position);

        // Event rows reuse Almanac fields: homework is the title, attachmentUrl the date line and
        // thumbnail a yyyy-MM-dd date split into the badge.
        if (almanac.type == 6) {
            final AlmanacEventViewHolder holder = (AlmanacEventViewHolder) viewHolder;
            holder.titleText.setText(almanac.homework);
            holder.dateText.setText(almanac.attachmentUrl);
            // A thumbnail that is empty or not in yyyy-MM-dd form leaves both badge texts blank
            // instead of throwing.
            holder.dayText.setText(formatDay(almanac.thumbnail));
            holder.monthText.setText(formatMonthYear(almanac.thumbnail));
            // Even positions get white and odd positions a light grey, so neighbouring rows
            // alternate.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.parseColor("#FFF9F9F9"));

            // almanac.rank is passed as the tint of the badge circle behind the day number.
            Drawable d = UiUtils.getTintedDrawable(R.drawable.circle, almanac.rank, holder.itemView.getContext());
            UiUtils.setViewBackground(holder.dayText, d);

            if (almanac.getImages().size() > 0) {
                // Every slot is hidden first because holders are recycled; loadAttachmentImage
                // makes visible again only the slots it fills. For example, with 3 images slots
                // 1–3 show and slots 4–5 stay gone.
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.image1.setVisibility(View.GONE);
                holder.image2.setVisibility(View.GONE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.image5.setVisibility(View.GONE);

                // With more than five images only the first five are shown.
                if (almanac.getImages().size() >= 5) {
                    loadAttachmentImage(holder.image1, almanac.getImages().get(0));
                    loadAttachmentImage(holder.image2, almanac.getImages().get(1));
                    loadAttachmentImage(holder.image3, almanac.getImages().get(2));
                    loadAttachmentImage(holder.image4, almanac.getImages().get(3));
                    loadAttachmentImage(holder.image5, almanac.getImages().get(4));

                } else if (almanac.getImages().size() == 4) {

                    loadAttachmentImage(holder.image1, almanac.getImages().get(0));
                    loadAttachmentImage(holder.image2, almanac.getImages().get(1));
                    loadAttachmentImage(holder.image3, almanac.getImages().get(2));
                    loadAttachmentImage(holder.image4, almanac.getImages().get(3));

                    holder.image5.setVisibility(View.GONE);

                } else if (almanac.getImages().size() == 3) {

                    loadAttachmentImage(holder.image1, almanac.getImages().get(0));
                    loadAttachmentImage(holder.image2, almanac.getImages().get(1));
                    loadAttachmentImage(holder.image3, almanac.getImages().get(2));

                    holder.image4.setVisibility(View.GONE);
                    holder.image5.setVisibility(View.GONE);

                } else if (almanac.getImages().size() == 2) {

                    loadAttachmentImage(holder.image1, almanac.getImages().get(0));
                    loadAttachmentImage(holder.image2, almanac.getImages().get(1));

                    holder.image3.setVisibility(View.GONE);
                    holder.image4.setVisibility(View.GONE);
                    holder.image5.setVisibility(View.GONE);

                } else {

                    loadAttachmentImage(holder.image1, almanac.getImages().get(0));
                    holder.image2.setVisibility(View.GONE);
                    holder.image3.setVisibility(View.GONE);
                    holder.image4.setVisibility(View.GONE);
                    holder.image5.setVisibility(View.GONE);
                }

            } else {
                holder.imageLayout.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking an event row opens ShowAttachments with the whole image list, and
                    // only when there is at least one image.
                    if (almanac.getImages().size() > 0) {
                        host.getHomeScreen().startActivity(new Intent(host.getHomeScreen(), ShowAttachments.class)
                                .putExtra("images", almanac.images));
                    }
                }
            });

            // Returning here keeps event rows out of the standard-row code below, whose cast to
            // AlmanacViewHolder would fail for them.
            return;
        }

        final AlmanacViewHolder holder = (AlmanacViewHolder) viewHolder;

        // For users with role id 4 or 5 the title always leaves out the note/remarks suffix.
        if (host.getHomeScreen().userInfo.getRoleId() == 4 || host.getHomeScreen().userInfo.getRoleId() == 5) {
            holder.titleText.setText(almanac.getSubject() + " posted by " + almanac.getSessionName());
        } else {
            // The suffix is added only when note is non-empty and not the literal text "null" (any
            // case); it reads " for " plus note in upper case, "-" and remarks.
            if (!TextUtils.isEmpty(almanac.note) && !almanac.note.equalsIgnoreCase("null")) {
                holder.titleText.setText(almanac.getSubject() + " posted by " + almanac.getSessionName()
                        + " for " + almanac.note.toUpperCase() + "-" + almanac.remarks);
            } else {
                holder.titleText.setText(almanac.getSubject() + " posted by " + almanac.getSessionName());
            }
        }

        // Newlines become <br> before parsing, because Html.fromHtml would otherwise fold them
        // into spaces and run the lines together.
        String html = TextUtils.isEmpty(almanac.getHomework()) ? "" : almanac.getHomework().replaceAll("\n", "<br>");
        Spanned spanned;

        // API 24 and above take the explicit compact mode; older devices use the one-argument
        // overload, the only one they have.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(html);
        }

        if (almanac.getImages().size() > 0) {

            int size = almanac.images.size();

            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

            // A newline is added only after non-empty text, so a body that is only attachments
            // starts with the icon instead of a blank line.
            if (html.length() > 0) {
                ssb.append("\n");
            }

            // The three spaces are placeholders; the ImageSpan below covers exactly these last
            // three characters with the attachment icon.
            ssb.append("   ");

            Drawable d = ContextCompat.getDrawable(holder.titleText.getContext(), R.drawable.attachment);
            // An ImageSpan needs drawable bounds; the icon's intrinsic size is used.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            // Replace blank spaces with image icon
            ssb.setSpan(new ImageSpan(d), ssb.length() - 3, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // For example, 2 images give the icon followed by "2 Attachments", and 1 image gives
            // "1 Attachment".
            ssb.append(size + (size > 1 ? " Attachments" : " Attachment"));

            holder.subTitleText.setText(ssb);

        } else {
            holder.subTitleText.setText(spanned);
        }

        holder.agoText.setText(almanac.getDate());
        // The indicator circle shows the first character of the subject.
        holder.indicatorText.setText("" + almanac.getSubject().charAt(0));

        int tintColor;

        final Context context = holder.titleText.getContext();

        // getOrder() of 0 gives a dark grey title and any other value a lighter grey.
        if (almanac.getOrder() == 0) {
            tintColor = ContextCompat.getColor(context, R.color.dark_gray);
            holder.titleText.setTextColor(tintColor);
        } else {
            tintColor = ContextCompat.getColor(context, R.color.gray_767676);
            holder.titleText.setTextColor(tintColor);
        }

        applyTint(holder, context);

        // location is parsed as yyyy-MM-dd HH:mm:ss; an empty or unparseable value hides the date
        // line instead of showing blank space.
        String formattedDateTime = formatDateTime(almanac.location);

        if (TextUtils.isEmpty(formattedDateTime)) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(formattedDateTime);
        }

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.callActivityDetail(almanac);
            }
        });

        // Delete shows for every row in read-only mode; otherwise it shows only when flags is 1
        // and an action listener is set.
        if (readOnly || (almanac.flags == 1 && actionListener != null)) {
            // Moves the recycled row back to zero horizontal offset whenever the delete button is
            // shown.
            holder.itemView.setTranslationX(0f);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // editVisible applies to all rows alike; no per-entry check is made.
        if (editVisible) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }
        UiUtils.showWords(holder.itemView);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // With no listener the tap does nothing, not even the press feedback.
                if (actionListener == null) {
                    return;
                }
                // Show pressed state for ImageView
                view.setAlpha(0.5f);
                // The button drops to half alpha and fades back over 70 ms as press feedback, then
                // ignores taps for 200 ms so a double tap fires once.
                view.animate().alpha(1f).setDuration(70).start();

                // Prevent double clicks
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);

                // position is the value captured when the row was bound; if items move without a
                // rebind it may no longer match almanac.
                actionListener.onDeleteClicked(holder, position, almanac);
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if (actionListener == null) {
                    return;
                }

                view.setAlpha(0.5f);
                view.animate().alpha(1f).setDuration(70).start();
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);

                // Request code 2000 comes back to the home screen's onActivityResult; the current
                // images, homework text and logId are passed so the entry can be edited.
                host.getHomeScreen().startActivityForResult(new Intent(host.getHomeScreen(), AddMoreImage.class)
                        .putExtra("images", almanac.images)
                        .putExtra("description", almanac.homework)
                        .putExtra("log_id", almanac.logId), 2000);
            }
        });

        // The strip shows only with an approval listener and status 1, 2 or 3; returning here also
        // leaves the buttons' old click listeners in place, but the strip is hidden.
        if (approvalListener == null || (almanac.status != 1 && almanac.status != 2 && almanac.status != 3)) {
            holder.approveRejectLayout.setVisibility(View.GONE);
            return;
        }

        holder.approveRejectLayout.setVisibility(View.VISIBLE);

        // Status 2 turns the reject button into a plain "Rejected" label in the absent colour on a
        // transparent background, and hides approve.
        if (almanac.status == 2) {
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.approveButton.setVisibility(View.GONE);
            holder.rejectButton.setText("Rejected");
            holder.rejectButton.setTextColor(absentColor);
            holder.rejectButton.setBackgroundColor(Color.TRANSPARENT);

        } else if (almanac.status == 1) {
            holder.rejectButton.setVisibility(View.GONE);
            holder.approveButton.setVisibility(View.VISIBLE);
            holder.approveButton.setText("Approved");
            holder.approveButton.setTextColor(presentColor);
            holder.approveButton.setBackgroundColor(Color.TRANSPARENT);

        } else {

            // Status 3 is the only state where both buttons are shown as filled, actionable
            // buttons.
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.approveButton.setVisibility(View.VISIBLE);

            holder.rejectButton.setText(R.string.reject);
            holder.rejectButton.setTextColor(Color.WHITE);
            holder.rejectButton.setBackgroundColor(absentColor);

            holder.approveButton.setText(R.string.approve);
            holder.approveButton.setTextColor(Color.WHITE);
            holder.approveButton.setBackgroundColor(presentColor);
        }

        holder.approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Approve taps act only while status is 3, so the "Approved" label does nothing
                // when tapped.
                if (almanac.status == 3) {
                    v.setClickable(false);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                        }
                    }, 150);
                    showReasonDialog(holder.progressBar, position, true);
                }
            }
        });

        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                // Reject likewise opens the dialog only at status 3, although the 150 ms click
                // block above runs for any status.
                if (almanac.status == 3) {
                    showReasonDialog(holder.progressBar, position, false);
                }
            }
        });
    }

    /**
     * Asks for an optional reason and, on the positive button, calls approvalListener.changeStatus
     * with the row position, status 1 for approve or 2 for reject, and the entered text; cancel
     * does nothing. The dialog cannot be dismissed by back or outside taps.
     */
    private void showReasonDialog(final ProgressBar progressBar, final int position, final boolean approve) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(host.getHomeScreen());
        builder.cancelable(false);
        // The reason may be 0 to 250 characters, and the true flag in input() below lets the
        // positive button work with empty input.
        builder.inputRange(0, 250);
        builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The callback is left empty because the text is read from the input field when the
        // positive button is pressed.
        builder.input("Enter reason", "", true, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
            }
        });

        builder.negativeText(R.string.cancel);
        builder.positiveText(approve ? R.string.approve : R.string.reject);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                EditText editText = dialog.getInputEditText();

                Logger.log(editText.getText().toString());

                if (approve) {
                    // An empty field is sent as "", so changeStatus always gets a non-null reason.
                    approvalListener.changeStatus(progressBar, position, 1, editText.length() >= 1 ? editText.getText().toString() : "");
                } else {
                    approvalListener.changeStatus(progressBar, position, 2, editText.length() >= 1 ? editText.getText().toString() : "");
                }
            }
        });
        builder.show();
    }

    // Cycles the indicator circle through ten tint colors, one per bound row
    private void applyTint(AlmanacViewHolder holder, Context context) {
        int tintColor;

        // Wrapping at 10 keeps the index in the 0–9 range the switch covers; for example the
        // eleventh bind sees 10, resets to 0 and gets colorPrimary again.
        if (colorIndex == 10) {
            colorIndex = 0;
        }

        switch (colorIndex) {
            case 0:
                tintColor = R.color.colorPrimary;
                break;
            case 1:
                tintColor = R.color.orange;
                break;
            case 2:
                tintColor = android.R.color.holo_blue_dark;
                break;
            case 3:
                tintColor = android.R.color.holo_green_light;
                break;
            case 4:
                tintColor = android.R.color.holo_orange_light;
                break;
            case 5:
                tintColor = android.R.color.holo_blue_bright;
                break;
            case 6:
                tintColor = android.R.color.holo_orange_dark;
                break;
            case 7:
                tintColor = android.R.color.holo_green_dark;
                break;
            case 8:
                tintColor = android.R.color.holo_purple;
                break;
            case 9:
                tintColor = R.color.present;
                break;
            default:
                tintColor = R.color.absent;
                break;
        }

        // The value passed is a colour resource id, resolved to a ColorStateList and applied as
        // the indicator's background tint.
        holder.indicatorText.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, tintColor));
        colorIndex++;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for type 6 entries; every other value inflates
        // the standard row.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mevent_items_row, parent, false);
            return new AlmanacEventViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false);
        return new AlmanacViewHolder(itemView);
    }

    /**
     * Returns the two-digit day of a yyyy-MM-dd string, or "" for empty or unparseable input.
     */
    private String formatDay(String displayDate) {
        try {
            if (TextUtils.isEmpty(displayDate))
                return "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(displayDate);

            simpleDateFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
            return simpleDateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the English short month and year, as MMM-yyyy, of a yyyy-MM-dd string, or "" for
     * empty or unparseable input.
     */
    private String formatMonthYear(String displayDate) {
        try {
            if (TextUtils.isEmpty(displayDate))
                return "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(displayDate);
            simpleDateFormat = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);

            return simpleDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into day, full English month name, year and 12-hour time with
     * AM/PM, or "" for empty or unparseable input.
     */
    public static String formatDateTime(String dateTime) {
        try {

            if (TextUtils.isEmpty(dateTime))
                return "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(dateTime);

            simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.ENGLISH);
            return simpleDateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Makes the slot visible and loads a round, centre-cropped thumbnail; the storage key is used
     * before the local file path.
     */
    private void loadAttachmentImage(ImageView imageView, DiaryAttachment item) {
        imageView.setVisibility(View.VISIBLE);

        RequestBuilder<?> requestBuilder;

        // Only media types 1 and 3 are loaded as images; any other type shows the static
        // attachment icon.
        if (item.mediaType == 1) {
            if (TextUtils.isEmpty(item.getStorageKey())) {
                if (TextUtils.isEmpty(item.getFilePath())) {
                    // With neither a key nor a path, any pending Glide load into this recycled
                    // view is cancelled and the image is blanked, so a previous row's thumbnail
                    // cannot appear.
                    Glide.with(imageView).clear(imageView);
                    imageView.setImageDrawable(null);
                    return;
                }
                // override() takes the view's current width and height, which is 0 if the view has
                // not yet been laid out.
                requestBuilder = Glide.with(imageView).load(item.getFilePath())
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop()
                                .override(imageView.getWidth(), imageView.getHeight()));
            } else {
                requestBuilder = Glide.with(imageView).load(item.getStorageKey())
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.drawable.attachment)
                                .override(imageView.getWidth(), imageView.getHeight()));
            }

        } else if (item.mediaType == 3) {

            RequestBuilder<Bitmap> requestBuilder1;

            if (TextUtils.isEmpty(item.getStorageKey())) {
                if (TextUtils.isEmpty(item.getFilePath())) {
                    Glide.with(imageView).clear(imageView);
                    imageView.setImageDrawable(null);
                    return;
                }
                // For type 3 local files the request decodes to a Bitmap, and unlike the type 1
                // local-file branch it sets the attachment placeholder.
                requestBuilder1 = Glide.with(imageView).asBitmap();
                requestBuilder1.load(item.getFilePath());
                requestBuilder = requestBuilder1
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.drawable.attachment)
                                .override(imageView.getWidth(), imageView.getHeight()));
            } else {
                requestBuilder = Glide.with(imageView).load(item.getStorageKey())
                        .apply(new RequestOptions()
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.drawable.attachment)
                                .override(imageView.getWidth(), imageView.getHeight()));
            }
        } else {
            imageView.setImageResource(R.drawable.attachment);
            return;
        }

        requestBuilder.into(imageView);
    }

    /**
     * Called when the delete button is tapped, with the holder, the bind-time position and the
     * entry.
     */
    public interface AlmanacActionListener {
        public void onDeleteClicked(AlmanacViewHolder holder, final int position, final Almanac almanac);
    }

    /**
     * Holds the views of an event row; agoText and attText are looked up but not kept.
     */
    public static class AlmanacEventViewHolder extends RecyclerView.ViewHolder {
        private MyTextView dayText, monthText, titleText, dateText;
        private LinearLayout imageLayout;
        private ImageView image1, image2, image3, image4, image5;

        public AlmanacEventViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tvDayInMonth);
            monthText = itemView.findViewById(R.id.tvMonth);
            titleText = itemView.findViewById(R.id.tvTitle);
            dateText = itemView.findViewById(R.id.tvDate);
            MyTextView agoText = itemView.findViewById(R.id.tvAgo);
            MyTextView attText = itemView.findViewById(R.id.tvAttachment);

            imageLayout = itemView.findViewById(R.id.llImg);
            image1 = itemView.findViewById(R.id.img1);
            image2 = itemView.findViewById(R.id.img2);
            image3 = itemView.findViewById(R.id.img3);
            image4 = itemView.findViewById(R.id.img4);
            image5 = itemView.findViewById(R.id.img5);

            // Each of the five thumbnail slots gets a light grey circle background that shows
            // around and behind the round image.
            Drawable drawable = UiUtils.getTintedDrawableFromColorRes(itemView.getContext(), R.drawable.circle, R.color.gray_more_light);
            UiUtils.setViewBackground(image1, drawable);
            UiUtils.setViewBackground(image2, drawable);
            UiUtils.setViewBackground(image3, drawable);
            UiUtils.setViewBackground(image4, drawable);
            UiUtils.setViewBackground(image5, drawable);

        }
    }

    /**
     * Holds the views of a standard row; itemRoot is the row itself and receives the detail-screen
     * click.
     */
    public static class AlmanacViewHolder extends RecyclerView.ViewHolder {

        MyTextView titleText, subTitleText, agoText, indicatorText, dateText;
        ImageView deleteButton, editButton;
        public ProgressBar progressBar;
        LinearLayout approveRejectLayout;
        MyTextView approveButton, rejectButton;
        public View itemRoot;

        public AlmanacViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            titleText = itemView.findViewById(R.id.title);
            subTitleText = itemView.findViewById(R.id.subTitle);
            agoText = itemView.findViewById(R.id.ago);
            indicatorText = itemView.findViewById(R.id.indiCircle);
            dateText = itemView.findViewById(R.id.date);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            editButton = itemView.findViewById(R.id.ivEdit);

            progressBar = itemView.findViewById(R.id.mProgressBar);
            approveButton = itemView.findViewById(R.id.tvApprove);
            approveRejectLayout = itemView.findViewById(R.id.llApproveReject);
            rejectButton = itemView.findViewById(R.id.tvReject);

            // The delete and edit icons sit on an orange circle.
            Drawable drawable = UiUtils.getTintedDrawableFromColorRes(itemView.getContext(), R.drawable.circle, R.color.orange);
            UiUtils.setViewBackground(deleteButton, drawable);
            UiUtils.setViewBackground(editButton, drawable);
        }
    }
}
