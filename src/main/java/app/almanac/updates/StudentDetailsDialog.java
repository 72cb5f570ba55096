/*
 * Shows a full-screen form for editing one student's record, built from the key/value pairs passed
 * under the "Fields" argument. Each pair is copied into the fields list, and edits are written
 * back into those copies as the user types or picks a date. The profile image is handled through
 * the UpdatesView given to setImageClickListener, which can later push results back through
 * loadImage, setImage and setUploadingVisibility. Pressing update sends the whole list through
 * ApiRequest.updateStudentDetail. On a successful reply the dialog closes and passes the list to
 * the UpdateListener. Both listeners are used without a null check, so they need to be set before
 * the user can tap.
 */
package app.almanac.updates;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.ImageUtils;
import app.util.MessageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentDetailsDialog extends DialogFragment {

    /**
     * Receives taps on the edit-image button and on the profile picture; it is assigned only
     * through setImageClickListener.
     */
    private UpdatesView imageClickListener;
    /**
     * Kept so that a second tap on the date field can close a picker that is still showing before
     * a new one is built.
     */
    private DatePickerDialog datePickerDialog;
    private UpdateListener updateListener;
    private ImageView imageView;
    private ImageView editImageButton;

    private LinearLayout fieldsContainer;
    private ProgressBar progressBar;
    private ProgressBar uploadingBar;

    /**
     * Working copies of every argument pair, including keys that get no input view such as id. The
     * update request therefore sends all of them, and the same list is handed to onUpdated.
     */
    private ArrayList<StudentKeyValue> fields = new ArrayList<>();
    /**
     * Starts true, so a record without a first_name key, or one whose first name is never edited,
     * passes validation; only text changes in the first_name input can turn it false.
     */
    private boolean firstNameValid = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style; onStart also stretches the window to match the parent in both
        // directions.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppFullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_update_student_details, container, false);
        uploadingBar = v.findViewById(R.id.uploadingBar);
        editImageButton = v.findViewById(R.id.ivEditImage);
        imageView = v.findViewById(R.id.ivImage);
        fieldsContainer = v.findViewById(R.id.llFields);
        progressBar = v.findViewById(R.id.progressBar);
        // Disabling the back view before dismissing stops repeated taps. dismissAllowingStateLoss
        // avoids an exception if the activity state has already been saved.
        v.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                dismissAllowingStateLoss();
            }
        });
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is dimmed and disabled for 150 ms as tap feedback and to absorb
                // double taps, then the listener is asked to offer image sources.
                v.setAlpha(0.5f);
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1.0f);
                        v.setClickable(true);
                    }
                }, 150);
                imageClickListener.showImageSourceDialog();
            }
        });
        // Must run after fieldsContainer and imageView are assigned above, because populateFields
        // adds views to them.
        populateFields();
        v.findViewById(R.id.tvUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button stays disabled until the request answers or, when validation fails,
                // for 150 ms.
                v.setAlpha(0.5f);
                v.setClickable(false);
                if (firstNameValid) {
                    progressBar.setVisibility(View.VISIBLE);
                    ApiRequest.updateStudentDetail(
                            getActivity(),
                            fields,
                            new ApiRequest.ApiRequestListener() {
                                @Override
                                public void result(boolean success, Object result) {
                                    // Every reply path restores the button, whether the request
                                    // failed, the server refused, or the body could not be parsed.
                                    progressBar.setVisibility(View.GONE);
                                    v.setAlpha(1.0f);
                                    v.setClickable(true);
                                    if (success) {
                                        try {
                                            // The body's own "success" flag decides the outcome,
                                            // and its "message" is shown either way. A parse error
                                            // only prints the stack trace and leaves the dialog
                                            // open.
                                            JSONObject jsonObject = new JSONObject(result.toString());
                                            if (jsonObject.getBoolean("success")) {
                                                MessageUtils.showToast(getContext(), jsonObject.getString("message"));
                                                // The dialog is dismissed before the listener runs,
                                                // and the listener receives the edited list, not the
                                                // original arguments.
                                                dismiss();
                                                updateListener.onUpdated(fields);

                                            } else {
                                                MessageUtils.showToast(getContext(), jsonObject.getString("message"));

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A transport failure shows the generic internet error
                                        // instead of a server message.
                                        MessageUtils.showToast(getContext(), R.string.internet_error);

                                    }
                                }
                            });
                } else {
                    MessageUtils.showToast(getContext(), R.string.first_name_is_required);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1.0f);
                            v.setClickable(true);
                        }
                    }, 150);                }
            }
        });
        return v;
    }

    /**
     * Builds one input per visible key and fills the fields list in argument order; the image key
     * drives the picture instead of an input.
     */
    private void populateFields() {
        fieldsContainer.removeAllViews();
        // The "Fields" parcelable list must be present in the arguments; each entry is copied, so
        // edits never change the objects in the arguments bundle.
        for (StudentKeyValue k : getArguments().<StudentKeyValue>getParcelableArrayList("Fields")) {
            final StudentKeyValue field = new StudentKeyValue(k.key, k.value);
            fields.add(field);
            // These keys are kept in fields, so they are still sent, but get no view. Note that
            // "id" is matched case-sensitively while the other two ignore case.
            if (!field.key.equals("id")
                    && !field.key.equalsIgnoreCase("class_section")
                    && !field.key.equalsIgnoreCase("application_downloaded")) {
                if (field.key.equals("image")) {
                    ImageUtils.loadProfileImage(imageView, field.value);
                    // field.value is read at click time, so after setImage replaces the URL the
                    // enlarged view shows the new picture.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageClickListener.showProfileImage(field.value, imageView);
                        }
                    });
                } else {
                    final EditText editText = new EditText(getContext());
                    editText.setTextColor(Color.BLACK);
                    editText.setSingleLine(true);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_15));
                    editText.setHint(AlmanacUpdatesFragment.getLabel(field.key));
                    // mobile_no gets a numeric keyboard; every other key gets plain text input.
                    editText.setInputType(field.key.equals("mobile_no") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                    int padding = getResources().getDimensionPixelSize(R.dimen.size_10);
                    editText.setPadding(padding / 2, padding / 2, 0, padding);
                    // "--" marks a missing value, so the box stays empty and shows the hint, but
                    // field.value keeps "--" unless the user types.
                    if (!field.value.equalsIgnoreCase("--")) {
                        editText.setText(field.value);
                    }
                    if (field.key.equalsIgnoreCase("dob")) {
                        // the date is chosen in a dialog instead of being typed
                        editText.setFocusableInTouchMode(false);
                        // Removing the key listener blocks typing, so the value changes only
                        // through showDatePicker.
                        editText.setKeyListener(null);
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDatePicker(editText, field);
                            }
                        });
                    } else {
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // The whole text is copied on every change, so the list always
                                // mirrors what is on screen.
                                field.value = editText.getText().toString();
                                if (field.key.equalsIgnoreCase("first_name")) {
                                    // Clearing the first name, for example typing "A" and then
                                    // deleting it, sets the flag false and the update button then
                                    // only shows a toast.
                                    firstNameValid = !TextUtils.isEmpty(field.value);
                                }
                            }
                        });
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = padding / 2;
                    fieldsContainer.addView(editText, params);
                }
            }
        }
    }

    public void setImageClickListener(UpdatesView listener) {
        this.imageClickListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // safety check
        if (dialog != null) {
            // getDialog() returns null when the fragment is not shown as a dialog; otherwise the
            // window fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Called once after the server confirms the update, with the edited key/value list.
     */
    interface UpdateListener {
        void onUpdated(ArrayList<StudentKeyValue> titleValues);
    }

    /**
     * Opens a date picker capped at 1 January two years before the current year; the chosen day is
     * stored in dobField as day-month-year.
     */
    public void showDatePicker(final EditText editText, final StudentKeyValue dobField) {
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        // set(year, month, day) leaves the time-of-day fields alone, so the cap is that day at the
        // current clock time. In year Y, both the cap and the picker's starting date are 1 January
        // of Y-2.
        Calendar maxDateToPick = Calendar.getInstance(Locale.ENGLISH);
        maxDateToPick.setTimeInMillis(System.currentTimeMillis());
        maxDateToPick.set(maxDateToPick.get(Calendar.YEAR) - 2, Calendar.JANUARY, 1);

        int yearOfDOB = maxDateToPick.get(Calendar.YEAR);
        datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String monthStr;
                // DatePicker months are zero-based, so 1 is added, and single digits get a leading
                // zero. Month index 2 and day 5 become "03" and "05", giving "05-03-" followed by
                // the year.
                int iMonth = month + 1;
                if (iMonth > 9) {
                    monthStr = iMonth + "";
                } else {
                    monthStr = "0" + iMonth;
                }
                String dayOfMonthStr;
                if (dayOfMonth > 9) {
                    dayOfMonthStr = dayOfMonth + "";
                } else {
                    dayOfMonthStr = "0" + dayOfMonth;
                }
                String dateOfMonthStr = dayOfMonthStr + "-" + monthStr + "-" + year;
                dobField.value = dateOfMonthStr;
                editText.setText(dobField.value);
            }
        }, yearOfDOB, maxDateToPick.get(Calendar.MONTH), maxDateToPick.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
        // The maximum date is applied after show(), which still keeps later days from being
        // picked.
        datePickerDialog.getDatePicker().setMaxDate(maxDateToPick.getTimeInMillis());
    }

    /**
     * Displays a local file as a centre-cropped circle. It does not touch the image field;
     * setImage records the uploaded URL.
     */
    public void loadImage(File f) {
        com.bumptech.glide.Glide.with(imageView)
                .load(f)
                .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().circleCrop())
                .into(imageView);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setUploadingVisibility(int visibility) {
        uploadingBar.setVisibility(visibility);
    }

    /**
     * Shows the new picture and stores the URL in the first "image" field so the next update sends
     * it. Without such a field, only the display changes.
     */
    public void setImage(String url) {
        ImageUtils.loadProfileImage(imageView, url);
        for (StudentKeyValue field : fields) {
            if (field.key.equals("image")) {
                field.value = url;
                break;
            }
        }
    }
}
