/*
 * Shows a teacher the students of one class as a two-column grid and lets them mark attendance for
 * a chosen date and, when attendance type is 2, a chosen time slot. onCreate fetches the class
 * list, sets up time slots if needed, builds the views and toolbar, then asks the presenter for
 * the students of the selected class. The presenter and this activity share the students list,
 * which getStudents returns as the live list rather than a copy. Changing the class, date or time
 * slot clears that list and reloads it. Submitting goes through a verify dialog that shows counts
 * and then calls the presenter; the edit button reopens saved records for marking.
 */
package com.zennolix.activities.taking_attendace;

import app.util.GridSpacingDecoration;
import app.util.MessageUtils;
import app.util.UiUtils;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.AttendanceAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.TimeSlotCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TakeAttendanceByTeacher extends BaseActivity implements AttendanceView
{

    private MyTextView submitButton;
    private MyTextView examTextView;
    private MyTextView editButton;
    private AttendanceAdapter2 adapter;
    private Toolbar toolbar;
    private BottomSheetDialog bottomSheet;
    private DatePickerDialog datePickerDialog;
    private MyTextView dateTextView;
    /**
     * Shared with the adapter's refreshes and handed to the presenter through getStudents, so
     * clearing it here empties what every caller sees.
     */
    private ArrayList<AttendanceRecord> students = new ArrayList<>();
    private ArrayList<Specification> specifications = new ArrayList<>();
    /**
     * Index into specifications for the class shown; loadStudents, updateTitle and submit all read
     * it, so specifications must be non-empty before any of them run.
     */
    private int selectedIndex = 0;
    /**
     * Today in yyyy-MM-dd form with the English locale, matching the string that onDateSet builds,
     * so the equality check there compares like with like.
     */
    private String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
    private ProgressBar progressBar;
    private TakeAttendanceByTeacherPresenter presenter;
    /**
     * Assigned in onCreate only when attendance type is 2; setGUI, selectTimeSlot and
     * getTimeSlotId read it, so they depend on that branch having run.
     */
    TimeSlotCache timeSlotManager;

    public int countAbsent() {
        int absent = 0;
        for (int i = 0; i < students.size(); i++) {
            // A row counts as absent if its saved status is ABSENT, or if it was reopened (status
            // NONE) and its selection code is 2, the code the edit button gives ABSENT rows.
            if (students.get(i).getAttendanceStatus() == AttendanceStatus.ABSENT || (students.get(i).attendanceStatus == AttendanceStatus.NONE && students.get(i).selection == 2))
                absent++;
        }

        return absent;
    }

    /**
     * Returns a new list, leaving students untouched: rows whose selection is not 1 come first and
     * rows with selection 1 come after, each group in its original order. For example, selections
     * 1, 2, 1, 4 come out as 2, 4, 1, 1.
     */
    public ArrayList<AttendanceRecord> getSortedStudents() {
        ArrayList<AttendanceRecord> temp = new ArrayList<>(), sort = new ArrayList<>();
        for (int i = 0; i < students.size(); i++) {
            if (students.get(i).selection != 1) {
                temp.add(students.get(i));
            } else {
                sort.add(students.get(i));
            }
        }

        temp.addAll(sort);
        return temp;
    }

    public int countLeave() {
        int absent = 0;
        for (int i = 0; i < students.size(); i++) {
            // Leave uses selection code 4, which the edit button gives to any status that is not
            // PRESENT, NONE, ABSENT or NOT_MARKED.
            if (students.get(i).getAttendanceStatus() == AttendanceStatus.LEAVE || (students.get(i).attendanceStatus == AttendanceStatus.NONE && students.get(i).selection == 4))
                absent++;
        }
        return absent;
    }

    /**
     * Counts saved presents plus reopened rows (status NONE) whose markedStatus is 1.
     */
    public int countPresent() {
        int present = 0;
        for (int i = 0; i < students.size(); i++) {
            // Reopened rows are matched on the selection field, the same code the edit button
            // writes.
            if (students.get(i).getAttendanceStatus() == AttendanceStatus.PRESENT || (students.get(i).attendanceStatus == AttendanceStatus.NONE && students.get(i).selection == 1))
                present++;
        }
        return present;
    }

    public void showDatePicker() {
        // Dismissing an open picker first keeps a single dialog alive and its listener bound to
        // the latest state.
        if (datePickerDialog != null && datePickerDialog.isShowing())
            datePickerDialog.dismiss();

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int minYear = calendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                String date;
                // DatePicker months are zero-based, so month 0 becomes 1 and is padded to "01"; a
                // day of 5 likewise becomes "05".
                month++;
                date =
                        String.valueOf(year) + "-" + (month > 9 ? (month + "") : ("0" + month)) + "-" + (dayOfMonth > 9 ? (dayOfMonth + "") : ("0" + dayOfMonth));
                // Choosing the date already shown returns early, so the list is not cleared and
                // reloaded for nothing.
                if (currentDate.equalsIgnoreCase(date))
                    return;
                currentDate = date;
                dateTextView.setText("Current Date: " + currentDate);
                // Clearing and notifying before the reload stops the old date's rows from showing
                // while the new request runs.
                students.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadStudents();
            }
        }, minYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

        // The picker allows dates from 1 January of the year before the current one up to now; the
        // limits are set after show() on the picker the dialog owns.
        calendar.set(minYear - 1, Calendar.JANUARY, 1);
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(sizes.scalePixels(20));
        findViewById(R.id.rlHeader).setVisibility(View.GONE);
        findViewById(R.id.ivAvatar).setVisibility(View.GONE);

        toolbar.setTitle(R.string.students);
        editButton = (MyTextView) findViewById(R.id.tvEdit);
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
                view.setVisibility(View.GONE);
                for (AttendanceRecord student : students) {
                    // Turns each saved status into a selection code (PRESENT or NONE to 1, ABSENT
                    // to 2, NOT_MARKED to 3, anything else to 4) and then sets the status to NONE.
                    // The count methods and isEditable treat these rows as open for marking, and
                    // the button hides itself after one use.
                    student.selection = student.attendanceStatus == AttendanceStatus.PRESENT || student.attendanceStatus == AttendanceStatus.NONE ? 1 : (student.attendanceStatus == AttendanceStatus.ABSENT ? 2 : (student.attendanceStatus == AttendanceStatus.NOT_MARKED ? 3 : 4));
                    student.attendanceStatus = AttendanceStatus.NONE;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void updateTitle() {
        // Adds a "Class " prefix unless the name already starts with "Class", so "5A" becomes
        // "Class 5A" while "Class 5A" is left as it is.
        toolbar.setTitle((specifications.get(selectedIndex).getClassName().startsWith("Class") ? "" : "Class ") + specifications.get(selectedIndex).getClassName());
    }

    public void showFilterSheet() {
        // A sheet already on screen is kept, so repeated menu taps do not stack dialogs.
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView filterList = (ListView) sheetView.findViewById(R.id.mBottomList);
        filterList.setAdapter(new ArrayAdapter<Specification>(mContext, R.layout.bottomsheet_list_row, specifications));
        MyTextView cancelButton = (MyTextView) sheetView.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
            }
        });

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
                // Tapping the class already selected only closes the sheet; a different class
                // clears the grid, moves selectedIndex and reloads.
                if (selectedIndex != position) {
                    students.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    selectedIndex = position;
                    loadStudents();
                }
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
    }

    public void showVerifyDialog() {
        // The Verify button stays unclickable until the dialog is dismissed, so a second dialog
        // cannot open on top of the first.
        submitButton.setClickable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final AlertDialog alertDialog;
        getLayoutInflater();
        // The activity's own layout is reused as the dialog body; the time-slot card is hidden and
        // a separate adapter is given the sorted copy from getSortedStudents.
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_teacher_attandence, null);
        View examLay = view.findViewById(R.id.examLay);
        examLay.setVisibility(View.GONE);
        RecyclerView attendanceRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        attendanceRecyclerView.setLayoutManager(gridLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        attendanceRecyclerView.setItemAnimator(itemAnimator);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.size_10);
        attendanceRecyclerView.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true, 0));
        attendanceRecyclerView.setAdapter(new AttendanceAdapter2(getSortedStudents(), true));
        final TextView submit = (MyTextView) view.findViewById(R.id.submit);
        submit.setVisibility(View.VISIBLE);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitleTextAppearance(mContext, R.style.EditText_TextSize);
        // The title is built once when the dialog opens, from the three count methods.
        toolbar.setTitle("Present-" + countPresent() + ", Absent-" + countAbsent() + ", Leave-" + countLeave());
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                submitButton.setClickable(true);
                // On any dismissal the main grid is refreshed, so it matches the rows shown in the
                // dialog.
                adapter.notifyDataSetChanged();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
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
                // When offline, a message is shown and the dialog stays open so the teacher can
                // try again; when online, the dialog closes before the presenter submits for the
                // selected class level.
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    presenter.submitAttandence(specifications.get(selectedIndex).getClassLevel());
                } else {
                    MessageUtils.showMessage(mContext, R.string.internet);
                }

            }
        });
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void updateSubmitState(int state, boolean isOffline) {
        // The edit button shows only when state is 1 and isOffline is true; any other pair hides
        // it.
        editButton.setVisibility(state == 1 && isOffline ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showClassError(int gone) {
        // The given visibility is applied to the submit button, not to an error view.
        submitButton.setVisibility(gone);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttendanceSubmitted() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // After a submit, the button stays visible only while some record still has status NONE.
        showClassError(isEditable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setPreviousEdit(int visibility) {
        // Only the value 1 reveals the date label; other values leave its visibility unchanged,
        // and setGUI starts it hidden.
        if (visibility == 1) {
            dateTextView.setText("Current Date: " + currentDate);
            dateTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public TakeAttendanceByTeacher getActivity() {
        return this;
    }

    @Override
    public ArrayList<AttendanceRecord> getStudents() {
        return students;
    }

    @Override
    public String getAttendanceDate() {
        return currentDate;
    }

    public void loadStudents() {
        // The title is updated before the network check, so it follows selectedIndex even when no
        // request is sent.
        updateTitle();
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.getStudentsList(specifications.get(selectedIndex).getClassLevel());
        } else {
            MessageUtils.showMessage(mContext, R.string.internet);
        }
    }

    @Override
    public int getTimeSlotId() {
        // Reads the slot at the cache's current index, which setIndex in onCreate or
        // selectTimeSlot sets.
        return timeSlotManager.getCurrentTimeSlot().slotId;
    }

    @Override
    public boolean isEditable() {
        // True as soon as one record has status NONE; an empty list gives false, which hides the
        // submit button.
        for (AttendanceRecord student : students) {
            if (student.getAttendanceStatus() == AttendanceStatus.NONE)
                return true;
        }

        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attandence);
        progressBar = (ProgressBar) findViewById(R.id.mLProgressBar);

        // The presenter is created before the class-list request, so callbacks from the request
        // can already use it.
        presenter = new TakeAttendanceByTeacherPresenter(this);
        progressBar.setVisibility(View.VISIBLE);

        // The class sections arrive through a callback, and the rest of setup waits for it; the
        // progress bar covers the wait and is hidden first on every path.
        ApiRequest.getClassSections(mContext, userInfo.getSchoolCode(), 1, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    if (isSuccess) {
                        // The response is cast to String and parsed into specifications; a failed
                        // cast or parse lands in the catch, which shows the class-list message and
                        // leaves the screen.
                        ClassSectionCache.parseSpecificationList((String) response, specifications);
                        // type 2: attendance is taken per time slot
                        if (getAttendanceType() == 2) {
                            // The time-slot cache starts at slot 0, and with no slots the screen
                            // closes, because setGUI reads the current slot's name.
                            timeSlotManager = TimeSlotCache.getInstance(userInfo.getTimeSlots());
                            timeSlotManager.setIndex(0);
                            if (timeSlotManager.getTimeSlots().size() < 1) {
                                MessageUtils.showMessage(mContext, R.string.time_slot_not_found);
                                onBackPressed();
                                return;
                            }
                        }

                        // Order matters here: setGUI creates the adapter and views, and
                        // setupToolbar assigns the toolbar that loadStudents then uses through
                        // updateTitle.
                        setGUI();
                        setupToolbar();
                        // With no classes, nothing is loaded, since loadStudents would read
                        // specifications at selectedIndex 0.
                        if (specifications.isEmpty())
                            return;
                        loadStudents();
                    } else {
                        MessageUtils.showMessage(mContext, R.string.class_list_not_found);
                        onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(mContext, R.string.class_list_not_found);
                    onBackPressed();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.t_attendance_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity is torn down.
        presenter.onDestory();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter) {
            showFilterSheet();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void selectTimeSlot(final View view) {
        // The card that was tapped stays unclickable until the dialog closes, which blocks double
        // taps.
        view.setClickable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_time_slot);

        CharSequence[] values = new CharSequence[timeSlotManager.getTimeSlotCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = timeSlotManager.getTimeSlot(i).slotName;
        }
        // The current slot index is preselected; picking any item, even the same one, closes the
        // dialog, updates the label and reloads the students.
        builder.setSingleChoiceItems(values, timeSlotManager.getIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                timeSlotManager.setIndex(index);
                examTextView.setText(timeSlotManager.getCurrentTimeSlot().slotName);
                students.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadStudents();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                view.setClickable(true);
            }
        });

        // Tapping outside does not close the dialog; only the cancel button or a choice does, and
        // each of these fires the dismiss listener that makes the card clickable again.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void setAdapter() {
        adapter.notifyDataSetChanged();
        // The submit button's visibility follows whether any loaded record is still open, using
        // the same rule as onAttendanceSubmitted.
        showClassError(isEditable() ? View.VISIBLE : View.GONE);
    }

    public void setGUI() {
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        submitButton = (MyTextView) findViewById(R.id.submit);
        dateTextView = (MyTextView) findViewById(R.id.tvDate);
        // The date label starts hidden and appears only when setPreviousEdit receives 1.
        dateTextView.setVisibility(View.GONE);

        // The main button opens the verify dialog instead of submitting straight away.
        submitButton.setText(R.string.verify);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVerifyDialog();
            }
        });

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        CardView examLay = (CardView) findViewById(R.id.examLay);
        examTextView = (MyTextView) findViewById(R.id.tvExam);
        // Type 2 shows the current slot name with a tinted pencil icon and makes the card open the
        // slot picker; other types hide the card.
        if (getAttendanceType() == 2) {
            examTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.icon_pencil, R.color.orange), null);
            examTextView.setText(timeSlotManager.getCurrentTimeSlot().slotName);

            examLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTimeSlot(view);
                }
            });
        } else {
            examLay.setVisibility(View.GONE);
        }

        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        list.setLayoutManager(gridLayoutManager);
        // The main adapter is given the activity itself, unlike the verify dialog's adapter, which
        // gets a separate sorted list.
        adapter = new AttendanceAdapter2(this);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        list.setItemAnimator(itemAnimator);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.size_10);
        // A two-column spacing decoration of size_10 pixels matches the grid's two columns, as in
        // the verify dialog.
        list.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true, 0));
        list.setAdapter(adapter);
    }

    @Override
    public int getAttendanceType() {
        // The type comes from the stored user info; the value 2 switches on time-slot handling in
        // onCreate and setGUI.
        return userInfo.getAttendanceType();
    }


}
