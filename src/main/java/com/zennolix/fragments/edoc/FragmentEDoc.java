/*
 * Lets the user pick a document type and an image, uploads the image in the background and lists
 * documents, with a staff picker for roles other than 4 and 5. DocumentPresenter is created in
 * onViewCreated with this fragment as its DocumentView and is asked to load documents or the staff
 * list; the lists it works with are held here and exposed through the getters, with
 * notifyListChanged redrawing them. Saving writes a scaled JPEG and starts PostingService. The
 * UploadingResult receiver, registered for the view's lifetime, then passes the returned media URL
 * to the presenter or reports the failure.
 */
package com.zennolix.fragments.edoc;

import app.fragment.BaseFragment;
import app.imageio.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.StoragePaths;
import app.util.DividerDecoration;
import app.util.Logger;
import app.util.MessageUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EdocAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.filepicker.FilePicker;
import com.zennolix.fragments.edoc.models.DocumentType;
import com.zennolix.models.User;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.PostingService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentEDoc extends BaseFragment implements DocumentView {

    /**
     * Path of the picked file, or empty when none is attached; it is set from the picker result,
     * checked before saving and reset by onUploadSucceeded.
     */
    String attachedFilePath = "";
    EdocAdapter mDocumentAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mLoadingProgress, mUploadingProgress;
    private BottomSheetDialog mBottomSheetDialog;
    private TextView tvStaff, tvDocType, tvAttachDoc;
    private LayoutInflater mLayoutInflater;
    private DocumentPresenter mPresenter;
    private UploadingResult mUploadingResult;
    private UserPreferences mUserInfo;

    /**
     * Types offered in the type picker and indexed by selectedDocumentIndex; clear() empties it
     * together with documentFieldsList.
     */
    private ArrayList<DocumentType> documentTypes = new ArrayList<>();
    private ArrayList<HashMap<String, String>> documentFieldsList = new ArrayList<>();
    private ArrayList<User> staffList = new ArrayList<>();
    /**
     * Position in documentTypes chosen in the type picker, or -1 for none; save refuses to upload
     * while it is -1, and onUploadSucceeded sets it back to -1.
     */
    private int selectedDocumentIndex = -1;
    /**
     * Position in staffList. It starts at 0, so the first staff entry is used until another is
     * picked, and getUserId and showStaffSelector need staffList to hold that entry.
     */
    private int selectedStaffIndex = 0;

    /**
     * Empties the type and field lists but leaves selectedDocumentIndex unchanged.
     */
    @Override
    public void clear() {
        documentTypes.clear();
        documentFieldsList.clear();
    }

    /**
     * Asks for confirmation; the positive button hands the position, id and the row's progress bar
     * to the presenter, while cancel only closes the dialog.
     */
    @Override
    public void deleteDocument(final int position, final String docId, final ProgressBar progressBar) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.delete_title);
        dialog.setMessage(R.string.do_you_want_to_delete);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mPresenter.deleteDocument(position, docId, progressBar);
            }
        });
        dialog.create().show();
    }

    /**
     * Throws IndexOutOfBoundsException while selectedDocumentIndex is -1, so it can only be used
     * after a type has been picked.
     */
    @Override
    public DocumentType getSelectedDocumentType() {
        return documentTypes.get(selectedDocumentIndex);
    }

    @Override
    public ArrayList<DocumentType> getDocumentTypes() {
        return documentTypes;
    }

    @Override
    public ArrayList<HashMap<String, String>> getListItems() {
        return documentFieldsList;
    }

    @Override
    public ArrayList<User> getStaffList() {
        return staffList;
    }

    /**
     * Roles 4 and 5 get the signed-in user's own id. Any other role gets the id of the staff entry
     * at selectedStaffIndex, which is entry 0 before any pick.
     */
    @Override
    public String getUserId() {
        UserPreferences mUserPreferences = UserPreferences.getInstance(getActivity());
        return (mUserPreferences.getRoleId() == 4 || mUserPreferences.getRoleId() == 5 ? "" + mUserPreferences.getUserId() : "" + staffList.get(selectedStaffIndex).id);
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public void notifyListChanged() {
        mDocumentAdapter.notifyDataSetChanged();
    }

    /**
     * Takes only the first path from the picker's SELECTED_PHOTOS list, matching the limit of one
     * set in openFilePicker; an empty list leaves the previous attachment in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FilePicker.REQUEST_MEDIA && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> filePaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
            if (filePaths.size() == 0)
                return;
            attachedFilePath = filePaths.get(0);
            tvAttachDoc.setText(attachedFilePath);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so that the bottom-sheet pickers can inflate their layouts later.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_edoc, container, false);
    }

    /**
     * Undoes what onViewCreated set up; without the unregister, upload broadcasts would still
     * reach a receiver whose views are gone.
     */
    @Override
    public void onDestroyView() {
        mPresenter.detachView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadingResult);
        super.onDestroyView();
    }

    /**
     * Resets the form so the next save needs a new type and file: tvDocType is emptied and
     * tvAttachDoc shows its prompt again.
     */
    @Override
    public void onUploadSucceeded() {
        attachedFilePath = "";
        selectedDocumentIndex = -1;
        tvAttachDoc.setText(R.string.attach_document);
        tvDocType.setText("");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter = new DocumentPresenter(this);
        mUploadingResult = new UploadingResult();
        mUserInfo = getHomeScreen().userInfo;
        // This registration is matched by the unregister in onDestroyView, so upload results are
        // received only while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadingResult, new IntentFilter("com.zennolix.activities.attendance"));
        setGUI(view);
        setAdapter();
        // Roles 4 and 5 load their own documents at once, while other roles see the staff selector
        // and load the staff list first. Without a network nothing loads and only a toast is
        // shown.
        int role = mUserInfo.getRoleId();
        if (role == 4 || role == 5) {
            if (NetworkUtils.isNetworkAvailable(getHomeScreen()))
                mPresenter.loadDocuments();
            else
                MessageUtils.showToast(getActivity(), R.string.internet);
        } else {
            tvStaff.setVisibility(View.VISIBLE);
            if (NetworkUtils.isNetworkAvailable(getHomeScreen()))
                mPresenter.loadStaffList();
            else
                MessageUtils.showToast(getActivity(), R.string.internet);
        }
    }

    public void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mDocumentAdapter = new EdocAdapter(this);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        mRecyclerView.setAdapter(mDocumentAdapter);
    }

    public void setGUI(View view) {
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.pbLoading);
        mUploadingProgress = (ProgressBar) view.findViewById(R.id.pbUploading);
        tvStaff = (TextView) view.findViewById(R.id.tvStaff);
        tvDocType = (TextView) view.findViewById(R.id.tvDocType);
        tvAttachDoc = (TextView) view.findViewById(R.id.tvAttachDoc);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);

        tvDocType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocumentTypePicker();
            }
        });

        tvStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStaffPicker();
            }
        });

        tvAttachDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkReadWritePermissions returns true, the picker opens at once; otherwise
                // the listener opens it once permission is granted, and a refusal does nothing.
                if (getHomeScreen().checkReadWritePermissions(new BaseActivity.PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean granted) {
                        if (granted)
                            openFilePicker();
                    }
                }))
                    openFilePicker();
            }
        });

        view.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled during the checks and enabled again at the end of this
                // same handler, whichever branch ran.
                v.setClickable(false);
                // The checks run in order: a type must be chosen, the attached path must name an
                // existing file, and a network must be available; the first check that fails shows
                // its own toast.
                if (selectedDocumentIndex > -1) {
                    File f = new File(attachedFilePath);
                    if (!TextUtils.isEmpty(attachedFilePath) && f.exists()) {
                        if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                            File captureDir = new File(StoragePaths.captureDir);
                            captureDir.mkdirs();
                            File imageFile = new File(captureDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                            // The picked file is loaded through loadScaledBitmap with 768 and 1024
                            // and written as a JPEG at quality 85 into the capture directory under
                            // a millisecond-timestamp name. Only when that write succeeds are
                            // events disabled, the upload bar shown and PostingService started
                            // with the new path and with the original path under this class's
                            // name.
                            if (ImageUtils.saveBitmap(ImageUtils.loadScaledBitmap(f, 768, 1024), imageFile, 85)) {
                                getHomeScreen().disableEvents();
                                setUploadProgressVisible(View.VISIBLE);
                                Intent i = new Intent(mContext, PostingService.class).putExtra("path", imageFile.getAbsolutePath()).putExtra(FragmentEDoc.class.getName(), attachedFilePath);
                                getHomeActivity().startService(i);
                            }
                        } else
                            MessageUtils.showToast(getActivity(), R.string.internet);
                    } else
                        MessageUtils.showToast(getActivity(), R.string.please_attach_document);
                } else
                    MessageUtils.showToast(getActivity(), R.string.please_select_document_type);
                v.setClickable(true);
            }
        });
    }

    @Override
    public void setLoadingVisible(int pVisibility) {
        mLoadingProgress.setVisibility(pVisibility);
    }

    @Override
    public void setUploadProgressVisible(int pVisibility) {
        mUploadingProgress.setVisibility(pVisibility);
    }

    /**
     * Writes the text of the staff entry at selectedStaffIndex into tvStaff.
     */
    @Override
    public void showStaffSelector() {
        tvStaff.setText(staffList.get(selectedStaffIndex).toString());
    }

    /**
     * Both pickers share mBottomSheetDialog, so a tap while either sheet is showing is ignored.
     * Picking a type dismisses the sheet and, when it differs from the current type, stores the
     * position and shows that type's text; each call builds a fresh dialog.
     */
    private void showDocumentTypePicker() {
        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing())
            return;

        View docTypeView = mLayoutInflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView docTypeList = (ListView) docTypeView.findViewById(R.id.mBottomList);
        docTypeList.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, documentTypes));
        MyTextView tvCancel = (MyTextView) docTypeView.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
            }
        });
        docTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }

                if (selectedDocumentIndex == position)
                    return;

                selectedDocumentIndex = position;
                tvDocType.setText(documentTypes.get(position).toString());
            }
        });
        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(docTypeView);
        mBottomSheetDialog.show();
    }

    /**
     * Picking the current staff member only dismisses the sheet. Picking another one needs a
     * network: it clears the type and field lists, redraws the list, stores the new index, shows
     * the name and asks the presenter to load documents again.
     */
    private void showStaffPicker() {
        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing())
            return;

        View staffListView = mLayoutInflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView specList = (ListView) staffListView.findViewById(R.id.mBottomList);
        specList.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, staffList));
        MyTextView tvCancel = (MyTextView) staffListView.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
            }
        });
        specList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }

                if (selectedStaffIndex == position)
                    return;

                if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                    clear();
                    notifyListChanged();
                    selectedStaffIndex = position;
                    showStaffSelector();
                    mPresenter.loadDocuments();
                } else
                    MessageUtils.showToast(getActivity(), R.string.internet);
            }
        });
        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(staffListView);
        mBottomSheetDialog.show();
    }

    /**
     * Sets up the shared FilePicker for a single image, with folders allowed and no camera or
     * videos; the choice comes back in onActivityResult under REQUEST_MEDIA.
     */
    void openFilePicker() {
        FilePicker filePicker = FilePicker.getInstance();
        filePicker.setTheme(R.style.AcitionBarAppTheme);
        filePicker.setMaxSelection(1);
        filePicker.enableCamera(false);
        filePicker.setShowVideos(false);
        filePicker.setShowImages(true);
        filePicker.setAllowFolders(true);
        filePicker.pickMedia(this);
    }

    /**
     * Receives the upload broadcasts sent on the local action that onViewCreated registers.
     */
    public class UploadingResult extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolix.activities.attendance")) {
                // progress broadcasts carry a percentage; only the final result is handled here
                if (intent.hasExtra("percentage"))
                    return;
                // A result of 1 passes the returned s3_media_url to the presenter. Any other
                // value, including a missing extra read as -1, re-enables events, hides the upload
                // bar and shows a failure toast.
                if (intent.getIntExtra("result", -1) == 1) {
                    Logger.log(intent.getStringExtra("s3_media_url"));
                    mPresenter.uploadDocument(intent.getStringExtra("s3_media_url"));
                } else {
                    getHomeScreen().enableEvents();
                    setUploadProgressVisible(View.GONE);
                    MessageUtils.showToast(mContext, "Document uploading failed");
                }
            }
        }
    }
}
