/*
 * Records a visitor. The user fills in text fields, picks who is being visited through popup menus
 * and a bottom sheet, and takes a visitor photo (and optionally a document image) with the camera.
 * Taps go to onClick, which checks the fields and asks VisitorPresenter to load class sections or
 * users. The presenter answers through the VisitorView methods here to fill the pickers, toggle
 * the progress bars and clear the form. Saving uploads the photo, then the document if one exists,
 * then submits, passing each upload's returned string to the next step.
 */
package com.zennolix.fragments.visitor;

import app.imageio.ImageUtils;
import app.storage.StoragePaths;
import app.util.MessageUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Specification;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public class AddVisitorDetail extends BaseActivity implements VisitorView, View.OnClickListener {

    /**
     * loadingBar shows while the presenter loads users or class sections; uploadingBar shows while
     * the visitor is being saved.
     */
    private ProgressBar loadingBar, uploadingBar;
    private LinearLayout fieldsLayout;
    private MyEditText nameInput, mobileInput, addressInput, purposeInput, contactPersonInput, cardIdInput;
    /**
     * Picker views carry ids in their tags: contactToView holds the role id and classSectionView
     * the class level. Both are read with an (int) cast, so they must always hold an Integer,
     * which setGUI ensures by starting them at 0.
     */
    private MyTextView contactToView, classSectionView, studentStaffView, takePhotoView, documentView, saveView;

    /**
     * photoFile and documentFile are the processed images that saving uploads. captureFile is the
     * raw output path handed to the camera and is kept across activity recreation by
     * onSaveInstanceState.
     */
    private File photoFile, documentFile, captureFile;
    /**
     * One popup is shared by the role picker and the user picker; each new one dismisses the
     * previous one first.
     */
    private PopupMenu popupMenu;
    private BottomSheetDialog bottomSheet;
    private VisitorPresenter presenter;
    /**
     * Sent as to_user_id. It is 0 when nothing is picked or when the presenter's "Other" entry is
     * chosen.
     */
    private int selectedUserId = 0;

    /**
     * Five seconds later the error is removed and focus returns to the field, so the user is left
     * on the input that failed.
     */
    private void clearEditTextErrorLater(final MyEditText view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setError(null);
                view.requestFocus();
            }
        }, 5000);
    }

    /**
     * Same five-second delay as for edit texts, but focus is not moved.
     */
    private void clearTextViewErrorLater(final MyTextView view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setError(null);
            }
        }, 5000);
    }

    /**
     * Second stage of saving, called with the string returned by the photo upload. If a document
     * file exists on disk it is uploaded the same way, and its returned string is sent as
     * documents; otherwise documents is sent empty. The contact person comes from the free-text
     * input when that is visible, and otherwise from the chosen student or staff name.
     */
    private void saveVisitor(final String photo) {
        if (documentFile != null && documentFile.exists()) {
            ApiRequest.uploadToS3(mContext, documentFile, true, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean isSuccess, Object data) {
                    if (isSuccess) {
                        presenter.submitVisitor(nameInput.getText().toString().trim(),
                                mobileInput.getText().toString(),
                                addressInput.getText().toString(),
                                purposeInput.getText().toString(),
                                (int) contactToView.getTag(),
                                selectedUserId,
                                contactPersonInput.getVisibility() == View.VISIBLE ? contactPersonInput : studentStaffView,
                                photo, (String) data, (int) classSectionView.getTag(),
                                cardIdInput.getText().toString());
                    } else {
                        // A failed document upload undoes the disabled controls and the upload bar
                        // set up in onClick. On success, the presenter's onFinished does this
                        // after the submit.
                        enableEvents();
                        showUploading(View.GONE);
                        MessageUtils.showMessage(mContext, R.string.data_saving_failed);
                    }
                }
            });

        } else {
            presenter.submitVisitor(nameInput.getText().toString().trim(),
                    mobileInput.getText().toString(),
                    addressInput.getText().toString(),
                    purposeInput.getText().toString(),
                    (int) contactToView.getTag(),
                    selectedUserId,
                    contactPersonInput.getVisibility() == View.VISIBLE ? contactPersonInput : studentStaffView,
                    photo, "", (int) classSectionView.getTag(),
                    cardIdInput.getText().toString());
        }
    }

    @Override
    public BaseActivity getHostActivity() {
        return this;
    }

    /**
     * Rebuilds the user popup on studentStaffView each time the presenter delivers a list. Items
     * are added by name only, so the click handler maps the chosen title back to an id.
     */
    @Override
    public void showUsers(final ArrayList<User> users) {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupMenu(mContext, studentStaffView);
        for (User user : users) {
            popupMenu.getMenu().add(user.name);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                studentStaffView.setText(item.getTitle());
                // The first user whose name equals the title wins. The presenter puts "Other" with
                // id 0 at the front of the list, so picking it sets selectedUserId to 0.
                for (User user : users) {
                    if (user.name.equals(item.getTitle())) {
                        selectedUserId = user.id;
                        break;
                    }
                }
                // Choosing "Other" opens the free-text contact person field, which saveVisitor
                // then reads instead of this view.
                if (studentStaffView.getText().toString().equals("Other")) {
                    contactPersonInput.setVisibility(View.VISIBLE);
                    contactPersonInput.requestFocus();
                } else {
                    contactPersonInput.setVisibility(View.GONE);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Called by the presenter after a successful submit. Only texts, selectedUserId and the file
     * references are cleared; the images stay on disk, and the tags on contactToView and
     * classSectionView keep their last values.
     */
    @Override
    public void resetForm() {
        nameInput.setText("");
        mobileInput.setText("");
        addressInput.setText("");
        purposeInput.setText("");
        contactPersonInput.setText("");
        contactToView.setText("");
        classSectionView.setText("");
        studentStaffView.setText("");
        takePhotoView.setText("");
        selectedUserId = 0;
        documentView.setText("");
        photoFile = null;
        documentFile = null;
    }

    @Override
    public void showSpecifications(final ArrayList<Specification> specifications) {
        // While a sheet is open, further calls are ignored, so repeated taps cannot stack dialogs.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        ArrayList<Specification> list = specifications;
        View contentView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) contentView.findViewById(R.id.mBottomList);

        // For any role other than Student, an "All Class" entry with class level 0 is put first in
        // a new list, so the list passed in is left unchanged. For example, a Staff visit can
        // target every class, while a Student visit must pick a real one.
        if (!contactToView.getText().toString().equals("Student")) {
            list = new ArrayList<>();
            Specification firstSpecification = new Specification();
            firstSpecification.setClassLevel(0);
            firstSpecification.className = "All Class";
            list.add(firstSpecification);
            list.addAll(specifications);
        }

        // ArrayAdapter shows each row through the Specification's toString().
        listView.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, list));

        MyTextView cancelView = (MyTextView) contentView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });
        // The click listener reads this same list the adapter shows, so positions line up even
        // when "All Class" was added first.
        final ArrayList<Specification> specList = list;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                try {
                    Specification specification = specList.get(position);
                    classSectionView.setText(specification.className);
                    // This tag is the class level that loadUsers and submitVisitor later read as
                    // the class section id.
                    classSectionView.setTag(specification.getClassLevel());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(contentView);
        bottomSheet.show();
    }

    public void launchCamera(boolean toTakePhoto) {
        Uri photoURI;
        // Opens a camera app that writes its full image to a new timestamped file under
        // StoragePaths.captureDir.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File directory = new File(StoragePaths.captureDir);
            directory.mkdirs();
            // Both capture modes write into captureFile. onActivityResult reads the raw image from
            // it whichever request code comes back. If no camera app resolves, nothing happens and
            // captureFile keeps its old value.
            captureFile = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
            if (Build.VERSION.SDK_INT >= 24) {
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                photoURI = FileProvider.getUriForFile(mContext, "com.zennolix.cmmpsdujana", captureFile);
            } else {
                photoURI = Uri.fromFile(captureFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // 2222: visitor photo, 1111: document
            startActivityForResult(takePictureIntent, toTakePhoto ? 2222 : 1111);
        }
    }

    @Override
    public void showLoading(int mode) {
        // Any mode other than View.VISIBLE hides the bar and restores full opacity.
        if (mode == View.VISIBLE) {
            fieldsLayout.setAlpha(0.5F);
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            fieldsLayout.setAlpha(1);
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUploading(int mode) {
        // Besides dimming the fields, the save button is dimmed while an upload runs; any mode
        // other than View.VISIBLE restores both.
        if (mode == View.VISIBLE) {
            saveView.setAlpha(0.8F);
            fieldsLayout.setAlpha(0.5F);
            uploadingBar.setVisibility(View.VISIBLE);
        } else {
            saveView.setAlpha(1);
            fieldsLayout.setAlpha(1);
            uploadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches read the raw image from captureFile, load it with limits of 600 and 600,
     * rotate it using its file path, and save it as a quality-85 JPEG. The new name is the user's
     * name with spaces turned into underscores plus the current time, so "first last" becomes
     * first_last_<millis>.jpg. Results that are not RESULT_OK change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File targetFile = null;
        if (requestCode == 2222 && resultCode == RESULT_OK) {
            // photoFile points at the raw capture first. Once the processed copy is saved, that
            // raw file is deleted and photoFile moves to the copy; if saving fails, photoFile
            // stays on the raw capture.
            photoFile = captureFile;
            Bitmap bitmap = ImageUtils.loadScaledBitmap(photoFile, 600, 600);
            bitmap = app.util.ImageUtils.rotateImage(photoFile.getAbsolutePath(), bitmap);
            File dir = new File(StoragePaths.captureDir);
            dir.mkdirs();
            targetFile = new File(dir, userInfo.getName().replace(" ", "_") + "_" + System.currentTimeMillis() + ".jpg");
            boolean result = ImageUtils.saveBitmap(bitmap, targetFile, 85);
            if (result) {
                if (photoFile != null && photoFile.exists()) {
                    photoFile.delete();
                }
                photoFile = targetFile;
                takePhotoView.setText(targetFile.getName());
            }
        } else if (requestCode == 1111 && resultCode == RESULT_OK) {
            Bitmap bitmap = ImageUtils.loadScaledBitmap(captureFile, 600, 600);
            bitmap = app.util.ImageUtils.rotateImage(captureFile.getAbsolutePath(), bitmap);
            File dir = new File(StoragePaths.captureDir);
            dir.mkdirs();
            targetFile = new File(dir, userInfo.getName().replace(" ", "_") + "_" + System.currentTimeMillis() + ".jpg");
            boolean result = ImageUtils.saveBitmap(bitmap, targetFile, 85);
            if (result) {
                if (documentFile != null && documentFile.exists()) {
                    documentFile.delete();
                }
                documentFile = targetFile;
                documentView.setText(targetFile.getName());
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Every tap first makes the view unclickable for 150 ms, so a double tap does not open two
        // menus or start two uploads.
        v.setClickable(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, 150);

        switch (v.getId()) {
            case R.id.tvContactTo:
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
                popupMenu = new PopupMenu(mContext, v, Gravity.BOTTOM);
                popupMenu.getMenu().add("Student");
                popupMenu.getMenu().add("Staff");
                popupMenu.getMenu().add("Official");
                // Picking a role clears the chosen user and the contact person, since both depend
                // on the role.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        studentStaffView.setTag(0);
                        selectedUserId = 0;
                        studentStaffView.setText("");
                        studentStaffView.setAlpha(1);
                        contactPersonInput.setText("");
                        contactPersonInput.setVisibility(View.GONE);
                        studentStaffView.setVisibility(View.VISIBLE);
                        classSectionView.setVisibility(View.VISIBLE);
                        contactToView.setText(item.getTitle());
                        // the tag holds the role id sent to the server
                        if (item.getTitle().equals("Student")) {
                            studentStaffView.setHint("Select Student");
                            contactToView.setTag(6);
                        } else if (item.getTitle().equals("Staff")) {
                            studentStaffView.setHint("Select Staff");
                            contactToView.setTag(16);
                        } else {
                            // Official hides the class and user pickers, resets the class tag to
                            // 0, and relies only on the free-text contact person.
                            studentStaffView.setVisibility(View.GONE);
                            classSectionView.setVisibility(View.GONE);
                            classSectionView.setText("");
                            classSectionView.setTag(0);
                            contactPersonInput.setVisibility(View.VISIBLE);
                            contactPersonInput.requestFocus();
                            contactToView.setTag(-16);
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            case R.id.tvClassSection:
                // Every role title is longer than one character, so a length under 2 means no role
                // has been picked yet.
                if (contactToView.length() < 2) {
                    contactToView.setError(getString(R.string.contact_to_required));
                    clearTextViewErrorLater(contactToView);
                } else if (NetworkUtils.isNetworkAvailable(mContext)) {
                    presenter.loadSpecifications(true);
                } else {
                    MessageUtils.showMessage(mContext, R.string.internet);
                }
                break;
            case R.id.tvStudentStaff:
                if (contactToView.length() < 2) {
                    contactToView.setError(getString(R.string.contact_to_required));
                    clearTextViewErrorLater(contactToView);
                } else if (classSectionView.length() < 2) {
                    classSectionView.setError(getString(R.string.class_section_required));
                    clearTextViewErrorLater(classSectionView);
                } else if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // The role id and class level from the tags become the query for the user
                    // list.
                    presenter.loadUsers((int) contactToView.getTag(), (int) classSectionView.getTag());
                } else {
                    MessageUtils.showMessage(mContext, R.string.internet);
                }
                break;
            case R.id.tvTakePhoto:
                // When the check returns true the camera opens at once; otherwise the listener
                // opens it only if the permissions are granted.
                if (checkCameraWithWritePermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean isGranted) {
                        if (isGranted) {
                            launchCamera(true);
                        }
                    }
                })) {
                    launchCamera(true);
                }
                break;
            case R.id.tvDocument:
                if (checkCameraWithWritePermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean isGranted) {
                        if (isGranted) {
                            launchCamera(false);
                        }
                    }
                })) {
                    launchCamera(false);
                }
                break;
            case R.id.tvSave:
                // Checks run in a fixed order and stop at the first failure: name, mobile,
                // address, then a chosen student or staff unless the role is Official. For Other
                // or Official the contact person is checked next; then come purpose, an existing
                // photo file and the network.
                if (nameInput.length() < 1 || nameInput.getText().toString().trim().length() < 1) {
                    nameInput.setError("Visitor name required");
                    clearEditTextErrorLater(nameInput);
                } else if (mobileInput.length() != 10) {
                    mobileInput.setError("Mobile No not valid");
                    clearEditTextErrorLater(mobileInput);
                } else if (addressInput.length() < 1 || addressInput.getText().toString().trim().length() < 1) {
                    addressInput.setError("Address required");
                    clearEditTextErrorLater(addressInput);
                } else if (!contactToView.getText().toString().equals("Official") &&
                        studentStaffView.length() < 1 && studentStaffView.getText().toString().trim().length() < 1) {
                    studentStaffView.setError("Please Select Staff/Student person");
                    clearTextViewErrorLater(studentStaffView);
                } else if (studentStaffView.getText().toString().trim().equals("Other")
                            || contactToView.getText().toString().equals("Official")) {
                    if (contactPersonInput.length() < 1 || contactPersonInput.getText().toString().trim().length() < 1) {
                        contactPersonInput.setError("Please enter contact person name");
                        clearEditTextErrorLater(contactPersonInput);
                    } else if (purposeInput.length() < 1 || purposeInput.getText().toString().trim().length() < 1) {
                        purposeInput.setError("Visiting purpose required");
                        clearEditTextErrorLater(purposeInput);
                    } else if (photoFile == null || (photoFile != null && photoFile.exists() == false)) {
                        takePhotoView.setError("Visitor's Photo required");
                        clearTextViewErrorLater(takePhotoView);
                    } else if (NetworkUtils.isNetworkAvailable(mContext) == false) {
                        MessageUtils.showMessage(mContext, R.string.internet);
                    } else {
                        disableEvents();
                        showUploading(View.VISIBLE);
                        // The photo uploads first, and its returned string goes to saveVisitor,
                        // which handles the document and the submit. Events stay disabled until an
                        // upload fails or the presenter's onFinished runs.
                        ApiRequest.uploadToS3(mContext, photoFile, true, new ApiRequest.ApiRequestListener() {
                            @Override
                            public void result(boolean isSuccess, Object data) {
                                if (isSuccess) {
                                    saveVisitor((String)data);
                                } else {
                                    enableEvents();
                                    showUploading(View.GONE);
                                    MessageUtils.showMessage(mContext, R.string.data_saving_failed);
                                }
                            }
                        });
                    }
                } else if (purposeInput.length() < 1 || purposeInput.getText().toString().trim().length() < 1) {
                    purposeInput.setError("Visiting purpose required");
                    clearEditTextErrorLater(purposeInput);
                } else if (photoFile == null || (photoFile != null && photoFile.exists() == false)) {
                    takePhotoView.setError("Visitor's Photo required");
                    clearTextViewErrorLater(takePhotoView);
                } else if (NetworkUtils.isNetworkAvailable(mContext) == false) {
                    MessageUtils.showMessage(mContext, R.string.internet);
                } else {
                   // Same upload chain as the Other or Official branch above, reached once purpose
                   // and photo pass.
                   disableEvents();
                   showUploading(View.VISIBLE);
                   ApiRequest.uploadToS3(mContext, photoFile, true, new ApiRequest.ApiRequestListener() {
                       @Override
                       public void result(boolean isSuccess, Object data) {
                           if (isSuccess) {
                               saveVisitor((String)data);
                           } else {
                               enableEvents();
                               showUploading(View.GONE);
                               MessageUtils.showMessage(mContext, R.string.data_saving_failed);
                           }
                       }
                   });
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // captureFile is restored first because the activity may be recreated while the camera app
        // is open, and onActivityResult needs this path to find the capture.
        if (savedInstanceState != null && savedInstanceState.getString("captureFile") != null) {
            captureFile = new File(savedInstanceState.getString("captureFile"));
        }
        setContentView(R.layout.activity_add_visitor);

        presenter = new VisitorPresenter(this);
        setGUI();

        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // canShow false only fills the class section cache, so the later tap on the class
            // picker can open from cache.
            presenter.loadSpecifications(false);
        } else {
            MessageUtils.showMessage(mContext, R.string.internet);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureFile != null) {
            outState.putString("captureFile", captureFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // After detach, pending presenter callbacks return early instead of touching this
        // destroyed activity.
        presenter.detach();
        super.onDestroy();
    }

    public void setGUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(sizes.scalePixels(20));
        }
        toolbar.setTitle(R.string.add_visitor);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        uploadingBar = (ProgressBar) findViewById(R.id.pbUploading);
        fieldsLayout = (LinearLayout) findViewById(R.id.llFields);
        nameInput = (MyEditText) findViewById(R.id.name);
        mobileInput = (MyEditText) findViewById(R.id.mobile);
        addressInput = (MyEditText) findViewById(R.id.address);
        purposeInput = (MyEditText) findViewById(R.id.purpose);
        contactPersonInput = (MyEditText) findViewById(R.id.contactPerson);
        cardIdInput = (MyEditText) findViewById(R.id.cardId);
        contactToView = (MyTextView) findViewById(R.id.tvContactTo);
        classSectionView = (MyTextView) findViewById(R.id.tvClassSection);
        studentStaffView = (MyTextView) findViewById(R.id.tvStudentStaff);
        takePhotoView = (MyTextView) findViewById(R.id.tvTakePhoto);
        documentView = (MyTextView) findViewById(R.id.tvDocument);
        saveView = (MyTextView) findViewById(R.id.tvSave);

        // Integer 0 tags let the (int) casts in onClick and saveVisitor succeed before anything is
        // picked.
        contactToView.setTag(0);
        studentStaffView.setTag(0);
        classSectionView.setTag(0);

        contactToView.setOnClickListener(this);
        classSectionView.setOnClickListener(this);
        studentStaffView.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        documentView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }
}
