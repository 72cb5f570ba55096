/*
 * Contract the attendance-taking screen exposes to its presenter: progress and button visibility
 * toggles, refresh hooks, and access to the activity, the selected date and the mutable user list.
 */
package com.zennolix.principal.impli;

import com.zennolix.models.User;
import com.zennolix.principal.takeactions.TakeAttendanceByPrincipal;

import java.util.ArrayList;

public interface TakeAttendanceView {
    void showProgress();

    void hideProgress();

    void setAdapter();

    void refreshData();

    void showDateLabel(int type);

    void setEditVisibility(int type, boolean show);

    void setSubmitVisibility(int visibility);

    TakeAttendanceByPrincipal getActivity();

    String getCurrentDate();

    ArrayList<User> getUsers();

    boolean hasUnmarkedUsers();
}
