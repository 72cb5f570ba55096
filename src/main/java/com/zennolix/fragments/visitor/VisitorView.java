/*
 * Callbacks VisitorPresenter uses to drive the visitor screen: host access, filling the user and
 * class pickers, clearing the form, and toggling progress with View visibility constants.
 */
package com.zennolix.fragments.visitor;

import com.zennolix.activities.BaseActivity;
import com.zennolix.models.Specification;
import com.zennolix.models.User;

import java.util.ArrayList;

interface VisitorView {

    BaseActivity getHostActivity();
    void showUsers(ArrayList<User> users);
    void resetForm();
    void showSpecifications(ArrayList<Specification> specifications);
    void showLoading(int mode);
    void showUploading(int mode);
}
