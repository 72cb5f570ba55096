/*
 * Shows one card per student, built from the lists of key/value fields returned by
 * fragment.getStudentFields(). Binding a card inflates a label/value row for each field. The "id"
 * field is skipped. The "image" field goes to the profile picture and "application_downloaded"
 * goes to the App Downloaded line. For users whose role id is not 5, only the first three rows are
 * shown at first, and a view-more button toggles the rest. The first-name value also dials the
 * mobile number. Each card's expanded state is kept per position, and the update button's
 * visibility is set through setExpanded.
 */
package com.zennolix.adapters;

import app.almanac.updates.AlmanacUpdatesFragment;
import app.almanac.updates.UpdatesView;
import app.util.ImageUtils;
import app.util.MessageUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.StudentKeyValue;

import java.util.ArrayList;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> {

    /**
     * The host supplies the data, the user role, the RecyclerView to scroll and the dialogs. If it
     * is null, the list is empty.
     */
    private UpdatesView fragment;
    /**
     * This flag controls the update button on every card. It is read only during binding.
     */
    private boolean expanded;
    /**
     * This is scratch state for the current bind. It is reset at the start of each bind, then read
     * after the loop to decide whether the view-more button is shown.
     */
    private int visibleCount = 0;
    /**
     * Maps each adapter position to whether its card is expanded. Every bind resets the entry to
     * false, so a card that is bound again always starts collapsed.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();

    public StudentListAdapter(UpdatesView fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public StudentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View view = from.inflate(R.layout.mstudent_row, viewGroup, false);
        return new StudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentViewHolder viewHolder, final int position) {
        if (fragment == null) {
            return;
        }

        // The role check below can hide the update button again after this line.
        viewHolder.updateButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // A recycled holder may still show "view less" from an expanded card, so the label is
        // reset here to match the collapsed state.
        viewHolder.viewMoreButton.setText(R.string.view_more);

        final ArrayList<StudentKeyValue> fields = fragment.getStudentFields().get(position);
        visibleCount = 0;
        expandedStates.put(position, false);

        // A recycled holder still has the previous student's rows, so they are removed before new
        // ones are added.
        viewHolder.fieldsContainer.removeAllViews();

        // If more than one mobile_no field is present, their values are appended into one string.
        StringBuilder phoneNo = new StringBuilder();
        StringBuilder applicationDownloaded = new StringBuilder();
        String imageUrl = "";
        // Holds the value view of the last first_name field. It stays null if there is none, and
        // then no dial icon is added.
        MyTextView firstNameValueView = null;

        for (StudentKeyValue field: fields) {
            // These three key checks are case-sensitive. The mobile_no and first_name checks below
            // ignore case.
            if (field.key.equals("id")) {
                continue;
            }

            if (field.key.equals("image")) {
                imageUrl = field.value;
                continue;
            }

            if (field.key.equals("application_downloaded")) {
                applicationDownloaded.append(field.value);
                continue;
            }

            LayoutInflater inflater = LayoutInflater.from(viewHolder.fieldsContainer.getContext());
            View fieldView = inflater.inflate(R.layout.student_fields_item_row, viewHolder.fieldsContainer, false);
            TextView labelView = fieldView.findViewById(R.id.tvName);
            MyTextView valueView = fieldView.findViewById(R.id.tvValue);

            if (field.key.equalsIgnoreCase("mobile_no")) {
                phoneNo.append(field.value);
                valueView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            }

            if (field.key.equalsIgnoreCase("first_name")) {
                firstNameValueView = valueView;
            }

            labelView.setText(AlmanacUpdatesFragment.getLabel(field.key));
            valueView.setText(field.value);

            // Counting runs only for roles other than 5. For role 5, visibleCount stays 0 and
            // every row stays visible. Example: with another role and five shown fields, rows 4
            // and 5 are hidden and visibleCount ends at 5.
            if (fragment.getHomeScreen().userInfo.getRoleId() != 5) {
                visibleCount += 1;

                // only the first three fields are shown until expanded
                if (visibleCount > 3) {
                    fieldView.setVisibility(View.GONE);
                }
            }

            viewHolder.fieldsContainer.addView(fieldView);
        }

        // A card with no application_downloaded value shows "No".
        if (applicationDownloaded.length() < 1) {
            applicationDownloaded.append("No");
        }

        viewHolder.applicationView.setText(TextUtils.concat("App Downloaded : ", applicationDownloaded.toString()));

        if (fragment.getHomeScreen().userInfo.getRoleId() != 5) {
            // The button appears only when at least one row was hidden. A card with exactly three
            // rows shows no button.
            viewHolder.viewMoreButton.setVisibility(visibleCount > 3 ? View.VISIBLE : View.GONE);

            // Both a first-name view and a non-empty phone number are needed before the name is
            // turned into a dial link.
            if (null != firstNameValueView && phoneNo.length() > 0) {
                firstNameValueView.setGravity(Gravity.CENTER_VERTICAL);
                final Drawable drawable = ContextCompat.getDrawable(firstNameValueView.getContext(), R.drawable.ic_telephone);

                firstNameValueView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                firstNameValueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The view is disabled for 300 ms so that a double tap does not start the
                        // dialer twice.
                        view.setClickable(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setClickable(true);
                            }
                        }, 300L);

                        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo.toString()));
                        // resolveActivity returns null when no app handles ACTION_DIAL. In that
                        // case a message is shown instead of starting the activity.
                        if (intent.resolveActivity(StudentListAdapter.this.fragment.getHomeScreen().getPackageManager()) != null) {
                            StudentListAdapter.this.fragment.getHomeScreen().startActivity(intent);
                        } else {
                            MessageUtils.showMessage(StudentListAdapter.this.fragment.getHomeScreen(), R.string.no_application_found);
                        }
                    }
                });
            }
        } else {
            viewHolder.updateButton.setVisibility(View.GONE);
            viewHolder.viewMoreButton.setVisibility(View.GONE);
        }

        ImageUtils.loadProfileImage(viewHolder.imageView, imageUrl);
        // The anonymous listener needs a final copy of the image URL, because imageUrl is
        // reassigned inside the loop.
        final String imageUrlCopy = imageUrl;
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.showProfileImage(imageUrlCopy, viewHolder.imageView);
            }
        });

        viewHolder.viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // expandedStates is read when the click happens, so each card toggles its own
                // state even though position was captured at bind time.
                if (expandedStates.get(position)) {
                    viewHolder.viewMoreButton.setText(R.string.view_more);
                    expandedStates.put(position, false);

                    // Rows from index 3 on are hidden, which matches the three rows left visible
                    // at bind time. Skipped keys add no child, so the indexes count only the field
                    // rows.
                    for (int i = 3; i < viewHolder.fieldsContainer.getChildCount(); i++) {
                        viewHolder.fieldsContainer.getChildAt(i).setVisibility(View.GONE);
                    }

                    // Posting delays the scroll until the container has laid out with the rows
                    // hidden.
                    viewHolder.fieldsContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.getRecyclerView().smoothScrollToPosition(position);
                        }
                    });
                } else {
                    viewHolder.viewMoreButton.setText(R.string.view_less);
                    expandedStates.put(position, true);

                    // Expanding makes every child visible again, including the first three.
                    for (int i = 0; i < viewHolder.fieldsContainer.getChildCount(); i++) {
                        viewHolder.fieldsContainer.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled for 150 ms so that a double tap does not open two
                // dialogs.
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 150L);

                fragment.showFieldsDialog(fields, position);
            }
        });
    }

    /**
     * Holds the card's container and its controls so that binding can reuse them.
     */
    public static class StudentViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout fieldsContainer;
        protected ImageView imageView;
        protected MyTextView viewMoreButton;
        protected MyTextView updateButton;
        protected MyTextView applicationView;

        public StudentViewHolder(View itemView) {
            super(itemView);

            fieldsContainer = itemView.findViewById(R.id.llFileds);
            imageView = itemView.findViewById(R.id.ivImage);
            viewMoreButton = itemView.findViewById(R.id.tvViewMore);
            updateButton = itemView.findViewById(R.id.tvUpdate);
            applicationView = itemView.findViewById(R.id.tvAppliation);
        }
    }

    /**
     * This does not notify the adapter, so visible cards pick up the new value only when they are
     * bound again.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getItemCount() {
        // With no host, the list has no items, and onBindViewHolder also returns early.
        if (fragment == null) {
            return 0;
        }
        return fragment.getStudentFields().size();
    }
}
