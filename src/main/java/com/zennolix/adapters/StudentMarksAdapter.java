/*
 * Shows one mark-entry row for each ClassStudent in fragment.getStudents(). The edits write
 * straight back into that student object. onBindViewHolder fills the labels and the marks,
 * attendance and grade fields. Three TextWatchers, added once per view holder, look up the student
 * at getAdapterPosition and update it. A student whose getPresentCount() is 0 is locked: all three
 * edits lose focus-in-touch and every watcher ignores changes. Marks use -1 to mean "no value" for
 * both percentage and averagePercent. Entries above getSectionId() are rejected. Grade and
 * attendance visibility come from two setters that take effect on the next bind.
 */
package com.zennolix.adapters;

import app.util.ImageUtils;
import app.util.MessageUtils;
import app.util.NumberUtils;
import app.util.UiUtils;

import com.zennolix.activities.AddMark.StudentMarkView;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

public class StudentMarksAdapter extends RecyclerView.Adapter<StudentMarksAdapter.MarksViewHolder> {

    /**
     * The host provides the student list and the remark and exam-skill actions. If it is null, the
     * list is empty.
     */
    private StudentMarkView fragment;
    private boolean gradeVisible;
    private boolean attendanceVisible;

    public StudentMarksAdapter(StudentMarkView fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public MarksViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View view = from.inflate(R.layout.mstudent_mark_row, viewGroup, false);
        return new MarksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MarksViewHolder viewHolder, int position) {
        if (fragment == null) {
            return;
        }

        final ClassStudent student = fragment.getStudents().get(position);

        viewHolder.nameView.setText(student.getParentName());

        // The literal string "null" is treated like an empty value, so the label ends with a bare
        // space.
        if (TextUtils.isEmpty(student.getDateOfBirth()) || student.getDateOfBirth().equalsIgnoreCase("null")) {
            viewHolder.rollView.setText("Roll No. ");
        } else {
            viewHolder.rollView.setText("Roll No. " + student.getDateOfBirth());
        }

        if (TextUtils.isEmpty(student.category) || student.category.equalsIgnoreCase("null")) {
            viewHolder.regView.setText("Reg No. ");
        } else {
            viewHolder.regView.setText("Reg No. " + student.category);
        }

        ImageUtils.loadProfileImageSized(viewHolder.userPicView, student.getImageUrl(), 200);

        viewHolder.gradeEdit.setVisibility(gradeVisible ? View.VISIBLE : View.GONE);
        viewHolder.attendanceEdit.setVisibility(attendanceVisible ? View.VISIBLE : View.GONE);
        // The two buttons show only when sortOrder or rank is exactly 1.
        viewHolder.addRemarkButton.setVisibility(student.sortOrder == 1 ? View.VISIBLE : View.GONE);
        viewHolder.examSkillButton.setVisibility(student.rank == 1 ? View.VISIBLE : View.GONE);
        viewHolder.marksEdit.setHint(R.string.marks);

        // For locked rows, the marks edit shows averagePercent when it is above -1 and is blank
        // otherwise. percentage is ignored here.
        if (student.getPresentCount() == 0) {
            viewHolder.marksEdit.setFocusableInTouchMode(false);
            viewHolder.gradeEdit.setFocusableInTouchMode(false);
            viewHolder.attendanceEdit.setFocusableInTouchMode(false);
            
            if (student.getAveragePercent() > -1) {
                viewHolder.marksEdit.setText(NumberUtils.formatFloat(student.getAveragePercent()));
            } else {
                viewHolder.marksEdit.setText("");
            }
        } else {
            viewHolder.marksEdit.setFocusableInTouchMode(true);
            viewHolder.attendanceEdit.setFocusableInTouchMode(true);
            viewHolder.gradeEdit.setFocusableInTouchMode(true);

            // percentage wins over averagePercent. averagePercent is shown only while percentage
            // is -1. Example: averagePercent 40 with percentage 35 shows 35, and averagePercent 40
            // with percentage -1 shows 40. The cursor is placed at the end for further typing.
            if (student.getAveragePercent() > -1 && student.getPercentage() == -1) {
                viewHolder.marksEdit.setText(NumberUtils.formatFloat(student.getAveragePercent()));
                viewHolder.marksEdit.setSelection(viewHolder.marksEdit.length());
            } else if (student.getPercentage() > -1) {
                viewHolder.marksEdit.setText(NumberUtils.formatFloat(student.getPercentage()));
                viewHolder.marksEdit.setSelection(viewHolder.marksEdit.length());
            } else {
                viewHolder.marksEdit.setText("");
            }
        }

        // These setText calls run the attendance and grade watchers added in the constructor.
        // Those watchers can write marksEdit again. The marksEdit setText above also runs the
        // marks watcher, which stores the parsed value in the student.
        viewHolder.attendanceEdit.setText(student.studentName);
        viewHolder.gradeEdit.setText(student.studentId);
        viewHolder.marksEdit.setTag(position);

        viewHolder.addRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is dimmed and disabled for 150 ms to absorb a double tap before the
                // remark dialog opens.
                view.setClickable(false);
                view.setAlpha(0.5F);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1.0F);
                        view.setClickable(true);
                    }
                }, 150L);

                fragment.showRemarkDialog(student);
            }
        });

        viewHolder.examSkillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button stays disabled and dimmed here; it and the progress bar are passed to
                // loadExamSkills.
                view.setClickable(false);
                view.setAlpha(0.3F);

                fragment.loadExamSkills(student, viewHolder.examSkillButton, viewHolder.progressBar);
            }
        });
    }

    protected class MarksViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView nameView;
        protected MyTextView rollView;
        protected MyTextView regView;
        private ImageView userPicView;
        protected MyEditText marksEdit;
        protected MyEditText attendanceEdit;
        protected MyEditText gradeEdit;
        protected MyTextView addRemarkButton;
        protected MyTextView examSkillButton;
        protected ProgressBar progressBar;

        public MarksViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            rollView = itemView.findViewById(R.id.roll);
            regView = itemView.findViewById(R.id.tvReg);
            userPicView = itemView.findViewById(R.id.userPic);
            marksEdit = itemView.findViewById(R.id.mark);
            attendanceEdit = itemView.findViewById(R.id.attendanceRemark);
            gradeEdit = itemView.findViewById(R.id.grade);
            addRemarkButton = itemView.findViewById(R.id.tvAddRemark);
            examSkillButton = itemView.findViewById(R.id.tvExamSkill);
            progressBar = itemView.findViewById(R.id.pbBar);

            // One tinted drawable instance becomes the background of both buttons.
            final int backgroundColorId = R.drawable.round_corner_rectangle;
            final int backgroundColorResId = R.color.colorPrimary;
            final Drawable backgroundDrawable = UiUtils.getTintedDrawableFromColorRes(addRemarkButton.getContext(), backgroundColorId, backgroundColorResId);

            UiUtils.setViewBackground(addRemarkButton, backgroundDrawable);
            UiUtils.setViewBackground(examSkillButton, backgroundDrawable);

            // These watchers are added once per holder and reused across binds. Each one resolves
            // its student at change time through getAdapterPosition, not through the position
            // captured at bind.
            marksEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    final ClassStudent student = fragment.getStudents().get(getAdapterPosition());

                    if (student.getPresentCount() == 0) {
                        return;
                    }

                    // Clearing marks sets percentage to -1. The student stays selected only if the
                    // attendance text (studentName) is non-empty. averagePercent is also cleared,
                    // so the next bind does not fill the average back in.
                    if (TextUtils.isEmpty(s)) {
                        student.setPercentage(-1);
                        if (TextUtils.isEmpty(student.studentName)) {
                            student.setSelected(false);
                        } else {
                            student.setSelected(true);
                        }

                        if (student.getAveragePercent() > -1) {
                            student.setAveragePercent(-1);
                        }
                    } else {
                        try {
                            final float total = Float.parseFloat(s.toString());
                            // getSectionId is the ceiling. Example: with a ceiling of 50, typing
                            // 60 shows the "more than 50 marks" message, blanks the field and
                            // unselects the student. Typing 45 stores 45 and selects the student.
                            if (total > student.getSectionId()) {
                                // The watcher is removed around setText(""), so clearing the field
                                // does not run this watcher again. It is added back afterwards.
                                marksEdit.removeTextChangedListener(this);
                                MessageUtils.showMessage(marksEdit.getContext(), marksEdit.getContext().getString(R.string.you_cant_give_more_than) + " " + student.getSectionId() + " marks");
                                marksEdit.setText("");
                                student.setPercentage(-1);
                                student.setSelected(false);
                                marksEdit.addTextChangedListener(this);
                            } else {
                                student.setPercentage(total);
                                student.setSelected(true);
                            }
                        } catch (Exception ex) {
                            // Text that does not parse as a float, such as a lone ".", leaves no
                            // mark and unselects the student.
                            student.setPercentage(-1);
                            student.setSelected(false);
                        }
                    }
                }
            });

            // Syncs attendanceEdit into student.studentName.
            attendanceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    final ClassStudent student = fragment.getStudents().get(getAdapterPosition());

                    if (student.getPresentCount() == 0) {
                        return;
                    }

                    // Blank or whitespace-only text clears studentName. The marks edit is blanked
                    // only when no percentage is stored. Either way the method returns.
                    if (TextUtils.isEmpty(s) || s.toString().trim().isEmpty()) {
                        student.studentName = "";
                        if (student.getPercentage() == -1) {
                            marksEdit.setText("");
                            return;
                        }
                        return;
                    }

                    student.studentName = s.toString();

                    // Non-empty text writes the marks edit again: the average when no percentage
                    // is set, otherwise the percentage, otherwise blank. That setText runs the
                    // marks watcher, which parses the shown value into percentage and updates
                    // selection.
                    if (student.getAveragePercent() > -1 && student.getPercentage() == -1) {
                        marksEdit.setText(NumberUtils.formatFloat(student.getAveragePercent()));
                        return;
                    }

                    if (student.getPercentage() > -1) {
                        marksEdit.setText(NumberUtils.formatFloat(student.getPercentage()));
                        return;
                    }

                    marksEdit.setText("");
                }
            });

            // Same flow as the attendance watcher, applied to student.studentId from the grade
            // edit.
            gradeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    final ClassStudent student = fragment.getStudents().get(getAdapterPosition());

                    if (student.getPresentCount() == 0) {
                        return;
                    }

                    if (TextUtils.isEmpty(s) || s.toString().trim().isEmpty()) {
                        student.studentId = "";
                        if (student.getPercentage() == -1) {
                            marksEdit.setText("");
                            return;
                        }
                        return;
                    }

                    student.studentId = s.toString();

                    if (student.getAveragePercent() > -1 && student.getPercentage() == -1) {
                        marksEdit.setText(NumberUtils.formatFloat(student.getAveragePercent()));
                        return;
                    }

                    if (student.getPercentage() > -1) {
                        marksEdit.setText(NumberUtils.formatFloat(student.getPercentage()));
                        return;
                    }

                    marksEdit.setText("");
                }
            });
        }
    }

    /**
     * Neither setter notifies the adapter, so rows already on screen change only when they are
     * bound again.
     */
    public void setGradeVisible(boolean gradeVisible) {
        this.gradeVisible = gradeVisible;
    }

    public void setAttendanceVisible(boolean attendanceVisible) {
        this.attendanceVisible = attendanceVisible;
    }

    @Override
    public int getItemCount() {
        if (fragment == null) {
            return 0;
        }
        return fragment.getStudents().size();
    }
}
