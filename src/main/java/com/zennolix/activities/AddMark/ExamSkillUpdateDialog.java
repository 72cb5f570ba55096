/*
 * Shows one student's exam skills full screen, lets the grade of each skill be edited in a list,
 * and sends the whole skill list to the server through ApiRequest.updateExamSkills. The student
 * and the skills come from the fragment arguments, and SkillsAdapter's text watchers write edited
 * grades straight back into the shared skills list, so the update request sends whatever was
 * typed. Tapping the header picture opens a second, plain Dialog that enlarges the picture and
 * opens and closes with a circular reveal on API 21 and above. A zero presentCount on the student
 * hides the update button and makes every grade box read-only.
 */
package com.zennolix.activities.AddMark;

import app.util.ImageUtils;
import app.util.MessageUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamSkill;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamSkillUpdateDialog extends DialogFragment {

  ClassStudent   student;
  /**
   * Shared by the adapter, the text watchers and the update request, so it is the single place
   * edited grades live until they are sent.
   */
  private ArrayList<ExamSkill> skills;
  private ImageView            profileImage;
  /**
   * Holds at most one picture popup; showProfileImage dismisses any popup still showing before it
   * builds a new one.
   */
  private Dialog               dialog;
  private ProgressBar          progressBar;

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void animateReveal(final View v, boolean isShowing) {
    // The view's diagonal is the radius, so the circle covers the whole view from any centre
    // inside it; for example, a 300x400 view gives 500.
    int finalRadius = (int) Math.hypot(v.getWidth(), v.getHeight());
    // The centre sits at the header image's horizontal middle and 100 px below its bottom edge,
    // taken from the image's position in its own parent.
    int cx = (int) (profileImage.getX() + profileImage.getWidth() / 2);
    int cy = (int) profileImage.getY() + profileImage.getHeight() + 100;

    Animator anim;
    if (isShowing) {
      anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);
      // The view is made visible only after the animator exists, so it grows from radius 0 instead
      // of flashing fully drawn.
      v.setVisibility(View.VISIBLE);
    } else {
      anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, finalRadius, 0);
      // When closing, the view is hidden and the popup dismissed only after the 700 ms shrink
      // ends, so dismissal always waits for the animation.
      anim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          v.setVisibility(View.INVISIBLE);
          if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        }
      });
    }
    anim.setDuration(700);
    anim.start();
  }

  public void showProfileImage(String url) {
    // Only addresses starting with "http" open the popup; null or empty values return before any
    // dialog is touched.
    if (url == null || TextUtils.isEmpty(url) || !url.startsWith("http")) return;
    if (dialog != null && dialog.isShowing()) dialog.dismiss();

    final View view = View.inflate(getContext(), R.layout.dialog_change_profile_image, null);
    // The popup is at least three quarters of the screen width; for example, a 1080 px screen
    // gives 810 px.
    view.setMinimumWidth((int) (0.75d * (double) getResources().getDisplayMetrics().widthPixels));
    dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    dialog.setCanceledOnTouchOutside(false);

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.findViewById(R.id.flProfile).getLayoutParams();
    // Makes the picture frame a square of the size_240 dimension, with the bottom margin matching
    // the top margin.
    layoutParams.bottomMargin = layoutParams.topMargin;
    layoutParams.width = layoutParams.height = getResources().getDimensionPixelSize(R.dimen.size_240);
    ImageUtils.loadProfileImageSized(((ImageView) dialog.findViewById(R.id.profilePic)), url, layoutParams.width);

    // The shared layout's name label and edit icon are hidden, so the popup shows the picture
    // only.
    dialog.findViewById(R.id.tvUserName).setVisibility(View.GONE);
    dialog.findViewById(R.id.ivEditImage).setVisibility(View.GONE);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The circular reveal needs API 21; on older versions the popup simply appears and closes
        // without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          animateReveal(view, true);
      }
    });
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        boolean b = false;
        // The back key is consumed by returning true, so the default cancel cannot close the popup
        // before the shrink animation; other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            animateReveal(view, false);
          else {
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
          b = true;
        }
        return b;
      }
    });
    dialog.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View closeButton) {
        // Dimming and disabling the close button stops repeated taps from starting another shrink.
        closeButton.setAlpha(0.5f);
        closeButton.setClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          animateReveal(view, false);
        } else {
          if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        }
      }
    });
    // A transparent window background lets only the layout's own shape show.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Full-screen style; onStart also stretches the window to match the parent on both axes.
    setStyle(STYLE_NORMAL, R.style.AppFullScreenDialog);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_update_exam_skill, container, false);
    // Arguments carry the student under the ClassStudent class name and the skills under "Fields".
    student = getArguments().getParcelable(ClassStudent.class.getName());
    skills = getArguments().getParcelableArrayList("Fields");

    profileImage = (ImageView) view.findViewById(R.id.ivImage);
    ((MyTextView) view.findViewById(R.id.tvName)).setText(student.getParentName());
    ImageUtils.loadProfileImage(profileImage, student.getImageUrl());
    profileImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showProfileImage(student.getImageUrl());
      }
    });
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

    view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        view.setClickable(false);
        dismissAllowingStateLoss();
      }
    });


    MyTextView tvUpdate = (MyTextView) view.findViewById(R.id.tvUpdate);
    // A zero presentCount hides the update button; the adapter also locks every grade box in that
    // case.
    if (student.getPresentCount() == 0)
      tvUpdate.setVisibility(View.GONE);

    tvUpdate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // With no skills, nothing is sent and the button stays enabled.
        if (skills.size() == 0) return;
        view.setAlpha(0.5f);
        view.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);

        // The host must be AddStudentMark; its events stay disabled until the request listener
        // runs.
        final AddStudentMark activity = (AddStudentMark) getActivity();
        activity.disableEvents();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        ApiRequest.updateExamSkills(activity,  skills, student, new ApiRequest.ApiRequestListener() {
          // Events are restored before the result is read, whatever the outcome, also when the
          // dialog was closed meanwhile; the button only while the dialog is still added.
          @Override
          public void result(boolean success, Object result) {
            activity.enableEvents();
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            view.setAlpha(1.0f);
            view.setClickable(true);
            if (success) {
              try {
                // A success flag of true in the response closes the dialog, and false shows the
                // server message; malformed JSON is only printed, leaving the dialog open with the
                // button re-enabled.
                JSONObject object = new JSONObject(result.toString());
                if (object.getBoolean("success")) {
                  dismissAllowingStateLoss();
                } else {
                   MessageUtils.showMessage(getContext(), object.getString("message"));
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else {
              // A false success here means the request itself failed, so a generic connection
              // message is shown.
              MessageUtils.showMessage(getContext(), R.string.internet_error);
            }
          }
        });
      }
    });

    RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    mRecyclerView.setAdapter(new SkillsAdapter());
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      int width = ViewGroup.LayoutParams.MATCH_PARENT;
      int height = ViewGroup.LayoutParams.MATCH_PARENT;
      dialog.getWindow().setLayout(width, height);
    }
  }

  /**
   * Binds rows straight from the skills list, so the row count always equals skills.size().
   */
  private class SkillsAdapter extends RecyclerView.Adapter<SkillsAdapter.SkillViewHolder> {

    @NonNull
    @Override
    public SkillViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
      return new SkillViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.mexam_skills_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SkillViewHolder viewHolder, int i) {
      ExamSkill skill = skills.get(i);
      // The category is shown alone, or with the subcategory on a second line when it is
      // non-empty, for example "Arts\nDrawing".
      if (TextUtils.isEmpty(skill.subCategory))
        viewHolder.categoryView.setText(skill.category);
      else
        viewHolder.categoryView.setText(skill.category + "\n" + skill.subCategory);
      viewHolder.nameView.setText(skill.name);
      viewHolder.inputBox.setText(skill.obtainedGrade);
      // Places the cursor after any existing grade so typing appends to it.
      if (viewHolder.inputBox.length() > 0)
        viewHolder.inputBox.setSelection(viewHolder.inputBox.length());

      // Read-only rows lose touch focus, and their holders also never get a text watcher.
      if (student.getPresentCount() == 0)
        viewHolder.inputBox.setFocusableInTouchMode(false);

    }

    @Override
    public int getItemCount() {
      return skills.size();
    }

    protected class SkillViewHolder extends RecyclerView.ViewHolder {
      protected EditText  inputBox;
      protected MyTextView categoryView;
      protected MyTextView nameView;

      public SkillViewHolder(View view) {
        super(view);
        inputBox = (EditText) view.findViewById(R.id.inputBox);
        categoryView = (MyTextView) view.findViewById(R.id.tvSkillsCategory);
        nameView = (MyTextView) view.findViewById(R.id.tvName);

        // The watcher is attached once per holder in the constructor, not on every bind, so
        // recycled rows don't stack listeners.
        if (student.getPresentCount() != 0)
          inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
              // Stores the trimmed text in the skill at the holder's current position, turning
              // whitespace-only input into ""; for example, " A+ " becomes "A+".
              skills.get(getAdapterPosition()).obtainedGrade = TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(charSequence.toString().trim()) ? "" : charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
          });
      }
    }
  }
}
