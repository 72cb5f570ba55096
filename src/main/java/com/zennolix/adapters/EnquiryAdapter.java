/*
 * Binds enquiry records into rows showing contact, child, class, status, address and purpose. Each
 * record is a string map fetched from EnquiryChatView by position. The status text picks a tinted
 * rounded background from a fixed set of case-insensitive matches. Three icons per row hand work
 * back to the host: follow-up opens the host's list for the enquiry id, SMS collects a message in
 * an input dialog and passes it to sendNotification, and schedule opens a bottom-sheet calendar
 * marking the enquiry's schedule date. The dialogs use the host's home screen as their context.
 */
package com.zennolix.adapters;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.enquiry.ui.EnquiryChatView;
import app.ui.FontManager;
import app.util.ImageUtils;
import app.util.MessageUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.customViews.RobotoCalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class EnquiryAdapter extends RecyclerView.Adapter<EnquiryAdapter.EnquiryViewHolder> {
    /**
     * Supplies the enquiry maps and the home screen used for dialogs; the "id" value of each map
     * is what the icon actions send back.
     */
    private EnquiryChatView enquiryHost;

    public EnquiryAdapter(EnquiryChatView enquiryHost) {
        this.enquiryHost = enquiryHost;
    }

    public class EnquiryViewHolder extends RecyclerView.ViewHolder {
        private MyTextView nameText;
        private MyTextView mobileText;
        private MyTextView dateText;
        private MyTextView childNameText;
        private MyTextView classSectionText;
        private MyTextView statusText;
        private ImageView smsIcon;
        private ImageView followupIcon;
        private ImageView scheduleIcon;
        private ReadMoreTextView purposeText;
        private ReadMoreTextView addressText;

        public EnquiryViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tvName);

            mobileText = itemView.findViewById(R.id.tvMobile);
            // The telephone icon is set once per holder, on the right of the mobile text, since it
            // never changes between rows.
            mobileText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_telephone), null);

            dateText = itemView.findViewById(R.id.tvDate);

            childNameText = itemView.findViewById(R.id.tvChildName);

            classSectionText = itemView.findViewById(R.id.tvClassSection);

            statusText = itemView.findViewById(R.id.tvStatus);

            purposeText = itemView.findViewById(R.id.tvPurpose);
            addressText = itemView.findViewById(R.id.tvAddress);

            // The read-more fields get the regular Roboto face once here rather than on every
            // bind.
            FontManager fontManager = FontManager.getInstance(itemView.getContext());
            purposeText.setTypeface(fontManager.robotoRegular);
            addressText.setTypeface(fontManager.robotoRegular);

            smsIcon = itemView.findViewById(R.id.ivSms);

            followupIcon = itemView.findViewById(R.id.ivFollowup);

            scheduleIcon = itemView.findViewById(R.id.ivSchedule);
        }
    }

    @NonNull
    @Override
    public EnquiryAdapter.EnquiryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.enquiry_items_row, viewGroup, false);

        EnquiryAdapter.EnquiryViewHolder viewHolder = new EnquiryAdapter.EnquiryViewHolder(view);
        return viewHolder;
    }

    /**
     * Sets the suffixes the ReadMoreTextView shows to expand or collapse trimmed text.
     */
    private void applyReadMoreLabels(ReadMoreTextView readMoreTextView) {
        readMoreTextView.setTrimCollapsedText(" Read More");
        readMoreTextView.setTrimExpandedText(" Read Less");
    }

    @Override
    public void onBindViewHolder(final EnquiryAdapter.EnquiryViewHolder holder, int pos) {
        // Without a host there is no data, so the row is left as inflated.
        if (enquiryHost == null) {
            return;
        }

        HashMap<String, String> hashMap = enquiryHost.getEnquiries().get(pos);

        holder.nameText.setText(hashMap.get("name"));

        holder.mobileText.setText(hashMap.get("mobile_no"));

        // Only the date gets a label prefix; the other fields show the raw map values.
        holder.dateText.setText("Date: " + hashMap.get("date"));

        holder.childNameText.setText(hashMap.get("child_name"));

        holder.classSectionText.setText(hashMap.get("class_section"));

        holder.statusText.setText(hashMap.get("enquiry_status"));

        // Any exception from setting the read-more text or labels is swallowed, so the status
        // colour and click handlers below are still bound.
        try {
            holder.addressText.setText(hashMap.get("address"));
            holder.purposeText.setText(hashMap.get("purpose"));
            applyReadMoreLabels(holder.addressText);
            applyReadMoreLabels(holder.purposeText);
        } catch (Exception e) {}

        // Status matching ignores case. Close is orange, Registered uses the leave colour,
        // Confirmed or Approved the present colour, and Rejected or Canceled the absent colour.
        // Any other value gets the preparatory_leave colour.
        if (hashMap.get("enquiry_status").equalsIgnoreCase("Close")) {
            ImageUtils.setTintedBackground(holder.statusText, R.drawable.round_corner_rectangle, R.color.orange);
        } else if (hashMap.get("enquiry_status").equalsIgnoreCase("Registered")) {
            ImageUtils.setTintedBackground(holder.statusText, R.drawable.round_corner_rectangle, R.color.leave);
        } else if (hashMap.get("enquiry_status").equalsIgnoreCase("Confirmed") || (hashMap.get("enquiry_status").equalsIgnoreCase("Approved"))) {
            ImageUtils.setTintedBackground(holder.statusText, R.drawable.round_corner_rectangle, R.color.present);
        } else if (hashMap.get("enquiry_status").equalsIgnoreCase("Rejected") || (hashMap.get("enquiry_status").equalsIgnoreCase("Canceled"))) {
            ImageUtils.setTintedBackground(holder.statusText, R.drawable.round_corner_rectangle, R.color.absent);
        } else {
            ImageUtils.setTintedBackground(holder.statusText, R.drawable.round_corner_rectangle, R.color.preparatory_leave);
        }

        // The map and holder captured here belong to this bind, and each rebind replaces the
        // listener, so a recycled row acts on its current enquiry.
        holder.followupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enquiryHost.showItalkList(holder.followupIcon, hashMap.get("id"));
            }
        });

        holder.smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be cancelled by a back press or an outside tap, so it closes
                // only through Cancel or Send.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(enquiryHost.getHomeScreen());
                builder.cancelable(false);
                // Caps the message at 160 characters, as counted by the dialog's input range.
                builder.inputRange(0, 160);
                builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Empty input is allowed, and the per-keystroke callback does nothing; the text is
                // read only when Send is pressed.
                builder.input(enquiryHost.getHomeScreen().getString(R.string.write_msg), "", true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                });
                builder.negativeText(R.string.cancel);
                builder.positiveText(R.string.send);
                builder.positiveColor(ContextCompat.getColor(enquiryHost.getHomeScreen(), R.color.orange));

                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        EditText editText = dialog.getInputEditText();

                        // Sends only when the trimmed text is non-empty, so input of only spaces
                        // is dropped, but the untrimmed text is what goes to sendNotification.
                        if (editText.length() > 0) {
                            if (editText.getText().toString().trim().length() > 0) {

                                enquiryHost.sendNotification(holder.smsIcon, hashMap.get("id"), editText.getText().toString());
                            }
                        }
                    }
                });
                builder.show();
            }
        });

        holder.scheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dims the icon and blocks taps until the 200 ms fade back to full opacity ends,
                // so one tap opens one sheet.
                view.setClickable(false);
                view.setAlpha(0.5f);
                view.animate().alpha(1f).setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setClickable(true);
                            }
                        }).start();

                BottomSheetDialog dialog = new BottomSheetDialog(enquiryHost.getHomeScreen());

                RobotoCalendarView calendarView = new RobotoCalendarView(enquiryHost.getHomeScreen());

                // The parsed date both moves the calendar to its month and marks that day with the
                // leave colour; hiding the navigation buttons keeps the user on that month.
                try {
                    calendarView.hideNavigationButtons();
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "dd-MM-yyyy", Locale.ENGLISH);
                    calendar.setTimeInMillis(sdf.parse(hashMap.get("schedule_date")).getTime());
                    calendarView.setCalendar(calendar);
                    calendarView.markDay(calendar, R.color.leave);
                } catch (ParseException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(enquiryHost.getHomeScreen(), R.string.schedule_date_not_avalable);
                }

                dialog.setContentView(calendarView);
                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the host's enquiry list that onBindViewHolder indexes.
        return enquiryHost.getEnquiries().size();
    }
}
