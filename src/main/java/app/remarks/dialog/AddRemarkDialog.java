/*
 * Shows a title-less, screen-wide dialog that names a student and takes a free-text remark. On
 * Add, it hands the remark, the student's session id and the mobile number to an
 * OnRemarkAddListener, then closes. The caller must put "student_name", "student_session_id" and
 * "mobile_no" in the arguments, which are read without a null check. The Add button starts locked,
 * and a text watcher unlocks it only while the input holds a non-blank character. Cancel just
 * closes.
 */
package app.remarks.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class AddRemarkDialog extends DialogFragment {

    /**
     * Held only in this field, so a newly created instance has no listener until setListener runs;
     * with none, Add just closes the dialog.
     */
    private OnRemarkAddListener listener;

    public void setListener(OnRemarkAddListener listener) {
        this.listener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be set before the dialog gets its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.add_remark_alert, container, false);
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

        TextInputLayout layout = view.findViewById(R.id.tiLay);
        layout.setTypeface(FontManager.getInstance(getContext()).robotoRegular);
        TextInputEditText remarkInput = view.findViewById(R.id.inputRemark);
        remarkInput.setTypeface(FontManager.getInstance(getContext()).robotoBold);
        MyTextView addButton = view.findViewById(R.id.tvAdd);
        Bundle args = getArguments();
        MyTextView name = view.findViewById(R.id.tvName);
        name.setText(args.getString("student_name"));
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The trim makes whitespace-only text count as blank: "  " keeps the button locked at
            // half opacity, while " ok" unlocks it at full opacity.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only allow adding a remark that is not blank
                if (s.length() > 0 && !s.toString().trim().isEmpty()) {
                    addButton.setClickable(true);
                    addButton.setAlpha(1f);
                } else {
                    addButton.setClickable(false);
                    addButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locking the button on the first tap keeps a quick second tap from reporting the
                // same remark twice before the dialog is gone.
                view.setClickable(false);
                if (listener != null) {
                    // The text is passed as typed, untrimmed, and a session id or mobile number
                    // missing from the arguments arrives as null.
                    listener.onRemarkAdded(args.getString("student_session_id"),
                            args.getString("mobile_no"), remarkInput.getText().toString());
                }
                // dismissAllowingStateLoss closes the dialog even after the host has saved its
                // state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        // This must follow setOnClickListener, which makes the view clickable again; the button
        // stays locked until the watcher sees non-blank text.
        addButton.setClickable(false);
        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    public interface OnRemarkAddListener {
        void onRemarkAdded(String studentSessionId, String mobile_no, String text);
    }
}
