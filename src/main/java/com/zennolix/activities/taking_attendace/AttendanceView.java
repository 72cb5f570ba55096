/*
 * Contract between TakeAttendanceByTeacherPresenter and its screen. The presenter reads the
 * student list, date, time slot and attendance type through it, fills the list, and reports
 * progress, submit state and submission back through it.
 */
package com.zennolix.activities.taking_attendace;

import com.zennolix.models.AttendanceRecord;

import java.util.ArrayList;

public interface AttendanceView {
    void hideProgress();

    void updateSubmitState(int isPreviousEdit, boolean full);

    void showClassError(int classSecId);

    void showProgress();

    void onAttendanceSubmitted();

    void setPreviousEdit(int anInt);

    TakeAttendanceByTeacher getActivity();

    ArrayList<AttendanceRecord> getStudents();

    String getAttendanceDate();

    int getTimeSlotId();

    boolean isEditable();

    void setAdapter();

    int getAttendanceType();
}
