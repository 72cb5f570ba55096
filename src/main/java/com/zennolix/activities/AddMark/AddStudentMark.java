/*
 * Shows one class's students with editable marks for a chosen paper and exam category, and sends
 * them through StudentMarkPresenter. The activity implements StudentMarkView, so the presenter
 * fills the list returned by getStudents and drives the progress bar, submit button and adapter
 * refresh through the overridden callbacks. Four pieces of state are shared: specification,
 * examCategories, the paper index position and examIndex. Changing the paper (filter sheet) or the
 * exam (selectExam) clears the list and fetches again. onCreate must restore that state before
 * setGUI, setToolbar and setAdapter run, and setToolbar must run before loadStudents because
 * updateTitle writes to the toolbar.
 */
package com.zennolix.activities.AddMark;

import app.util.LoadingDialogHelper;
import app.util.MessageUtils;
import app.util.DividerDecoration;
import app.util.UiUtils;
import app.ui.FontManager;
import app.remarks.dialog.ViewMarkRemarkDialog;
import app.almanac.updates.StudentDetailsDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.StudentMarksAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.ExamSkill;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddStudentMark extends BaseActivity implements StudentMarkView {
    /**
     * Supplies the class name, section, class level and paper list; entries of getPapers() are
     * cast to Paper wherever they are read.
     */
    Specification specification;
    private RecyclerView recyclerView;
    private StudentMarkPresenter presenter;
    private ProgressBar progressBar;
    private MyTextView submitButton;
    private MyTextView examText;
    private StudentMarksAdapter adapter;
    private ArrayList<ExamCategory> examCategories;
    private Toolbar toolbar;
    private BottomSheetDialog bottomSheet;
    /**
     * The list object handed to the presenter through getStudents; refreshList empties this same
     * instance instead of replacing it, and onSaveInstanceState stores it so a recreated screen
     * skips the network fetch.
     */
    private ArrayList<ClassStudent> students = new ArrayList<>();
    /**
     * position indexes specification.getPapers() and examIndex indexes examCategories; both start
     * at the first entry and are saved and restored across recreation.
     */
    private int position = 0, examIndex = 0;

    /**
     * Empties the list and redraws before fetching, so rows from the previous paper or exam vanish
     * at once instead of staying until the new response arrives.
     */
    private void refreshList() {
        students.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            System.gc();
        }
        loadStudents();
    }

    /**
     * Returns true as soon as any student has a percentage above -1 or a non-empty name or id; an
     * empty list returns false, which the submit button turns into the "Please enter marks."
     * message.
     */
    public boolean hasAnyMarks() {
        for (ClassStudent classStudent : this.students
        ) {
            if (classStudent.getPercentage() > -1 || classStudent.studentName.length() > 0 || classStudent.studentId.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public void setToolbar() {

        toolbar = findViewById(R.id.toolbar);
        // View elevation exists only from API 21, so older devices keep a flat toolbar.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(BaseActivity.sizes.scalePixels(20));
        }
        toolbar.setTitle(R.string.students);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds the heading from class and section, adding a "Class " prefix only when the name lacks
     * one; for example name "5", section "A" and paper "Maths" give "Class 5-A, Maths", while name
     * "Class 5" with section "null" gives "Class 5, Maths".
     */
    public void updateTitle() {
        String heading = !TextUtils.isEmpty(specification.getSection()) && !specification.getSection().equalsIgnoreCase("null") ?
                ((!specification.getClassName().startsWith("Class") ? "Class " : "") + specification.getClassName() + "-" + specification.getSection()) : ((!specification.getClassName().startsWith("Class") ? "Class " : "") + specification.getClassName());
        toolbar.setTitle(heading + ", " + ((Paper) specification.getPapers().get(position)).getPaperName());
    }

    /**
     * Returns early when a sheet is already showing, so repeated taps on the filter item never
     * stack sheets; otherwise a new sheet is built each time.
     */
    public void showFilterSheet() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = contentView.findViewById(R.id.mBottomList);
        // ArrayAdapter renders each Paper through its toString, so the row text comes from the
        // Paper model.
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, specification.getPapers()));
        MyTextView cancel = (MyTextView) contentView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                // The listener's position parameter shadows the field, hence the qualified access;
                // picking the paper already shown only dismisses the sheet and triggers no reload.
                if (AddStudentMark.this.position != position) {
                    AddStudentMark.this.position = position;
                    refreshList();
                }
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(contentView);
        bottomSheet.show();
    }

    @Override
    public void hideProgress() {
        // Hides both the inline progress bar and the loader dialog that the submit confirmation
        // opens.
        progressBar.setVisibility(View.GONE);
        LoadingDialogHelper.dismissLoader(mContext);
    }

    @Override
    public void showRemarkDialog(ClassStudent classStudent) {
        FragmentManager fm = getSupportFragmentManager();
        // Removing any dialog still registered under the same tag keeps at most one remark dialog
        // attached.
        Fragment fragment = fm.findFragmentByTag(ViewMarkRemarkDialog.class.getName());
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        ViewMarkRemarkDialog marksReportDialog = new ViewMarkRemarkDialog();
        marksReportDialog.setListener(new ViewMarkRemarkDialog.OnMarksRemarkListener() {
            // Copies the edited contact fields back onto the ClassStudent instance given to this
            // method, so the list entry reflects the edit without a reload.
            @Override
            public void onMarksSaved(String phone, String email, String address, String guardianName) {
                classStudent.phone = phone;
                classStudent.email = email;
                classStudent.address = address;
                classStudent.guardianName = guardianName;
            }
        });
        Bundle bundle = new Bundle();
        bundle.putParcelable(ClassStudent.class.getName(), classStudent);
        marksReportDialog.setArguments(bundle);
        marksReportDialog.show(fm, ViewMarkRemarkDialog.class.getName());
    }

    @Override
    public void loadExamSkills(final ClassStudent student, final MyTextView textView, final ProgressBar progress) {
        // Screen events stay disabled during the request; every response path below re-enables
        // them and restores the tapped text view to clickable at full opacity, before the result
        // is inspected.
        disableEvents();
        progress.setVisibility(View.VISIBLE);
        ApiRequest.getExamSkills(mContext, student, userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                progress.setVisibility(View.GONE);
                textView.setClickable(true);
                textView.setAlpha(1.0f);
                enableEvents();
                if (success) {
                    try {
                        JSONObject object = new JSONObject((String) result);
                        // The body must carry a boolean "success"; when true, each object in
                        // "result" supplies id, name, obtained_grade, skillsCategory and type for
                        // one ExamSkill, and the list plus the student open ExamSkillUpdateDialog.
                        if (object.getBoolean("success")) {
                            ArrayList<ExamSkill> fields = new ArrayList<>();
                            JSONArray array = object.getJSONArray("result");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject field = array.getJSONObject(i);
                                fields.add(new ExamSkill(field.getInt("id"), field.getString("name"), field.getString("obtained_grade"), field.getString("skillsCategory"), field.getString("type")));
                            }
                            ExamSkillUpdateDialog importDialog = new ExamSkillUpdateDialog();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(ClassStudent.class.getName(), student);
                            bundle.putParcelableArrayList("Fields", fields);
                            importDialog.setArguments(bundle);
                            importDialog.show(getActivity().getSupportFragmentManager(), StudentDetailsDialog.class.getName());
                        } else {
                            // A false flag shows the server's "message" text; malformed JSON or a
                            // missing key is only printed by the catch below and shows nothing to
                            // the user.
                            MessageUtils.showMessage(mContext, object.getString("message"));
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                } else {
                    // success false means the request itself failed, reported as a connection
                    // error rather than a server message.
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            }
        });
    }

    @Override
    public void setSubmitVisibility(int status) {
        // status is passed straight to setVisibility, so the presenter must send a View visibility
        // constant such as View.VISIBLE or View.GONE.
        submitButton.setVisibility(status);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    @Override
    public ArrayList<ClassStudent> getStudents() {
        return students;
    }

    @Override
    public void loadStudents() {
        // The title is updated first so it matches the current paper even when there is no
        // network; offline, only a message is shown and the list is left as it was.
        updateTitle();
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.getStudentsList(specification.getClassLevel(), ((Paper) specification.getPapers().get(position)).getPaperId(), examCategories.get(examIndex).getCategoryId());
        else
            MessageUtils.showMessage(mContext, R.string.internet);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attandence);
        try {
            presenter = new StudentMarkPresenter(this);
            // A recreated activity takes all state from the saved bundle; a fresh start reads only
            // specification and categories from the intent and begins at paper 0 and exam 0.
            if (savedInstanceState != null) {
                specification = savedInstanceState.getParcelable("specification");
                //noinspection unchecked
                examCategories = (ArrayList<ExamCategory>) savedInstanceState.getSerializable("exam_categories");
                //noinspection unchecked
                students = (ArrayList<ClassStudent>) savedInstanceState.getSerializable("students");
                position = savedInstanceState.getInt("position");
                examIndex = savedInstanceState.getInt("exam_index");
            } else {
                specification = getIntent().getParcelableExtra("specification");
                examCategories = getIntent().getParcelableArrayListExtra("exam_categories");
            }
            // With no exam categories the screen cannot build its exam selector, so it informs the
            // user and leaves; a null list throws here and the catch below also leaves the screen.
            if (examCategories.size() < 1) {
                MessageUtils.showMessage(this, R.string.exam_list_not_found);
                onBackPressed();
                return;
            }
            setGUI();
            setToolbar();
            setAdapter();
            // Fetches only when nothing was restored, so rotation keeps marks already typed
            // instead of reloading from the server.
            if (students.size() < 1) {
                loadStudents();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // Any failure during setup, including missing intent extras, closes the screen instead
            // of leaving a half-built layout.
            onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.t_attendance_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The presenter's cleanup runs before the activity is torn down.
        presenter.onDestory();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The filter item from t_attendance_filter opens the paper chooser; every other item goes
        // to the superclass.
        if (id == R.id.filter) {
            showFilterSheet();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("exam_index", examIndex);
        // Each key written here must match the one read in onCreate; exam categories are read back
        // with getSerializable, so the same method is used to store them.
        outState.putParcelable("specification", specification);
        outState.putSerializable("students", students);
        outState.putSerializable("exam_categories", examCategories);
    }

    /**
     * The tapped view stays unclickable until the dialog is dismissed, blocking a second dialog
     * from double taps; the dismiss listener restores it whether an exam was picked or Cancel was
     * pressed.
     */
    public void selectExam(final View view) {
        view.setClickable(false);
        AlertDialog.Builder popup = new AlertDialog.Builder(this);
        popup.setTitle(R.string.select_exam);
        CharSequence[] pap = new CharSequence[examCategories.size()];
        for (int i = 0; i < examCategories.size(); i++) {
            pap[i] = examCategories.get(i).getCategoryName();
        }
        // The current examIndex is preselected; choosing any row, even the one already selected,
        // stores the index, updates the label and reloads. For example, picking row 2 sets
        // examIndex to 2 and fetches students for examCategories.get(2).
        popup.setSingleChoiceItems(pap, examIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                examIndex = item;
                examText.setText(examCategories.get(examIndex).getCategoryName());
                dialog.dismiss();
                refreshList();
            }
        });
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                view.setClickable(true);
            }
        });
        // Not cancelable, so touching outside does nothing; only an item choice or the Cancel
        // button closes the dialog.
        popup.setCancelable(false);
        popup.setNegativeButton(R.string.cancel, null);
        popup.create().show();
    }

    public void setAdapter() {
        adapter = new StudentMarksAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard as soon as the user starts dragging the list, so a mark field
                // keeps no keyboard open while its row scrolls away.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Reads examCategories.get(examIndex) for the label, so it must run after onCreate has
     * restored or received the categories.
     */
    public void setGUI() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) findViewById(R.id.mLProgressBar);
        CardView examLay = (CardView) findViewById(R.id.examLay);
        examText = (MyTextView) findViewById(R.id.tvExam);
        examText.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.icon_pencil, R.color.orange), null);
        examText.setText(examCategories.get(examIndex).getCategoryName());
        submitButton = (MyTextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Submission first requires hasAnyMarks, then a Yes confirmation, then a network
                // check; only then does the loader appear and the presenter receive the current
                // exam, specification and paper, and hideProgress later dismisses that loader.
                if (hasAnyMarks()) {
                    new AlertDialog.Builder(mContext).setTitle("Mark Submission?")
                            .setMessage("Do you want to submit marks.")
                            .setNegativeButton("No", null)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                                        LoadingDialogHelper.show(mContext);
                                        presenter.submitMarks(examCategories.get(examIndex), specification, (Paper) specification.getPapers().get(position));
                                    } else {
                                        MessageUtils.showMessage(mContext, R.string.internet);
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                    MessageUtils.showMessage(mContext, "Please enter marks.");
                }
            }
        });
        examLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectExam(v);
            }
        });
        // The options row and its divider are hidden by default in this shared layout and are
        // revealed for the marks screen.
        findViewById(R.id.llOptions).setVisibility(View.VISIBLE);
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        CheckBox gradeCheck = (CheckBox) findViewById(R.id.cbGrade);
        CheckBox remCheck = (CheckBox) findViewById(R.id.cbRemark);
        gradeCheck.setTypeface(FontManager.getInstance(mContext).robotoBold);
        remCheck.setTypeface(FontManager.getInstance(mContext).robotoBold);
        gradeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each checkbox switches a column on the adapter and redraws every row so all
                // visible items pick up the new setting.
                adapter.setGradeVisible(isChecked);
                adapter.notifyDataSetChanged();
            }
        });
        remCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.setAttendanceVisible(isChecked);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
