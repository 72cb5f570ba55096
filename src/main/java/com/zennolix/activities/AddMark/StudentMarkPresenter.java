/*
 * Loads the students of a class section for one paper and exam category from the server, and
 * submits their marks back, driving a StudentMarkView. getStudentsList fills the view's shared
 * student list by packing each JSON row into ClassStudent fields, and submitMarks reads those same
 * fields to build the form it posts, so the two methods must stay in step. Every callback returns
 * early once onDestory has cleared the view.
 */
package com.zennolix.activities.AddMark;

import app.prefs.UserPreferences;
import app.util.Logger;
import app.util.MessageUtils;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class StudentMarkPresenter {

  /**
   * Only the latest list request is held here, so a new getStudentsList call cancels any load
   * still running.
   */
  private ApiClient netorkRequest;
  StudentMarkView   mStudentMarkView;

  StudentMarkPresenter(StudentMarkView studentMarkView) {
    mStudentMarkView = studentMarkView;
  }

  @Keep
  void getStudentsList(@NonNull int class_section_id, @NonNull int paper_id, @NonNull int exam_category_id) {

    if (mStudentMarkView == null) return;
    // Cancels the previous load so an older response cannot overwrite a newer list.
    if (netorkRequest != null) netorkRequest.cancelRequest();

    mStudentMarkView.showProgress();
    final UserPreferences prefs = mStudentMarkView.getActivity().userInfo;


    FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("user_id", prefs.getUserId() + "");
    formBuilder.add("role_id", prefs.getRoleId() + "");
    formBuilder.add("class_section_id", class_section_id + "");
    formBuilder.add("session_id", prefs.getSessionId() + "");
    formBuilder.add("paper_id", paper_id + "");
    formBuilder.add("exam_category_id", exam_category_id + "");

    FormBody formBody = formBuilder.build();

    netorkRequest = new ApiClient(mStudentMarkView.getActivity(), new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        if (mStudentMarkView == null) return;

        try {
          boolean hasEditable = false;
          JSONObject object = new JSONObject((String) result);
          // The list is cleared only when success is true, so a failed response keeps the rows
          // already shown.
          if (object.getBoolean("success")) {
            mStudentMarkView.getStudents().clear();
            JSONArray result_array = object.getJSONArray("result");
            for (int i = 0; i < result_array.length(); ++i) {
              JSONObject user = result_array.getJSONObject(i);
              ClassStudent student = new ClassStudent();
              student.setClassId(user.getInt("id"));
              student.setImageUrl(user.optString("avatar")); // image
              // present_status goes into studentName only when non-null; remarks go into phone and
              // email, attendance into address, working days into guardianName, and the two update
              // flags into sortOrder and rank, each defaulting to 1.
              if (!user.isNull("present_status"))
                student.studentName = user.optString("present_status"); // current attendance
              student.phone = user.optString("marksheet_remarks", "");
              student.email = user.optString("promoted_remarks", "");
              student.address = user.optString("total_attendance", "");
              student.guardianName = user.optString("total_working_days", "");
              student.sortOrder = user.optInt("isUpdateRemarks", 1);
              student.rank = user.optInt("isUpdateSkills", 1);


              // The name, roll_no, id, class_section_id, editable, student_session_id and
              // obtained_mark_info keys are required; a missing one throws into the catch below,
              // which shows the exception message.
              student.setParentName(user.getString("name"));
              student.setDateOfBirth(user.getString("roll_no"));
              student.category = user.optString("reg_no", "");
              student.setAbsentCount(user.optInt("exam_mark_id")); // exam id
              student.setStatus(user.getInt("class_section_id")); // class_section id

              // The editable flag is kept in presentCount; a non-zero value marks the row editable
              // and decides whether submit is shown.
              student.setPresentCount(user.getInt("editable")); // editable

              // max_mark is kept in sectionId and min_mark in minMark; submitMarks sends both back
              // from the first student only.
              student.setSectionId(user.optInt("max_mark"));
              student.minMark = user.optInt("min_mark");

              if (!user.isNull("obtained_grade"))
                student.studentId = user.getString("obtained_grade"); // grade
              // student_session_id is kept as feeStatus and sent back under the same name.
              student.setFeeStatus(user.getInt("student_session_id"));

              // A NaN mark leaves averagePercent unchanged; percentage copies it either way, and
              // percentage is what gets submitted.
              if (!Double.isNaN(user.getDouble("obtained_mark_info")))
                student.setAveragePercent((float) user.getDouble("obtained_mark_info")); // previous obtained marks
              student.setPercentage(student.getAveragePercent()); // set previous marks

              mStudentMarkView.getStudents().add(student);

              if (student.getPresentCount() != 0)
                hasEditable = true;
            }
            mStudentMarkView.notifyAdapter();
            // An empty result shows a not-assigned message and hides submit; otherwise submit is
            // shown only if at least one row is editable.
            if (mStudentMarkView.getStudents().size() < 1) {
              MessageUtils.showMessage(mStudentMarkView.getActivity(), R.string.you_have_not_assigned_for_this_exam);
              mStudentMarkView.setSubmitVisibility(View.GONE);
            } else
              mStudentMarkView.setSubmitVisibility(hasEditable ? View.VISIBLE : View.GONE);
          } else {
            MessageUtils.showMessage(mStudentMarkView.getActivity(), object.getString("message"));
          }
        } catch (Exception e) {
          e.printStackTrace();
          MessageUtils.showMessage(mStudentMarkView.getActivity(), e.getMessage());
        }
      }

      @Override
      public void onFailure() {
        if (mStudentMarkView == null) return;
        MessageUtils.showMessage(mStudentMarkView.getActivity(), R.string.internet_error);
      }

      @Override
      public void onFinished() {
        if (mStudentMarkView == null) return;
        mStudentMarkView.hideProgress();
      }
    });

    // Role 100 takes the school code from the school selected in SchoolCache; other roles use the
    // code stored in the preferences.
    String schoolId = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
    netorkRequest.sendRequest("exam/getStudentListV2", schoolId, formBody, false, ApiClient.RequestTarget.APP1);
  }

  @Keep
  void onDestory() {
    // Clears the view so late network callbacks skip all UI work.
    mStudentMarkView = null;
  }


  @Keep
  void submitMarks(@NonNull ExamCategory examCategory, @NonNull Specification specification, @NonNull Paper paper) {
    if (mStudentMarkView == null) return;
    mStudentMarkView.showProgress();
    // Activity events stay disabled until onFinished re-enables them.
    mStudentMarkView.getActivity().disableEvents();
    final UserPreferences prefs = mStudentMarkView.getActivity().userInfo;
    FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("ExamInfo[class_section_id]", specification.getClassLevel() + "");
    formBuilder.add("ExamInfo[session_id]", prefs.getSessionId() + "");
    formBuilder.add("ExamInfo[exam_category_id]", examCategory.getCategoryId() + "");
    formBuilder.add("ExamInfo[paper_id]", paper.getPaperId() + "");
    formBuilder.add("ExamInfo[teacher_id]", prefs.getUserId() + "");


    // Mirrors part of the form as a query string for logging only; it leaves out the remarks and
    // attendance fields and is never sent.
    StringBuilder builder = new StringBuilder();
    String STRING = "&";
    builder.append("ExamInfo[class_section_id]=" + specification.getClassLevel());
    builder.append(STRING + "ExamInfo[session_id]=" + prefs.getSessionId());
    builder.append(STRING + "ExamInfo[exam_category_id]=" + examCategory.getCategoryId());
    builder.append(STRING + "ExamInfo[paper_id]=" + paper.getPaperId());
    builder.append(STRING + "ExamInfo[teacher_id]=" + prefs.getUserId());

    String USER_ID = "Users";
    String STUDENT_SESSION_ID = "][student_session_id]";
    String OBTAINED_MARKS = "][obtained_mark]";
    String PRESENT_STATUS = "][present_status]";
    String OBTAINED_GRADE = "][obtained_grade]";
    String MARKSHEET_REMARKS = "][marksheet_remarks]";
    String PROMOTED_REMARKS = "][promoted_remarks]";
    String TOTAL_ATTENDENCE = "][total_attendance]";
    String TOTAL_WORKING_DAYS = "][total_working_days]";
    String MAX_MARK = "ExamInfo[max_mark]";
    String MIN_MARK = "ExamInfo[min_mark]";

    int position = 0;
    for (int i = 0; i < mStudentMarkView.getStudents().size(); ++i) {
      ClassStudent student = mStudentMarkView.getStudents().get(i);

      formBuilder.add(USER_ID + "[" + position + STUDENT_SESSION_ID, student.getFeeStatus() + "");
      // A percentage of -1.0f is sent as an empty mark; any other value is sent as float text, for
      // example 45.0 becomes "45.0".
      formBuilder.add(USER_ID + "[" + position + OBTAINED_MARKS, student.getPercentage() == -1.0f ? "" : student.getPercentage() + "");
      formBuilder.add(USER_ID + "[" + position + PRESENT_STATUS, student.studentName);
      formBuilder.add(USER_ID + "[" + position + OBTAINED_GRADE, student.studentId);
      formBuilder.add(USER_ID + "[" + position + MARKSHEET_REMARKS, student.phone + "");
      formBuilder.add(USER_ID + "[" + position + PROMOTED_REMARKS, student.email + "");
      formBuilder.add(USER_ID + "[" + position + TOTAL_ATTENDENCE, student.address + "");
      formBuilder.add(USER_ID + "[" + position + TOTAL_WORKING_DAYS, student.guardianName + "");

      builder.append(STRING + USER_ID + "[" + position + STUDENT_SESSION_ID + "=" + student.getFeeStatus());
      builder.append(STRING + USER_ID + "[" + position + OBTAINED_MARKS + "=" + (student.getPercentage() == -1.0f ? "" : student.getPercentage()));
      builder.append(STRING + USER_ID + "[" + position + PRESENT_STATUS + "=" + student.studentName);
      builder.append(STRING + USER_ID + "[" + position + OBTAINED_GRADE + "=" + student.studentId);

      // max_mark and min_mark are added once, from the first student; with an empty list they are
      // never sent.
      if (position == 0) {
        formBuilder.add(MAX_MARK, student.getSectionId() + "");
        formBuilder.add(MIN_MARK, student.minMark + "");

        builder.append(STRING + MAX_MARK + "=" + student.getSectionId());
        builder.append(STRING + MIN_MARK + "=" + student.minMark);
      }
      ++position;

      // log the request payload in chunks
      if (i % 10 == 0) {
        Logger.log(builder.toString());
        builder.setLength(0);
        builder.trimToSize();
      }
    }

    // Logs whatever remains after the last flush, which is empty when the last index is a multiple
    // of 10.
    Logger.log(builder.toString());

    FormBody formBody = formBuilder.build();

    // This request is not stored in netorkRequest, so a later getStudentsList does not cancel it.
    ApiClient netowrk = new ApiClient(mStudentMarkView.getActivity(), new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        if (mStudentMarkView == null) return;
        mStudentMarkView.hideProgress();
        try {
          JSONObject object = new JSONObject((String) result);
          if (object.getBoolean("success")) {
            MessageUtils.showMessage(mStudentMarkView.getActivity(), object.getString("message"));
            // After a successful save, the list is emptied and fetched again through loadStudents.
            mStudentMarkView.getStudents().clear();
            mStudentMarkView.notifyAdapter();
            mStudentMarkView.loadStudents();
          } else {
            MessageUtils.showMessage(mStudentMarkView.getActivity(), object.getString("message"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure() {
        if (mStudentMarkView == null) return;

        mStudentMarkView.hideProgress();
        MessageUtils.showMessage(mStudentMarkView.getActivity(), R.string.internet_error);
      }

      @Override
      public void onFinished() {
        if (mStudentMarkView == null) return;
        mStudentMarkView.getActivity().enableEvents();
      }
    });
    String schoolId = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
    netowrk.sendRequest("examMarks/addUserMarksV2", schoolId, formBody, false, ApiClient.RequestTarget.APP1);
  }
}
