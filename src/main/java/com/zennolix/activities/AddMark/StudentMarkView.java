/*
 * Lists what StudentMarkPresenter needs from its screen: the host activity, the shared student
 * list it fills and reads, adapter refresh, reloading, submit visibility and progress control.
 */
package com.zennolix.activities.AddMark;

import android.widget.ProgressBar;

import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

import java.util.ArrayList;

public interface StudentMarkView {
  BaseActivity getActivity();

  ArrayList<ClassStudent> getStudents();

  void notifyAdapter();

  void loadStudents();

  void setSubmitVisibility(int submitVisibility);

  void showProgress();

  void hideProgress();

  void loadExamSkills(ClassStudent student, MyTextView tvSkills, ProgressBar progressBar);

  void showRemarkDialog(ClassStudent student);
}
