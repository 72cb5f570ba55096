/*
 * Screen for marking student or staff attendance for one class and date, with
 * TakeAttendancePresenter filling the shared users list through the TakeAttendanceView methods.
 * onCreate reads the type (6 by default), takes class specifications from the cache, builds the
 * views and toolbar, and loads users for the first class only if at least one exists. Changing the
 * class or the date clears users and reloads them, and the edit button turns saved statuses back
 * into editable selections. The verify button opens a summary dialog whose submit sends through
 * the presenter and sets dataChanged, so that going back returns RESULT_OK. A user's selection
 * code counts only while attendance_status is NONE; otherwise the saved status wins.
 */
package com.zennolix.principal.takeactions;

import app.util.GridSpacingDecoration;
import app.util.MessageUtils;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.AttendanceAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.Specification;
import com.zennolix.models.User;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.principal.impli.TakeAttendancePresenter;
import com.zennolix.principal.impli.TakeAttendanceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TakeAttendanceByPrincipal extends BaseActivity implements TakeAttendanceView {
	private RecyclerView recyclerView;
	private TakeAttendancePresenter presenter;
	/**
	 * Index into specifications for the class being shown; it changes only when a different row is
	 * picked in the class sheet.
	 */
	private int selectedIndex = 0;
	// 6 means student attendance, any other value staff attendance
	private int attendanceType = 0;
	private ArrayList<Specification> specifications;
	private Toolbar toolbar;
	private BottomSheetDialog bottomSheet;
	private AttendanceAdapter adapter;
	private MyTextView editButton;
	private DatePickerDialog datePickerDialog;
	private MyTextView dateView;
	private MyTextView submitButton;
	/**
	 * Defaults to today, in the same yyyy-MM-dd form that onDateSet builds, so the string
	 * comparison there can detect an unchanged date.
	 */
	private String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
	private ArrayList<User> users = new ArrayList<>();
	/**
	 * Set when a submit is sent, and read in onBackPressed.
	 */
	private boolean dataChanged = false;

	private ProgressBar progressBar;

	/**
	 * Assumes specifications is non-empty and that setupToolbar has already set toolbar, since
	 * updateToolbarTitle uses both.
	 */
	public void loadUsers() {
		updateToolbarTitle();
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			presenter.getUsersList(specifications.get(selectedIndex).getClassLevel(), attendanceType);
		} else {
			MessageUtils.showToast(mContext, R.string.internet);
		}
	}

	// selection codes: 1 present, 2 absent, 3 not marked, 4 leave
	public int countAbsent() {
		int absent = 0;
		for (int i = 0; i < users.size(); i++) {
			// A saved ABSENT status always counts; a user with status NONE counts only when its
			// selection is 2. The three counters below follow the same rule for their own codes.
			if (users.get(i).attendance_status == AttendanceStatus.ABSENT || (users.get(i).attendance_status == AttendanceStatus.NONE && users.get(i).selection == 2)) {
				absent += 1;
			}
		}
		return absent;
	}


	/**
	 * Builds a new list of the same User objects: every user whose selection is not 1 comes first,
	 * then those with selection 1, each group keeping its original order.
	 */
	public ArrayList<User> getSortedUsers() {
		ArrayList<User> presentArr = new ArrayList<>();
		ArrayList<User> withOutPresentArr = new ArrayList<>();
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).selection != 1) {
				presentArr.add(users.get(i));
			} else {
				withOutPresentArr.add(users.get(i));
			}
		}
		presentArr.addAll(withOutPresentArr);
		return presentArr;
	}

	public int countLeave() {
		int leave = 0;
		for (int i = 0; i < users.size(); i++)
			if (users.get(i).attendance_status == AttendanceStatus.LEAVE || (users.get(i).attendance_status == AttendanceStatus.NONE && users.get(i).selection == 4))
				leave++;
		return leave;
	}

	public int countNotMarked() {
		int notMarked = 0;
		for (int i = 0; i < users.size(); i++)
			if (users.get(i).attendance_status == AttendanceStatus.NOT_MARKED || (users.get(i).attendance_status == AttendanceStatus.NONE && users.get(i).selection == 3))
				notMarked++;
		return notMarked;
	}

	public int countPresent() {
		int present = 0;
		for (int i = 0; i < users.size(); i++)
			if (users.get(i).attendance_status == AttendanceStatus.PRESENT || (users.get(i).attendance_status == AttendanceStatus.NONE && users.get(i).selection == 1))
				present++;
		return present;
	}

	public void showDatePicker() {
		if (datePickerDialog != null && datePickerDialog.isShowing()) {
			datePickerDialog.dismiss();
		}
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		// The picker opens on today rather than on currentDate.
		cal.setTimeInMillis(System.currentTimeMillis());
		int mYear = cal.get(Calendar.YEAR);
		datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int myear, int month, int day) {
				// The picker's month is zero-based, so month 8 becomes "09" and day 5 becomes
				// "05", which yields a yyyy-MM-dd string.
				String mon = (month + 1) > 9 ? "" + (month + 1) : "0" + (month + 1);
				String d = (day) > 9 ? "" + day : "0" + day;
				String date = myear + "-" + mon + "-" + d;
				// Choosing the date already shown does nothing, so no reload is triggered.
				if (!currentDate.equalsIgnoreCase(date)) {
					currentDate = date;
					dateView.setText("Current Date: " + currentDate);
					users.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					loadUsers();
				}
			}
		}, mYear, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
		// Limits the choice to between January 1 of the previous year and now; the limits are
		// applied to the dialog after it is shown.
		cal.set(mYear - 1, 0, 1);
		datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
		datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
	}

	public void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			toolbar.setElevation(BaseActivity.sizes.scalePixels(20));
		}
		findViewById(R.id.rlHeader).setVisibility(View.GONE);
		findViewById(R.id.ivAvatar).setVisibility(View.GONE);
		toolbar.setTitle((attendanceType == 6) ? R.string.take_student_attendance : R.string.take_staff_attendance);
		editButton = findViewById(R.id.tvEdit);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides itself, so the conversion below runs once per load unless
				// setEditVisibility shows the button again.
				view.setVisibility(View.GONE);
				User user;
				for (int i = 0; i < users.size(); i++) {
					user = users.get(i);
					// PRESENT or NONE maps to 1, ABSENT to 2, NOT_MARKED to 3, and any other
					// status, such as LEAVE, to 4. The status is then reset to NONE so that the
					// counters and hasUnmarkedUsers read the selection instead.
					user.selection = user.attendance_status == AttendanceStatus.PRESENT || user.attendance_status == AttendanceStatus.NONE ? 1 : 4;
					user.selection = user.attendance_status == AttendanceStatus.ABSENT ? 2 : user.selection;
					user.selection = user.attendance_status == AttendanceStatus.NOT_MARKED ? 3 : user.selection;
					user.attendance_status = AttendanceStatus.NONE;
				}
				// adapter is non-null here because onCreate calls setGUI before setupToolbar.
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void updateToolbarTitle() {
		if (attendanceType != 6) return;
		// Adds the "Class " prefix unless the name already starts with "Class", so "5" becomes
		// "Class 5".
		toolbar.setTitle((specifications.get(selectedIndex).getClassName().startsWith("Class") ? "" : "Class ") + specifications.get(selectedIndex).getClassName());
	}

	public void showClassPicker() {
		// Prevents stacking a second sheet while one is already showing.
		if (!(bottomSheet != null && bottomSheet.isShowing())) {
			View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
			final ListView listView = view.findViewById(R.id.mBottomList);
			ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, specifications);
			MyTextView cancel = view.findViewById(R.id.cancel);
			listView.setAdapter(arrayAdapter);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && bottomSheet.isShowing()) {
						bottomSheet.dismiss();
					}
				}
			});
			listView.setOnItemClickListener((parent, view1, position, id) -> {
				if (bottomSheet != null && bottomSheet.isShowing()) {
					bottomSheet.dismiss();
				}
				// Tapping the class already shown just closes the sheet without reloading.
				if (selectedIndex != position) {
					users.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					selectedIndex = position;
					loadUsers();
				}
			});
			bottomSheet = new BottomSheetDialog(mContext);
			bottomSheet.setContentView(view);
			bottomSheet.show();
		}
	}

	public void showSubmitDialog() {
		// Blocks repeat taps while the dialog is open; the dismiss listener below makes the button
		// clickable again.
		submitButton.setClickable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		getLayoutInflater();
		View vt = LayoutInflater.from(mContext).inflate(R.layout.activity_teacher_attandence, null);

		vt.findViewById(R.id.examLay).setVisibility(View.GONE);
		RecyclerView dialogRecycler = vt.findViewById(R.id.recyclerview);

		dialogRecycler.setLayoutManager(new GridLayoutManager(mContext, 2));
		dialogRecycler.setItemAnimator(new DefaultItemAnimator());
		int spacing = getResources().getDimensionPixelSize(R.dimen.size_10);
		dialogRecycler.addItemDecoration(new GridSpacingDecoration(2, spacing, true, 0));
		// The dialog lists the sorted copy, so its order differs from the main grid while holding
		// the same User objects.
		dialogRecycler.setAdapter(new AttendanceAdapter(getSortedUsers(), true));

		TextView submit = vt.findViewById(R.id.submit);
		submit.setVisibility(View.VISIBLE);

		Toolbar tb = vt.findViewById(R.id.toolbar);
		tb.setTitleTextColor(Color.WHITE);
		tb.setTitleTextAppearance(mContext, R.style.EditText_TextSize);
		// For example, 3 present and 1 absent gives "Present-3, Absent-1, Leave-0, NM-0".
		tb.setTitle("Present-" + countPresent() + ", Absent-" + countAbsent() + ", Leave-" + countLeave() + ", NM-" + countNotMarked());

		builder.setView(vt);
		AlertDialog alertDialog = builder.create();
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
		// Runs on every dismissal, including the one triggered by submit, so the button is
		// re-enabled either way.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				submitButton.setClickable(true);
				adapter.notifyDataSetChanged();
			}
		});

		tb.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.notifyDataSetChanged();
				// Without a network connection the dialog stays open and nothing is sent.
				if (NetworkUtils.isNetworkAvailable(mContext)) {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					// Set as soon as the request is sent, before its result is known.
					dataChanged = true;
					if (attendanceType == 6) {
						presenter.submitStudentAttandence();
					} else {
						presenter.submitStaffAttandence();
					}
				} else {
					MessageUtils.showToast(mContext, R.string.internet);
				}
			}
		});
	}

	@Override
	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void setEditVisibility(int sCount, boolean hasAttdance) {
		// Shown only when sCount is exactly 1 and hasAttdance is true; any other combination hides
		// it.
		editButton.setVisibility(sCount == 1 && hasAttdance ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setSubmitVisibility(int visibility) {
		submitButton.setVisibility(visibility);
	}

	@Override
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void refreshData() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Submit stays visible while at least one user still has status NONE.
		setSubmitVisibility(hasUnmarkedUsers() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showDateLabel(int userCount) {
		// Only a value of 1 shows the label; any other value leaves it as it is.
		if (userCount == 1) {
			dateView.setText("Current Date: " + currentDate);
			dateView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public TakeAttendanceByPrincipal getActivity() {
		return this;
	}

	@Override
	public String getCurrentDate() {
		return currentDate;
	}

	@Override
	public ArrayList<User> getUsers() {
		// Returns the live list rather than a copy, so changes made by the presenter are what the
		// counters and hasUnmarkedUsers read.
		return users;
	}

	@Override
	public boolean hasUnmarkedUsers() {
		for (User user : users) {
			if (user.attendance_status == AttendanceStatus.NONE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if (dataChanged) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_attandence);
		// Falls back to 6, student attendance, when the intent carries no type.
		attendanceType = getIntent().getIntExtra("type", 6);
		presenter = new TakeAttendancePresenter(this);
		specifications = ClassSectionCache.getInstance(userInfo.getSpecification(), true).getSpecifications();
		setGUI();
		setupToolbar();
		// With no classes cached, no request is made and the screen stays empty.
		if (specifications.isEmpty()) return;
		loadUsers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The class filter menu is offered only for student attendance.
		if (attendanceType == 6) {
			getMenuInflater().inflate(R.menu.t_attendance_filter, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		presenter.onDestory();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.filter) {
			showClassPicker();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setAdapter() {
		// Not null-checked like refreshData, so it relies on setGUI having created the adapter.
		adapter.notifyDataSetChanged();
		setSubmitVisibility(hasUnmarkedUsers() ? View.VISIBLE : View.GONE);
	}

	public void setGUI() {
		int spacing;
		recyclerView = findViewById(R.id.recyclerview);
		progressBar = findViewById(R.id.mLProgressBar);
		dateView = findViewById(R.id.tvDate);
		dateView.setVisibility(View.GONE);
		submitButton = findViewById(R.id.submit);
		// This button opens the summary dialog rather than submitting directly; the dialog's own
		// submit button sends the attendance.
		submitButton.setText(R.string.verify);
		submitButton.setOnClickListener(view -> showSubmitDialog());
		dateView.setOnClickListener(view -> showDatePicker());
		findViewById(R.id.examLay).setVisibility(View.GONE);

		recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
		adapter = new AttendanceAdapter(this);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		spacing = getResources().getDimensionPixelSize(R.dimen.size_10);
		recyclerView.addItemDecoration(new GridSpacingDecoration(2, spacing, true, 0));
		recyclerView.setAdapter(adapter);
	}
}
