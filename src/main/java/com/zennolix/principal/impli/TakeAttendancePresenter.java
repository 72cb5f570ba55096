/*
 * Loads the students of one class section, or the staff, for the view's current date, and submits
 * attendance for everyone not yet marked. getUsersList turns the server's userList into User
 * objects appended to the view's list and maps each status code to an AttendanceStatus; NONE marks
 * a row as still open. Both submit methods post only the NONE rows, using the view's selection for
 * each user, and on success set those rows to the status that was sent. onDestory drops the view,
 * and every callback returns early when it is null, so replies arriving after that are ignored.
 */
package com.zennolix.principal.impli;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import androidx.annotation.Keep;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TakeAttendancePresenter {
	TakeAttendanceView mTakeAttendanceView;
	private ApiClient netorkRequest;
	/**
	 * Kept from the last user list so the student submit can pass it back to setEditVisibility;
	 * stays 0 when the server omits it.
	 */
	private int isPreviousEdit=0;
	
	public TakeAttendancePresenter(TakeAttendanceView takeAttendanceView) {
		mTakeAttendanceView = takeAttendanceView;
	}
	
	@Keep public void getUsersList(int classSectionId, int roleId) {
		if (mTakeAttendanceView == null) return;
		mTakeAttendanceView.showProgress();
		// Only one list request is tracked: one still in flight is cancelled before the new one
		// replaces it.
		if (netorkRequest != null) netorkRequest.cancelRequest();
		FormBody body = new FormBody.Builder().build();
		netorkRequest = new ApiClient(mTakeAttendanceView.getActivity(), new ResultCallback() {
			@Override public void onSuccess(Object result) {
				if (mTakeAttendanceView == null) return;
				try {
					final JSONObject response = new JSONObject((String) result);
					if (response.getBoolean("success")) {
						JSONObject resultObject = response.getJSONObject("result");
						JSONArray dataArray = resultObject.getJSONArray("userList");
						mTakeAttendanceView.showDateLabel(resultObject.optInt("is_previous",0));
						// Set by any recognised status, including NM; only an unrecognised code
						// leaves a user at NONE.
						boolean isAnyMarked = false;
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject object = dataArray.getJSONObject(i);
							User user = new User();
							user.role_id = roleId;
							user.avatar = object.getString("avatar");
							user.name = object.getString("name");
							// Stays -1 when the server sends no is_full_day, and the student
							// submit posts this value back for leave rows.
							user.leave_type=object.optInt("is_full_day",-1);
							// role 6 lists students, any other role lists staff
							if (roleId == 6) {
								user.id = object.getInt("student_id");
								user.student_sessin_map_id = object.getInt("student_sessin_map_id");
								user.session_id = object.getInt("session_id");
								user.father_name = object.optString("f_name", "");
								user.class_section_id = object.getInt("class_section_id");
								user.roll_no = object.getString("roll_no");
								user.reg_no = object.optString("reg_no", "");
							}
							else {
								user.id = object.getInt("staff_id");
								user.mobile_no = object.getString("mobile_no");
								user.role_name = object.getString("role_name");
							}
							// Order matters, and matching ignores case. HL and PL are tested
							// before the generic check for an L, which would otherwise turn them
							// into LEAVE. Any other code containing an L, such as "SL", becomes
							// LEAVE.
							String status = object.getString("attendance_status");
							if (status.equalsIgnoreCase("P")) {
								user.attendance_status = AttendanceStatus.PRESENT;
								isAnyMarked = true;
							}
							else if (status.equalsIgnoreCase("A")) {
								user.attendance_status = AttendanceStatus.ABSENT;
								isAnyMarked = true;
							}
							else if (status.equalsIgnoreCase("HL")) {
								user.attendance_status = AttendanceStatus.HALF_LEAVE;
								isAnyMarked = true;
							}
							else if (status.equalsIgnoreCase("PL")) {
								user.attendance_status = AttendanceStatus.PREPARATORY_LEAVE;
								isAnyMarked = true;
							}
							else if (status.toUpperCase().contains("L")) {
								user.attendance_status = AttendanceStatus.LEAVE;
								isAnyMarked = true;
							}
							else if (status.equalsIgnoreCase("NM")) {
								user.attendance_status = AttendanceStatus.NOT_MARKED;
								isAnyMarked = true;
							}
							else {
								user.attendance_status = AttendanceStatus.NONE;
							}
							// Users are appended to the view's list; nothing in this method clears
							// it first.
							mTakeAttendanceView.getUsers().add(user);
						}
						isPreviousEdit=resultObject.optInt("is_previous_edit",0);
						mTakeAttendanceView.setEditVisibility(isPreviousEdit,isAnyMarked);
						mTakeAttendanceView.setAdapter();
					}
					else MessageUtils.showToast(mTakeAttendanceView.getActivity(), response.getString("message"));
				}
				catch (Exception e) {
					e.printStackTrace();
					MessageUtils.showToast(mTakeAttendanceView.getActivity(), e.getMessage());
				}
			}
			
			// A transport failure only shows a toast; the progress indicator is hidden in
			// onFinished.
			@Override public void onFailure() {
				if (mTakeAttendanceView == null) return;
				MessageUtils.showToast(mTakeAttendanceView.getActivity(), R.string.internet_error);
			}
			
			@Override public void onFinished() {
				if (mTakeAttendanceView == null) return;
				mTakeAttendanceView.hideProgress();
			}
		});
		// Students use the user-list path with class_section_id added. Staff use the staff-list
		// path, and classSectionId is ignored. The empty form body goes with the query-string URL.
		UserPreferences userInfo = mTakeAttendanceView.getActivity().userInfo;
		netorkRequest.sendRequest((roleId == 6 ? "principal/attendances/user_listsV2?" : "principal/attendances/staff_listsV2?") + "user_id=" + userInfo.getUserId() + "&session_id=" + userInfo.getSessionId() + "&attendance_date=" + mTakeAttendanceView.getCurrentDate() + (roleId == 6 ? "&class_section_id=" + classSectionId : ""), userInfo.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
	}
	
	@Keep public void onDestory() {
		mTakeAttendanceView = null;
	}
	
	@Keep public void submitStaffAttandence() {
		if (mTakeAttendanceView == null) return;
		mTakeAttendanceView.showProgress();
		// Paired with enableEvents in onFinished, together with the progress indicator shown just
		// before.
		mTakeAttendanceView.getActivity().disableEvents();
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("session_id", "" + mTakeAttendanceView.getActivity().userInfo.getSessionId());
		// index counts only the rows being posted, so data[] entries stay contiguous: with users
		// [PRESENT, NONE, NONE], the second and third users become data[0] and data[1].
		int index = 0;
		for (int i = 0; i < mTakeAttendanceView.getUsers().size(); i++) {
			User user = mTakeAttendanceView.getUsers().get(i);
			if (user.attendance_status == AttendanceStatus.NONE) {
				builder.add("data[" + index + "][user_id]", "" + user.id);
				// Staff rows use the view's selected date, like the student submit.
				builder.add("data[" + index + "][attendence_date]", mTakeAttendanceView.getCurrentDate());
				// The time is the device clock at the moment of submit, formatted as HH:mm in the
				// English locale.
				builder.add("data[" + index + "][attendance_time]", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis()));
				// Selection 1 posts P, 2 posts A, and any other value posts NM.
				if (user.selection == 1) builder.add("data[" + index + "][attendance_status]", "P");
				else if (user.selection == 2) builder.add("data[" + index + "][attendance_status]", "A");
				else builder.add("data[" + index + "][attendance_status]", "NM");
				builder.add("data[" + index + "][created_by]", "" + mTakeAttendanceView.getActivity().userInfo.getUserId());
				index++;
			}
		}
		FormBody body = builder.build();
		ApiClient networkReq = new ApiClient(mTakeAttendanceView.getActivity(), new ResultCallback() {
			@Override public void onSuccess(Object result) {
				if (mTakeAttendanceView == null) return;
				try {
					JSONObject response = new JSONObject((String) result);
					if (response.getBoolean("success")) {
						MessageUtils.showToast(mTakeAttendanceView.getActivity(), response.getString("message"));
						// Mirrors the posted codes locally, so a later submit does not send the
						// same rows again.
						for (int i = 0; i < mTakeAttendanceView.getUsers().size(); i++) {
							User user = mTakeAttendanceView.getUsers().get(i);
							if (user.attendance_status == AttendanceStatus.NONE) {
								if (user.selection == 1) user.attendance_status = AttendanceStatus.PRESENT;
								else if (user.selection == 2) user.attendance_status = AttendanceStatus.ABSENT;
								else user.attendance_status = AttendanceStatus.NOT_MARKED;
							}
						}
						mTakeAttendanceView.refreshData();
					}
					else MessageUtils.showToast(mTakeAttendanceView.getActivity(), response.getString("message"));
				}
				catch (JSONException e) {
					// A malformed response is logged and the network error toast is shown.
					e.printStackTrace();
					MessageUtils.showToast(mTakeAttendanceView.getActivity(), R.string.internet_error);
				}
			}
			
			@Override public void onFailure() {
				if (mTakeAttendanceView == null) return;
				MessageUtils.showToast(mTakeAttendanceView.getActivity(), R.string.internet_error);
			}
			
			@Override public void onFinished() {
				if (mTakeAttendanceView == null) return;
				mTakeAttendanceView.getActivity().enableEvents();
				mTakeAttendanceView.hideProgress();
			}
		});
		// This request is held only in a local variable, so getUsersList cannot cancel it.
		networkReq.sendRequest("principal/attendances/take_staff_attendance", mTakeAttendanceView.getActivity().userInfo.getSchoolCode(), body, false, ApiClient.RequestTarget.APP1);
	}
	
	@Keep public void submitStudentAttandence() {
		if (mTakeAttendanceView == null) return;
		mTakeAttendanceView.showProgress();
		mTakeAttendanceView.getActivity().disableEvents();
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("session_id", "" + mTakeAttendanceView.getActivity().userInfo.getSessionId());
		int index = 0;
		for (int i = 0; i < mTakeAttendanceView.getUsers().size(); i++){
			User user = mTakeAttendanceView.getUsers().get(i);
			if (user.attendance_status == AttendanceStatus.NONE) {
				builder.add("data[" + index + "][student_session_id]", "" + user.student_sessin_map_id);
				builder.add("data[" + index + "][session_id]", "" + user.session_id);
				builder.add("data[" + index + "][class_section_id]", "" + user.class_section_id);
				// Uses the view's selected date, like the staff submit.
				builder.add("data[" + index + "][attendence_date]", mTakeAttendanceView.getCurrentDate());
				builder.add("data[" + index + "][attendance_time]", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis()));
				if (user.selection == 1) builder.add("data[" + index + "][attendance_status]", "P");
				else if (user.selection == 2) builder.add("data[" + index + "][attendance_status]", "A");
				else if (user.selection == 4) {
					builder.add("data[" + index + "][is_full_day]",""+user.leave_type);
					builder.add("data[" + index + "][attendance_status]", "L");
				}
				else builder.add("data[" + index + "][attendance_status]", "NM");
				builder.add("data[" + index + "][created_by]", "" + mTakeAttendanceView.getActivity().userInfo.getUserId());
				index++;
			}
		}
		FormBody body = builder.build();
		ApiClient networkReq = new ApiClient(mTakeAttendanceView.getActivity(), new ResultCallback() {
			@Override public void onSuccess(Object result) {
				if (mTakeAttendanceView == null) return;
				try {
					JSONObject response = new JSONObject((String) result);
					if (response.getBoolean("success")) {
						MessageUtils.showToast(mTakeAttendanceView.getActivity(), response.getString("message"));
						for (int i = 0; i < mTakeAttendanceView.getUsers().size(); i++) {
							User user = mTakeAttendanceView.getUsers().get(i);
							if (user.attendance_status == AttendanceStatus.NONE) {
								if (user.selection == 1) user.attendance_status = AttendanceStatus.PRESENT;
								else if (user.selection == 2) user.attendance_status = AttendanceStatus.ABSENT;
								else if (user.selection == 4) user.attendance_status = AttendanceStatus.LEAVE;
								else user.attendance_status = AttendanceStatus.NOT_MARKED;
							}
						}
						// Every row now has a status, so edit visibility is recomputed with
						// isAnyMarked true and the saved is_previous_edit value.
						mTakeAttendanceView.setEditVisibility(isPreviousEdit,true);
						mTakeAttendanceView.refreshData();
					}
					else MessageUtils.showToast(mTakeAttendanceView.getActivity(), response.getString("message"));
				}
				catch (JSONException e) {
					// A malformed success reply is only logged here; no toast is shown.
					e.printStackTrace();
				}
			}
			
			@Override public void onFailure() {
				if (mTakeAttendanceView == null) return;
				MessageUtils.showToast(mTakeAttendanceView.getActivity(), R.string.internet_error);
			}
			
			@Override public void onFinished() {
				// Undoes the disableEvents and showProgress calls made when the submit started.
				if (mTakeAttendanceView == null) return;
				mTakeAttendanceView.getActivity().enableEvents();
				mTakeAttendanceView.hideProgress();
			}
		});
		networkReq.sendRequest("principal/attendances/take_student_attendance", mTakeAttendanceView.getActivity().userInfo.getSchoolCode(), body, false, ApiClient.RequestTarget.APP1);
	}
}
