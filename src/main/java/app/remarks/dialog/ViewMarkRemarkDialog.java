/*
 * Shows a title-less, screen-wide form with four text inputs for the ClassStudent stored in the
 * arguments under its class name. When Add is tapped, it returns the four texts to an
 * OnMarksRemarkListener. The header shows the student's parent name, and each input is prefilled
 * from one student field (phone, email, address, guardianName) when that field holds real text.
 * When the student's present count is 0, the inputs cannot take focus by touch and Add gets no
 * click handler. Cancel always just closes.
 */
package app.remarks.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.ui.FontManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

public class ViewMarkRemarkDialog extends DialogFragment {

    /**
     * Held only in this field; with none set, Add closes the dialog without reporting anything.
     */
    private OnMarksRemarkListener listener;

    public void setListener(OnMarksRemarkListener listener) {
        this.listener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be set before the dialog gets its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.add_view_mark_remark_alert, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = width;
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextInputLayout mrLay = view.findViewById(R.id.tiMR);
        TextInputLayout prLay = view.findViewById(R.id.tiPR);
        TextInputLayout taLay = view.findViewById(R.id.tiTA);
        TextInputLayout twdLay = view.findViewById(R.id.tiTWD);
        // A TextInputLayout's typeface styles its hint label, while the inputs below get the bold
        // face for the typed text.
        mrLay.setTypeface(FontManager.getInstance(getContext()).robotoRegular);
        prLay.setTypeface(FontManager.getInstance(getContext()).robotoRegular);
        taLay.setTypeface(FontManager.getInstance(getContext()).robotoRegular);
        twdLay.setTypeface(FontManager.getInstance(getContext()).robotoRegular);
        TextInputEditText mrInput = view.findViewById(R.id.marksheet_remarks);
        TextInputEditText prInput = view.findViewById(R.id.promoted_remarks);
        TextInputEditText taInput = view.findViewById(R.id.total_attendance);
        TextInputEditText twdInput = view.findViewById(R.id.total_working_days);
        mrInput.setTypeface(FontManager.getInstance(getContext()).robotoBold);
        prInput.setTypeface(FontManager.getInstance(getContext()).robotoBold);
        taInput.setTypeface(FontManager.getInstance(getContext()).robotoBold);
        twdInput.setTypeface(FontManager.getInstance(getContext()).robotoBold);
        MyTextView addButton = view.findViewById(R.id.tvAdd);
        MyTextView name = view.findViewById(R.id.tvName);
        Bundle args = getArguments();
        // The student must have been stored with putParcelable under ClassStudent's class name; if
        // the arguments or that entry are missing, the reads below throw.
        ClassStudent student = args.getParcelable(ClassStudent.class.getName());
        name.setText(student.getParentName());
        // A field counts as absent when null, empty, or the literal text "null" in any case, so
        // "NULL" leaves the input blank while any other text is copied in.
        if (!TextUtils.isEmpty(student.phone) && !student.phone.equalsIgnoreCase("null")) {
            mrInput.setText(student.phone);
        }
        if (!TextUtils.isEmpty(student.email) && !student.email.equalsIgnoreCase("null")) {
            prInput.setText(student.email);
        }
        if (!TextUtils.isEmpty(student.address) && !student.address.equalsIgnoreCase("null")) {
            taInput.setText(student.address);
        }
        if (!TextUtils.isEmpty(student.guardianName) && !student.guardianName.equalsIgnoreCase("null")) {
            twdInput.setText(student.guardianName);
        }
        // Read-only mode: dim the add button and lock the inputs
        if (student.getPresentCount() == 0) {
            // On this branch the button never gets a click listener, so tapping it does nothing.
            addButton.setAlpha(0.4f);
            // Turning off focus in touch mode keeps taps from opening the keyboard, so the
            // prefilled values stay as shown.
            mrInput.setFocusableInTouchMode(false);
            prInput.setFocusableInTouchMode(false);
            taInput.setFocusableInTouchMode(false);
            twdInput.setFocusableInTouchMode(false);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Locking the button on the first tap keeps a quick second tap from reporting
                    // the same values twice before the dialog closes.
                    view.setClickable(false);
                    if (listener != null) {
                        // The four texts are sent untrimmed in input order, and an empty input
                        // arrives as an empty string.
                        listener.onMarksSaved(mrInput.getText().toString(), prInput.getText().toString(), taInput.getText().toString(),
                                twdInput.getText().toString());
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Receives the four input texts in the order their inputs are read in onViewCreated, with no
     * validation before the call.
     */
    public interface OnMarksRemarkListener {
        void onMarksSaved(String mr, String pr, String ta, String twd);
    }
}
