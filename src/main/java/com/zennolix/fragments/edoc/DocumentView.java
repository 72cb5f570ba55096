/*
 * Contract that DocumentPresenter drives: it exposes mutable lists the presenter fills in place
 * (document rows as string maps, document types, staff), the HomeScreen used for requests and
 * toasts, and hooks that take View visibility constants for the indicators or refresh the list.
 */
package com.zennolix.fragments.edoc;

import android.widget.ProgressBar;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.edoc.models.DocumentType;
import com.zennolix.models.User;

import java.util.ArrayList;
import java.util.HashMap;

public interface DocumentView {

    ArrayList<HashMap<String, String>> getListItems();
    ArrayList<DocumentType> getDocumentTypes();
    DocumentType getSelectedDocumentType();
    HomeScreen getHomeScreen();
    void setLoadingVisible(int visible);
    void setUploadProgressVisible(int visible);
    void notifyListChanged();
    void clear();
    void deleteDocument(int position, String id, ProgressBar progressBar);
    String getUserId();
    void onUploadSucceeded();

    ArrayList<User> getStaffList();
    void showStaffSelector();
}
