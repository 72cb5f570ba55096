/*
 * Form for entering an enquiry and posting it to the server. onCreate binds the views and then
 * prefetches class sections, purposes with enquiry types, and source types without showing
 * pickers. Tapping a field reuses the loaded list, or fetches it first, and then opens a
 * bottom-sheet picker. A picked item's text goes into the field and its id into the view tag.
 * Submit checks the fields in a fixed order, posts them as form data through
 * ApiRequest.addEnquiry, and on success closes the screen after 300 ms through BackPressTask.
 * Purposes, types and source types sit in static lists, and class sections in ClassSectionCache.
 */
package com.zennolix.activities.addenquiry;

import app.util.MessageUtils;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.KeyValue;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddEnquiry extends BaseActivity {

    /**
     * Static, so they outlive this activity and are fetched only while purposes or sourceTypes are
     * empty; enquiryTypes at index i holds the type whose id is i+1.
     */
    private static ArrayList<String> enquiryTypes = new ArrayList<>(), purposes = new ArrayList<>();
    /**
     * Each entry's key is sent as source_type and its value is shown in the field.
     */
    private static ArrayList<KeyValue> sourceTypes = new ArrayList<>();
    private ProgressBar progressBar;
    private MyEditText gender, classSection, sourceType, fatherName, studentName, mobile, email, address, enquiryPurpose, enquiryType;
    private TextInputLayout studentLayout;
    /**
     * The one sheet shared by all three pickers; each show method returns early while it is
     * showing, so only one picker is ever open.
     */
    private BottomSheetDialog bottomSheet;

    /**
     * Input is disabled and the button dimmed until the callback runs, and the callback restores
     * them whether or not the request succeeded.
     */
    private void submitEnquiry(View view) {
        disableEvents();
        view.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("purpose", enquiryPurpose.getText().toString().trim());
        builder.add("name", fatherName.getText().toString().trim());
        // The student field is visible only after the purpose "New Admission" is picked, so
        // child_name is sent only then.
        if (studentLayout.getVisibility() == View.VISIBLE)
            builder.add("child_name", studentName.getText().toString().trim());
        // The tag is the 1-based type id stored by showChoiceDialog; validation has already made
        // sure a type was picked.
        builder.add("type", enquiryType.getTag() + "");
        builder.add("gender", gender.getText().toString().trim());
        builder.add("mobile_no", mobile.getText().toString().trim());
        builder.add("email", email.getText().toString().trim());
        // The tag holds getClassLevel() of the specification picked in showSpecificationDialog.
        builder.add("class_section_id", classSection.getTag() + "");
        builder.add("address", address.getText().toString().trim());
        builder.add("created_by", userInfo.getUserId() + "");
        builder.add("role_id", "" + userInfo.getRoleId());
        builder.add("session_id", "" + userInfo.getSessionId());
        // Source type is optional and is sent only when the field holds text.
        if (sourceType.length() > 0)
            builder.add("source_type", sourceType.getTag() + "");

        ApiRequest.addEnquiry(mContext, builder, (success, response) -> {
            enableEvents();
            view.setAlpha(1);
            progressBar.setVisibility(View.GONE);
            // On success the form closes after 300 ms; on failure it stays open with its values
            // kept.
            if (success)
                progressBar.postDelayed(new BackPressTask(this), 300);
        });
    }

    private void setGUI() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(sizes.scalePixels(20));
        }
        mToolbar.setTitle(R.string.add_enquiry);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.mProgressBar);

        gender = (MyEditText) findViewById(R.id.gender);
        classSection = (MyEditText) findViewById(R.id.classSection);
        fatherName = (MyEditText) findViewById(R.id.fName);
        studentLayout = (TextInputLayout) findViewById(R.id.studentLay);
        studentName = (MyEditText) findViewById(R.id.sName);
        mobile = (MyEditText) findViewById(R.id.mobile);
        email = (MyEditText) findViewById(R.id.email);
        address = (MyEditText) findViewById(R.id.address);
        enquiryPurpose = (MyEditText) findViewById(R.id.enquiryPurpose);
        enquiryType = (MyEditText) findViewById(R.id.enquiryType);
        sourceType = (MyEditText) findViewById(R.id.sourceType);
        // Passing true makes each loader open its picker once the data is ready.
        classSection.setOnClickListener(view -> loadClassSections(true));
        enquiryPurpose.setOnClickListener(view -> showPurposeOrType(true, true));
        enquiryType.setOnClickListener(view -> showPurposeOrType(true, false));
        sourceType.setOnClickListener(view -> loadSourceTypes(true));


        // The field stays unclickable and dimmed for 150 ms, so a quick second tap cannot open a
        // second popup.
        gender.setOnClickListener(view -> {
            view.setClickable(false);
            view.setAlpha(0.5f);
            view.postDelayed(() -> {
                view.setClickable(true);
                view.setAlpha(1f);
            }, 150);

            PopupMenu popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenu().add("Male");
            popupMenu.getMenu().add("Female");
            popupMenu.getMenu().add("Other");

            popupMenu.setOnMenuItemClickListener(item -> {
                gender.setText(item.getTitle());
                return true;
            });
            popupMenu.show();
        });

        // The checks run in order and only the first failure is shown; source type is never
        // checked.
        findViewById(R.id.submit).setOnClickListener(view -> {
            if (enquiryPurpose.length() < 1) {
                MessageUtils.showMessage(mContext, "Please select purpose");
            } else if (gender.length() < 1) {
                MessageUtils.showMessage(mContext, "Please select gender");
            } else if (fatherName.length() < 1 || fatherName.getText().toString().trim().length() < 1) {
                MessageUtils.showMessage(mContext, "Father/Mother/Guardian/Name is required");
            } else if (studentLayout.getVisibility() == View.VISIBLE && (studentName.length() < 1 || studentName.getText().toString().trim().length() < 1)) {
                MessageUtils.showMessage(mContext, "Student Name is required");
            } else if (mobile.length() < 1 || mobile.length() < 10) {
                MessageUtils.showMessage(mContext, R.string.please_enter_valid_mobile_number);
            } else if (email.length() < 1 || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                MessageUtils.showMessage(mContext, R.string.please_enter_valid_email_id);
            } else if (address.length() < 1 || address.getText().toString().trim().length() < 1) {
                MessageUtils.showMessage(mContext, "Address is required");
            } else if (classSection.length() < 1) {
                MessageUtils.showMessage(mContext, "Please select class section");
            } else if (enquiryType.length() < 1) {
                MessageUtils.showMessage(mContext, "Please select enquiry type");
            } else {
                submitEnquiry(view);
            }
        });
    }

    /**
     * ArrayAdapter shows each KeyValue through its toString, and a tap puts the value into the
     * field and the key into the tag.
     */
    public void showSourceTypes() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, sourceTypes));
        MyTextView cancel = (MyTextView) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            try {
                sourceType.setText(sourceTypes.get(position).value);
                sourceType.setTag(sourceTypes.get(position).key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.show();
    }

    /**
     * Both fields are made unclickable while loading; only an empty purposes list triggers a
     * fetch, and types arrive in the same response.
     */
    public void showPurposeOrType(boolean show, boolean purpose) {
        enquiryPurpose.setClickable(false);
        enquiryType.setClickable(false);
        if (purposes.size() < 1) {
            ApiRequest.getEnquiryPurposeAndType(this, userInfo.getSchoolCode(), (success, response) -> {
                enquiryPurpose.setClickable(true);
                enquiryType.setClickable(true);
                if (success) {
                    try {
                        // If parsing fails partway, the entries added so far stay in the static
                        // lists and the picker still opens with them.
                        JSONObject object = new JSONObject((String) response);
                        JSONArray purposeArray = object.getJSONArray("purpose");
                        for (int i = 0; i < purposeArray.length(); i++) {
                            purposes.add(purposeArray.getString(i));
                        }

                        // Enquiry types are keyed by their 1-based id
                        JSONObject typeObject = object.getJSONObject("enquiryType");
                        // The loop reads keys "1" up to the object's size, so {"1":"A","2":"B"}
                        // gives ["A","B"]; a missing key throws and ends the loop early.
                        for (int i = 0; i < typeObject.length(); i++) {
                            enquiryTypes.add(typeObject.getString((i + 1) + ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (show)
                        showChoiceDialog(purpose);
                } else {
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            });
        } else {
            // When the lists are already loaded, the fields come back after 150 ms, which blocks
            // repeated taps.
            classSection.postDelayed(() -> {
                enquiryType.setClickable(true);
                enquiryPurpose.setClickable(true);
            }, 150);
            if (show)
                showChoiceDialog(purpose);
        }
    }

    /**
     * The class-section picker: a tap shows className in the field and stores getClassLevel() as
     * the tag that submitEnquiry sends.
     */
    public void showSpecificationDialog(ArrayList<Specification> specifications) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, specifications));
        MyTextView cancel = (MyTextView) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            try {
                Specification specification = specifications.get(position);
                classSection.setText(specification.className);
                classSection.setTag(specification.getClassLevel());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.show();
    }

    /**
     * Asks the shared cache for its instance with "[]" and false; when that instance has no
     * specifications, the list comes from the server and the cache is reset and rebuilt from the
     * response.
     */
    public void loadClassSections(boolean show) {
        classSection.setClickable(false);
        ClassSectionCache cache = ClassSectionCache.getInstance("[]", false);
        if (cache.getSpecifications().size() < 1) {
            ApiRequest.getClassSections(this, userInfo.getSchoolCode(), 1000, (success, response) -> {
                classSection.setClickable(true);
                if (success) {
                    ClassSectionCache.reset();
                    ClassSectionCache cache2 = ClassSectionCache.getInstance((String) response, true);
                    if (show)
                        showSpecificationDialog(cache2.getSpecifications());
                } else {
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            });
        } else {
            classSection.postDelayed(() -> classSection.setClickable(true), 150);
            if (show)
                showSpecificationDialog(cache.getSpecifications());
        }
    }

    /**
     * Unlike the other loaders, a failed fetch shows the error only when the picker was asked for,
     * so the silent prefetch in onCreate stays quiet.
     */
    public void loadSourceTypes(boolean show) {
        sourceType.setClickable(false);
        if (sourceTypes.size() < 1) {
            ApiRequest.getSourceTypes(this, userInfo.getSchoolCode(), (success, response) -> {
                sourceType.setClickable(true);
                if (success) {
                    try {
                        JSONArray array = new JSONArray((String) response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            sourceTypes.add(new KeyValue(object.getString("key"), object.getString("val")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (show)
                        showSourceTypes();
                } else if (show) {
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            });
        } else {
            // classSection only supplies the delayed post, and it is sourceType that is
            // re-enabled.
            classSection.postDelayed(() -> sourceType.setClickable(true), 150);
            if (show)
                showSourceTypes();
        }
    }

    /**
     * One dialog serves both lists: purpose selects purposes and otherwise enquiryTypes is used.
     */
    public void showChoiceDialog(boolean purpose) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, purpose ? purposes : enquiryTypes));
        MyTextView cancel = (MyTextView) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            try {
                if (purpose) {
                    enquiryPurpose.setText(purposes.get(position));
                    // Any purpose other than "New Admission", compared trimmed and ignoring case,
                    // hides the student field, so its name is then neither checked nor sent.
                    if (enquiryPurpose.getText().toString().trim().equalsIgnoreCase("New Admission"))
                        studentLayout.setVisibility(View.VISIBLE);
                    else
                        studentLayout.setVisibility(View.GONE);
                } else {
                    enquiryType.setText(enquiryTypes.get(position));
                    // The row index turns into the 1-based id, e.g. the second row stores 2.
                    enquiryType.setTag(position + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.show();
    }

    /**
     * setGUI must come first because the loaders use the fields it binds; passing false makes them
     * fill the lists without opening pickers.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_enquiry);
        setGUI();
        loadClassSections(false);
        showPurposeOrType(false, false);
        loadSourceTypes(false);
    }
}
