/*
 * Loads a class section's students for a date and submits attendance for those not yet marked,
 * talking to the screen only through AttendanceView. getStudentsList fetches the roster, turns
 * each status code into an AttendanceStatus, appends the records to the view's list and stores the
 * server's edit flag. submitAttandence later posts every record still at NONE using its selection
 * and, on success, marks those records locally with the same mapping. Replies are dropped once
 * onDestory clears the view reference, and a new roster request cancels the one still pending.
 */
package com.zennolix.activities.taking_attendace;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import androidx.annotation.Keep;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TakeAttendanceByTeacherPresenter {
    /**
     * Nulled by onDestory; every callback checks it first, so a reply arriving after the screen is
     * gone does nothing.
     */
    AttendanceView mTeacherAttendanceView;
    /**
     * Set from the roster reply and passed again to updateSubmitState after a successful submit,
     * so the screen keeps the server's edit flag; 0 until a roster has loaded.
     */
    private int isPreviousEdit = 0;
    /**
     * Holds only the roster request so a repeat call can cancel it; submit requests use their own
     * client and are not cancelled here.
     */
    private ApiClient netorkRequest;

    TakeAttendanceByTeacherPresenter(AttendanceView mTeacherAttendanceView) {
        this.mTeacherAttendanceView = mTeacherAttendanceView;
    }

    @Keep
    void getStudentsList(int classSecId) {
        if (this.mTeacherAttendanceView == null) {
            return;
        }
        mTeacherAttendanceView.showProgress();
        // A roster request still pending is cancelled, so only the latest call's reply is
        // expected.
        if (netorkRequest != null)
            netorkRequest.cancelRequest();

        // All roster parameters travel in the URL; this form body stays empty.
        FormBody.Builder builder = new FormBody.Builder();
        ResultCallback requestCallback = new ResultCallback() {

            @Override
            public void onFailure() {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object body) {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject((String) body);
                    boolean status = jsonObject.getBoolean("success");
                    if (status) {
                        // becomes true once any student already has a recorded status
                        boolean full = false;
                        JSONObject result = jsonObject.getJSONObject("result");

                        // optInt gives 0 when is_previous is absent.
                        mTeacherAttendanceView.setPreviousEdit(result.optInt("is_previous"));

                        JSONArray students = result.getJSONArray("studentList");

                        // Records are appended to the view's list; nothing here clears it, so the
                        // caller decides whether a reload starts from an empty list.
                        for (int index = 0; index < students.length(); index++) {
                            JSONObject studentJson = students.getJSONObject(index);
                            AttendanceRecord studentAttendance = new AttendanceRecord();
                            studentAttendance.setStudentId(studentJson.getInt("student_id"));
                            studentAttendance.setSyncFlag(studentJson.getInt("student_sessin_map_id"));
                            studentAttendance.setSessionId(studentJson.getInt("session_id"));
                            studentAttendance.setLeaveType(classSecId);
                            studentAttendance.setName(studentJson.getString("avatar"));
                            studentAttendance.setRollNo(studentJson.getString("name"));
                            studentAttendance.setClassName(studentJson.getString("f_name"));
                            studentAttendance.setFatherName(studentJson.getString("roll_no"));
                            studentAttendance.reason = studentJson.optString("reg_no", "");
                            // count keeps is_full_day, -1 when absent, and is sent back as
                            // is_full_day for students submitted with leave.
                            studentAttendance.count = studentJson.optInt("is_full_day", -1);

                            // Codes compare without case; HL and PL are tested before the
                            // contains-L branch, so "hl" becomes HALF_LEAVE while any other code
                            // holding an L, such as "CL", becomes LEAVE. Anything unmatched,
                            // including an empty string, stays NONE and leaves full unchanged.
                            if (studentJson.getString("attendance_status").equalsIgnoreCase("P")) {
                                studentAttendance.setAttendanceStatus(AttendanceStatus.PRESENT);
                                full = true;
                            }
                            else if (studentJson.getString("attendance_status").equalsIgnoreCase("A")) {
                                studentAttendance.setAttendanceStatus(AttendanceStatus.ABSENT);
                                full = true;
                            }
                            else if (studentJson.getString("attendance_status").equalsIgnoreCase("HL")) {
                                studentAttendance.attendanceStatus = AttendanceStatus.HALF_LEAVE;
                                full = true;
                            }
                            else if (studentJson.getString("attendance_status").equalsIgnoreCase("PL")) {
                                studentAttendance.attendanceStatus = AttendanceStatus.PREPARATORY_LEAVE;
                                full = true;
                            }
                            else if (studentJson.getString("attendance_status").toUpperCase().contains("L")) {
                                studentAttendance.attendanceStatus = AttendanceStatus.LEAVE;
                                full = true;
                            }
                            else if (studentJson.getString("attendance_status").equalsIgnoreCase("NM")) {
                                studentAttendance.attendanceStatus = AttendanceStatus.NOT_MARKED;
                                full = true;
                            }
                            else
                                studentAttendance.setAttendanceStatus(AttendanceStatus.NONE);

                            mTeacherAttendanceView.getStudents().add(studentAttendance);
                        }

                        // Defaults to 0 when is_previous_edit is absent.
                        isPreviousEdit = result.optInt("is_previous_edit");

                        // full is true when at least one student already had a recorded status; an
                        // empty or all-NONE list passes false.
                        mTeacherAttendanceView.updateSubmitState(isPreviousEdit, full);

                        mTeacherAttendanceView.setAdapter();
                    }
                    else
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jsonObject.getString("message"));
                } catch (Exception e) {
                    // Any parse error, including a missing required key, shows the exception's
                    // message; students added before the error stay in the list and setAdapter is
                    // not reached.
                    e.printStackTrace();
                    MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), e.getMessage());
                }
            }

            @Override
            public void onFinished() {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                // Progress is hidden here rather than in onSuccess or onFailure, so both outcomes
                // share it.
                mTeacherAttendanceView.hideProgress();
            }
        };
        netorkRequest = new ApiClient(mTeacherAttendanceView.getActivity(), requestCallback);

        UserPreferences userInfo = mTeacherAttendanceView.getActivity().userInfo;

        // The time slot is added only for attendance type 2, read here from user preferences,
        // whereas submit reads the type from the view.
        String timeSlot = "";
        if (userInfo.getAttendanceType() == 2)
            timeSlot = "&time_slot_id=" + mTeacherAttendanceView.getTimeSlotId();

        // Values are concatenated without encoding; for example user 5, section 12, slot 3 and
        // session 9 give
        // attendances/userListsV2?user_id=5&class_section_id=12&time_slot_id=3&attendance_date=<date>&session_id=9.
        String requestUrl = "attendances/userListsV2?user_id=" + userInfo.getUserId() + "&class_section_id=" + classSecId + timeSlot + "&attendance_date=" + mTeacherAttendanceView.getAttendanceDate() + "&session_id=" + userInfo.getSessionId();
        netorkRequest.sendRequest(requestUrl, userInfo.getSchoolCode(), builder.build(), true, ApiClient.RequestTarget.APP1);
    }

    @Keep
    void onDestory() {
        // Dropping the view makes every pending callback return early; no request is cancelled.
        mTeacherAttendanceView = null;
    }

    @Keep
    void submitAttandence(int classSecId) {
        if (mTeacherAttendanceView == null) {
            return;
        }
        mTeacherAttendanceView.showProgress();
        // disableEvents here is paired with enableEvents in onFinished.
        mTeacherAttendanceView.getActivity().disableEvents();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("created_by", "" + mTeacherAttendanceView.getActivity().userInfo.getUserId());
        // For type 2 the time slot id is sent under the attendance_type key.
        if (mTeacherAttendanceView.getAttendanceType() == 2)
            builder.add("attendance_type", "" + mTeacherAttendanceView.getTimeSlotId());
        builder.add("attendance_date", mTeacherAttendanceView.getAttendanceDate());
        // Current device time as 24-hour HH:mm, e.g. 14:05, formatted with an English locale so
        // the digits stay Latin.
        builder.add("attendance_time", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis()));
        builder.add("class_section_id", "" + classSecId);

        // Starts as the user's session; replaced by the first student's session id when the list
        // is non-empty.
        int sessionId = mTeacherAttendanceView.getActivity().userInfo.getSessionId();

        // index counts only submitted students, so keys stay contiguous: for statuses PRESENT,
        // NONE, NONE the second and third students become studentInfo[0] and studentInfo[1].
        int index = 0;
        for (int count = 0; count < mTeacherAttendanceView.getStudents().size(); count++) {
            AttendanceRecord student = mTeacherAttendanceView.getStudents().get(count);
            if (count == 0)
                sessionId = student.getSessionId();

            // only students without a recorded status are submitted
            if (student.getAttendanceStatus() == AttendanceStatus.NONE) {
                // student_session_id carries the value read from student_sessin_map_id.
                builder.add("studentInfo[" + index + "][student_session_id]", "" + student.getSyncFlag());
                // selection: 1 = present, 2 = absent, 4 = leave, otherwise not marked
                if (student.selection == 1)
                    builder.add("studentInfo[" + index + "][attendance_status]", "P");
                else if (student.selection == 2)
                    builder.add("studentInfo[" + index + "][attendance_status]", "A");
                else if (student.selection == 4) {
                    builder.add("studentInfo[" + index + "][is_full_day]", "" + student.count);
                    builder.add("studentInfo[" + index + "][attendance_status]", "L");
                }
                else
                    builder.add("studentInfo[" + index + "][attendance_status]", "NM");
                index++;
            }
        }

        builder.add("session_id", "" + sessionId);

        ResultCallback requestCallback = new ResultCallback() {

            @Override
            public void onFailure() {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), R.string.internet_error);

            }

            @Override
            public void onSuccess(Object body) {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject((String) body);
                    boolean status = jsonObject.getBoolean("success");
                    if (status) {
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jsonObject.getString("message"));
                        // Applies the same selection mapping as the request, so submitted rows
                        // leave NONE and are not posted again by a later submit.
                        for (int count = 0; count < mTeacherAttendanceView.getStudents().size(); count++) {
                            AttendanceRecord student = mTeacherAttendanceView.getStudents().get(count);
                            if (student.attendanceStatus == AttendanceStatus.NONE) {
                                if (student.selection == 1)
                                    student.attendanceStatus = AttendanceStatus.PRESENT;
                                else if (student.selection == 2)
                                    student.attendanceStatus = AttendanceStatus.ABSENT;
                                else if (student.selection == 4)
                                    student.attendanceStatus = AttendanceStatus.LEAVE;
                                else
                                    student.attendanceStatus = AttendanceStatus.NOT_MARKED;
                            }
                        }

                        // Passes true because every row now has a recorded status.
                        mTeacherAttendanceView.updateSubmitState(isPreviousEdit, true);
                        mTeacherAttendanceView.onAttendanceSubmitted();
                    }
                    else
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jsonObject.getString("message"));
                } catch (JSONException e) {
                    // A malformed reply is logged and the network error message is shown.
                    e.printStackTrace();
                    MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                if (mTeacherAttendanceView == null) {
                    return;
                }
                // Events and progress are restored here after either outcome; if the view was
                // cleared first, neither happens.
                mTeacherAttendanceView.getActivity().enableEvents();
                mTeacherAttendanceView.hideProgress();
            }
        };

        ApiClient submitRequest = new ApiClient(mTeacherAttendanceView.getActivity(), requestCallback);
        submitRequest.sendRequest("Attendances/takeStudentAttendance.json", mTeacherAttendanceView.getActivity().userInfo.getSchoolCode(), builder.build(), false, ApiClient.RequestTarget.APP1);
    }
}
