/*
 * Shows one attendance row per student and lets the user mark each pending student. Rows come
 * either from a fixed list given at construction (useList true) or from the AttendanceView screen,
 * read again on every bind. A student whose attendanceStatus is NONE is editable: tapping the row
 * cycles selection, and the option icon opens LeaveTypePopupListener, whose menu handler sets
 * selection 4 and a leave-type index in count. Any other recognised status is shown as a coloured
 * label. After each edit in screen mode, the screen's showClassError is refreshed from isEditable.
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

import com.zennolix.activities.taking_attendace.AttendanceView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.AttendanceStatus;

import java.util.ArrayList;

public class AttendanceAdapter2 extends RecyclerView.Adapter<AttendanceAdapter2.AttendanceViewHolder> {
    /**
     * Used only when useList is false. LeaveTypeMenuItemListener also reads it and useList, so
     * both are package-visible.
     */
    AttendanceView screen;
    private ArrayList<AttendanceRecord> students;
    boolean useList;

    public AttendanceAdapter2(AttendanceView screen) {
        this.screen = screen;
        useList = false;
    }

    /**
     * List mode: rows come from list and screen stays null, so the click handlers skip the
     * showClassError calls.
     */
    public AttendanceAdapter2(ArrayList<AttendanceRecord> list, boolean useList) {
        students = list;
        this.useList = useList;
    }

    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        // Returns early only in screen mode with no screen; list mode expects a non-null list.
        if(!useList && screen==null){
            return;
        }
        AttendanceRecord student = useList? students.get(position) : screen.getStudents().get(position);

          // The class name goes under the roll number, at 80% size in grey. It is shown only when
          // it is longer than one character both raw and trimmed and is not the text "null".
          // Example: "7B" is shown, while "A" or " A" leaves the roll number alone.
          if(student.getClassName().length()>1&& !student.getClassName().equalsIgnoreCase("null")&&student.getClassName().trim().length()>1){
              SpannableStringBuilder ssb = new SpannableStringBuilder(student.getRollNo());
              ssb.append("\n");
              SpannableString str1= new SpannableString(student.getClassName());
              str1.setSpan(new RelativeSizeSpan(0.8f), 0, str1.length(), 0);
              str1.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, str1.length(), 0);
              ssb.append(str1);
            holder.nameView.setText(ssb);
          } else {
            holder.nameView.setText(student.getRollNo());
          }


        // The literal "null" counts as missing and leaves just the label; the same rule applies to
        // reason below.
        if (TextUtils.isEmpty(student.getFatherName()) || student.getFatherName().equalsIgnoreCase("null")) {
            holder.rollView.setText("Roll No. ");
        } else {
            holder.rollView.setText("Roll No. " + student.getFatherName());
        }
        if (TextUtils.isEmpty(student.reason) || student.reason.equalsIgnoreCase("null")) {
            holder.regView.setText("Reg No. ");
        } else {
            holder.regView.setText("Reg No. " + student.reason);
        }

        ImageUtils.loadProfileImage(holder.photoView, student.getName());
        int color = 0;
        boolean hasColor = false;
        // Six statuses map to a colour. Any other status, NONE included, leaves hasColor false and
        // shows the editable icons.
        if (student.getAttendanceStatus() == AttendanceStatus.ABSENT) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.absent);
        } else if (student.getAttendanceStatus() == AttendanceStatus.PRESENT) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.present);
        } else if (student.getAttendanceStatus() == AttendanceStatus.LEAVE) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.leave);
        } else if (student.getAttendanceStatus() == AttendanceStatus.HALF_LEAVE) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.half_leave);
        } else if (student.getAttendanceStatus() == AttendanceStatus.PREPARATORY_LEAVE) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.preparatory_leave);
        } else if (student.getAttendanceStatus() == AttendanceStatus.NOT_MARKED) {
            hasColor = true;
            color = ContextCompat.getColor(holder.checkView.getContext(), R.color.orange);
        }


        if (hasColor) {
            holder.checkView.setVisibility(View.INVISIBLE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.optionView.setVisibility(View.GONE);
            holder.statusView.setText(student.getAttendanceStatus().toString());
            holder.statusView.setBackgroundColor(color);
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.optionView.setVisibility(View.VISIBLE);
            // Selection icons: 1 is a check, 2 is delete and 4 is leave; anything else, such as 0
            // or 3, gets the not-marked icon.
            if (student.selection == 1) {
                holder.checkView.setImageResource(R.drawable.check);
            } else if (student.selection == 2) {
                holder.checkView.setImageResource(android.R.drawable.ic_delete);
            } else if (student.selection == 4) {
                holder.checkView.setImageResource(R.drawable.ic_leave);
            } else {
                holder.checkView.setImageResource(R.drawable.ic_not_marked);
            }
        }
        // A new listener on each bind carries this row's record and position to the leave-type
        // menu.
        holder.optionView.setOnClickListener(new LeaveTypePopupListener(this, student, position));
        UiUtils.showWords(holder.itemView);
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a pending row cycles selection 1 to 2 to 3 and back to 1, while 0 or 4
                // jumps to 1. It also resets count to -1, which drops any leave type picked from
                // the menu.
                if (student.getAttendanceStatus() == AttendanceStatus.NONE) {
                    student.count = -1;
                    if (student.selection == 1) {
                        student.selection = 2;
                    } else if (student.selection == 2) {
                        student.selection = 3;
                    } else {
                        student.selection = 1;
                    }
                    notifyItemChanged(position);
                    if(!useList) {
                        screen.showClassError(screen.isEditable() ? View.VISIBLE : View.GONE);
                    }
                } else if (student.count > -1) {
                    if (student.attendanceStatus == AttendanceStatus.LEAVE || student.attendanceStatus == AttendanceStatus.PREPARATORY_LEAVE || student.attendanceStatus == AttendanceStatus.HALF_LEAVE) {
                        MessageUtils.showMessage(v.getContext(), AttendanceAdapter.leaveTypeName(student.count));
                    }
                }
            }
        });

        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection 4 means a leave type was picked, so the icon shows that type's name
                // instead of cycling. Otherwise it acts like a row tap.
                if (student.selection == 4) {
                    MessageUtils.showMessage(v.getContext(), AttendanceAdapter.leaveTypeName(student.count));
                } else {
                    holder.rowView.performClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (useList) {
            return students.size();
        }
        return screen == null ? 0 : screen.getStudents().size();
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mattadence_row, viewGroup, false);

        return new AttendanceViewHolder(view);
    }


    protected static class AttendanceViewHolder extends RecyclerView.ViewHolder {
        protected View rowView;
        MyTextView nameView, rollView, regView;
        MyTextView statusView;
        ImageView checkView;
        ImageView optionView;
        private ImageView photoView;


        public AttendanceViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = (MyTextView) rowView.findViewById(R.id.name);
            regView = rowView.findViewById(R.id.tvReg);
            // Forced visible here because every bind fills this view.
            regView.setVisibility(View.VISIBLE);
            rollView = (MyTextView) rowView.findViewById(R.id.roll);
            statusView = (MyTextView) rowView.findViewById(R.id.status);
            checkView = (ImageView) rowView.findViewById(R.id.check);
            optionView = (ImageView) rowView.findViewById(R.id.ivOption);
            photoView = (ImageView) rowView.findViewById(R.id.userPic);

        }

    }
}
