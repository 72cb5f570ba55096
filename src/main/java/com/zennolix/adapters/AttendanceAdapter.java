/*
 * Binds one attendance row per user for a RecyclerView and lets the teacher cycle each unmarked
 * user through present, absent and blank states or pick a leave type. Users come either from a
 * list passed in (fromList true) or, each time, from the TakeAttendanceView presenter, and both
 * getItemCount and onBindViewHolder pick the source the same way. Taps change the User objects'
 * selection and leave_type fields in place, then notifyItemChanged rebinds the row. In presenter
 * mode the submit button is shown or hidden again after every change. LeaveMenuClickListener and
 * LeaveItemClickListener handle the leave popup and reach back into this adapter's package-private
 * fields.
 */
package com.zennolix.adapters;

import app.util.UiUtils;
import app.util.ImageUtils;
import app.util.MessageUtils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.User;
import com.zennolix.principal.impli.TakeAttendanceView;

import java.util.ArrayList;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {


    /**
     * Only read when fromList is true, and is then null when the presenter constructor was used.
     */
    private ArrayList<User> userList;
    /**
     * Package-private so LeaveItemClickListener can refresh the submit button after a leave is
     * picked.
     */
    TakeAttendanceView presenter;
    /**
     * True means rows come from userList and no presenter calls are made.
     */
    boolean fromList;


    public AttendanceAdapter(TakeAttendanceView presenter) {
        this.presenter = presenter;
        fromList = false;
    }

    public AttendanceAdapter(ArrayList<User> userList, boolean fromList) {
        this.userList = userList;
        this.fromList = fromList;
    }

    /**
     * Maps a leave popup title to the numeric leave_type stored on the user, and is the inverse of
     * leaveTypeName: "Medical Leave" gives 2, and leaveTypeName(2) gives "Medical Leave" back. Any
     * title not listed gives -1, the same value the row click uses for "no leave chosen".
     */
    public static int indexOfLeaveType(String title) {
        switch (title) {
            case "Half Day":
                return 0;
            case "Full Day":
                return 1;
            case "Medical Leave":
                return 2;
            case "Preparation Leave":
                return 3;
            case "Activity Leave":
                return 4;
            case "First Half Day":
                return 5;
            case "Second Half Day":
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Turns a stored leave_type back into the label shown in the toast, with "" for -1 or any
     * value outside 0 to 6.
     */
    public static String leaveTypeName(int leaveType) {

        switch (leaveType) {

            case 0:

                return "Half Day";
            case 1:
                return "Full Day";
            case 2:
                return "Medical Leave";
            case 3:
                return "Preparation Leave";
            case 4:
                return "Activity Leave";
            case 5:
                return "First Half Day";
            case 6:
                return "Second Half Day";
            default:
                return "";
        }
    }


    @Override
    public void onBindViewHolder(final AttendanceAdapter.AttendanceViewHolder holder, final int position) {

        // A presenter-mode adapter built without a presenter has no data, so binding does nothing.
        if (!fromList && presenter == null) {
            return;
        }
        final User user = fromList ? userList.get(position) : presenter.getUsers().get(position);

        holder.name.setText(user.name);
        // Users with role_id 6 show roll and registration numbers. All others show their role name
        // and mobile number in the same views, so both branches must reset visibility because
        // recycled holders keep the previous row's state.
        if (user.role_id == 6) {

            // Empty values and the literal text "null" both leave only the label, e.g. "Roll No.
            // ".
            holder.rollNo.setText(TextUtils.isEmpty(user.roll_no) || user.roll_no.equalsIgnoreCase("null") ? "Roll No. " :
                    "Roll No. " + user.roll_no);
            holder.regNo.setVisibility(View.VISIBLE);
            holder.roleName.setVisibility(View.GONE);
            holder.regNo.setText(TextUtils.isEmpty(user.reg_no) || user.reg_no.equalsIgnoreCase("null") ? "Reg No. " :
                    "Reg No. " + user.reg_no);
            // Appends the father's name as a second line at 80% size in grey. It needs more than
            // one non-blank character and must not be the text "null"; otherwise the plain name
            // set above stays.
            if (user.father_name.length() > 1 && !user.father_name.equalsIgnoreCase("null") && user.father_name.trim().length() > 1) {

                SpannableStringBuilder ssb = new SpannableStringBuilder(user.name);
                ssb.append("\n");

                SpannableString spannableString = new SpannableString(user.father_name);
                spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, spannableString.length(), 0);

                ssb.append(spannableString);
                holder.name.setText(ssb);
            }

        } else {
            holder.roleName.setVisibility(View.VISIBLE);
            holder.regNo.setVisibility(View.GONE);
            holder.roleName.setText(user.role_name);
            holder.rollNo.setText(TextUtils.isEmpty(user.mobile_no) || user.mobile_no.equalsIgnoreCase("null") ? "Mobile No. " :
                    "Mobile No. " + user.mobile_no);
        }

        ImageUtils.loadProfileImageSized(holder.userPic, user.avatar, 200);
        boolean isMarked = true;
        int color = 0;
        // Any of the six listed statuses counts as already recorded: the row shows a coloured
        // status label and hides the tap controls. Any other status falls through to the editable
        // layout.
        AttendanceStatus attendanceStatus = user.attendance_status;
        if (attendanceStatus == AttendanceStatus.ABSENT) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.absent);
        } else if (attendanceStatus == AttendanceStatus.PRESENT) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.present);
        } else if (attendanceStatus == AttendanceStatus.LEAVE) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.leave);
        } else if (attendanceStatus == AttendanceStatus.HALF_LEAVE) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.half_leave);
        } else if (attendanceStatus == AttendanceStatus.PREPARATORY_LEAVE) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.preparatory_leave);
        } else if (attendanceStatus == AttendanceStatus.NOT_MARKED) {
            color = ContextCompat.getColor(holder.check.getContext(), R.color.orange);
        } else {
            isMarked = false;
        }
        if (isMarked) {

            holder.check.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.VISIBLE);
            holder.option.setVisibility(View.GONE);
            // The label is the enum constant's toString, e.g. "ABSENT".
            holder.status.setText(user.attendance_status.toString());
            holder.status.setBackgroundColor(color);
        } else {

            holder.status.setVisibility(View.GONE);
            holder.option.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            // Selection codes follow the note below: 1 present, 2 absent, 4 leave. Any other
            // value, including the 3 that the row click produces, shows the not-marked icon.
            if (user.selection == 1) {

                holder.check.setImageResource(R.drawable.check);
            } else if (user.selection == 2) {
                holder.check.setImageResource(android.R.drawable.ic_delete);
            } else if (user.selection == 4) {

                holder.check.setImageResource(R.drawable.ic_leave);
            } else {

                // 1. present
                // 2. absent
                // 4. leave
                holder.check.setImageResource(R.drawable.ic_not_marked);
            }
        }

        // Captures this user and the bound position so a leave chosen from the popup refreshes
        // this row.
        holder.option.setOnClickListener(new LeaveMenuClickListener(this, user, position));
        UiUtils.showWords(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only change a user whose status is NONE. Each tap clears the leave type and
                // cycles selection 1 → 2 → 3 → 1, and a user on leave (4) or never touched goes to
                // 1 (present).
                if (user.attendance_status == AttendanceStatus.NONE) {
                    user.leave_type = -1;
                    if (user.selection == 1) { // present
                        user.selection = 2;
                    } else if (user.selection == 2) {
                        user.selection = 3;
                    } else {
                        user.selection = 1;
                    }

                    notifyItemChanged(position);
                    if (!fromList) {
                        // Asks the presenter whether unmarked users remain and shows the submit
                        // button only while they do.
                        presenter.setSubmitVisibility(presenter.hasUnmarkedUsers() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // For a recorded leave status, tapping the row only shows the leave type name,
                    // and only if a leave type was stored.
                    if (user.leave_type > -1
                            && (user.attendance_status == AttendanceStatus.LEAVE
                            || user.attendance_status == AttendanceStatus.PREPARATORY_LEAVE ||
                            user.attendance_status == AttendanceStatus.HALF_LEAVE)) {
                        MessageUtils.showMessage(v.getContext(), AttendanceAdapter.leaveTypeName(user.leave_type));
                    }
                }
            }
        });
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On leave, the icon shows the leave type name. Otherwise the tap is passed to the
                // row, so it cycles the selection exactly as a row tap would.
                if (user.selection == 4) {
                    MessageUtils.showMessage(v.getContext(), AttendanceAdapter.leaveTypeName(user.leave_type));

                } else {

                    holder.itemView.performClick();
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Uses the same data source as onBindViewHolder so positions always index the same list.
        if (fromList) {
            return userList.size();
        }
        if (presenter == null) {
            return 0;
        }
        return presenter.getUsers().size();
    }

    @Override
    public AttendanceAdapter.AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mattadence_row, parent, false);
        return new AttendanceViewHolder(view);
    }

    /**
     * Caches the row's views once per inflated layout so binding does not search the view tree
     * each time.
     */
    protected static class AttendanceViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView name;
        protected MyTextView regNo;
        protected MyTextView roleName;
        protected MyTextView rollNo;
        protected MyTextView status;
        protected ImageView check;
        protected ImageView option;
        protected View itemView;
        private ImageView userPic;

        public AttendanceViewHolder(View v) {
            super(v);
            itemView = v;
            name = (MyTextView) v.findViewById(R.id.name);
            regNo = (MyTextView) v.findViewById(R.id.tvReg);
            rollNo = (MyTextView) v.findViewById(R.id.roll);
            roleName = (MyTextView) v.findViewById(R.id.tvRole);
            status = (MyTextView) v.findViewById(R.id.status);
            check = (ImageView) v.findViewById(R.id.check);
            option = (ImageView) v.findViewById(R.id.ivOption);
            userPic = (ImageView) v.findViewById(R.id.userPic);
        }
    }
}
