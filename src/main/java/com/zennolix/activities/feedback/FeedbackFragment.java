/*
 * Shows a feedback thread in a RecyclerView and a compose form with an optional attachment,
 * recipient and subject, handing loading and submission to FeedbackPresenter through the
 * FeedbackView methods. onViewCreated registers a local broadcast receiver, builds the presenter,
 * binds views in initViews and the list in setAdapter, then loads the thread. Later reloads come
 * from the receiver, from onResume after ten idle minutes, and from swipe refresh; scrolling to
 * the top asks for older pages. A send with an image first writes a resized copy, then uploads it
 * with progress shown in the file label, and asks the presenter to submit only after the upload
 * succeeds. Reply mode, set by tapping a message, overrides the chosen paper and user in the
 * getters the presenter reads.
 */
package com.zennolix.activities.feedback;

import app.fragment.BaseFragment;
import app.imageio.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.SourceType;
import app.storage.StoragePaths;
import app.ui.FontManager;
import app.util.AnimatorEndListener;
import app.util.FileUtils;
import app.util.MessageUtils;
import app.util.UiUtils;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.FeedbackAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.filepicker.FilePicker;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.Paper;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the presenter's view and the swipe-refresh listener; the getters below report the
 * current form state to the presenter.
 */
public class FeedbackFragment extends BaseFragment implements FeedbackView, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Action string used both to register the receiver in onViewCreated and to filter incoming
     * broadcasts.
     */
    public static String FRAGMENT_ACTION = "FragmentFeedbackAction";
    /**
     * Pending file, set by attachFile and cleared by onFeedbackSubmitted; null means the next send
     * carries no file.
     */
    DiaryAttachment attachment;
    FeedbackPresenter presenter;
    /**
     * Thread messages; the receiver appends new ones at the end and getFeedbackItems hands out
     * this same list.
     */
    public ArrayList<FeedbackData> feedbacks = new ArrayList<>();
    private CoordinatorLayout rootLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private UserPreferences session;
    private ImageView sendButton, userButton;
    private MyTextView createdByText, descriptionText, subjectText, userText, fileText;
    private FeedbackAdapter adapter;
    private User selectedUser;
    private Paper selectedPaper;
    private RelativeLayout replyLayout;
    private MyEditText messageInput;
    private Dialog messageDialog;
    /**
     * Non-null while replying; the recipient getters then use it and the paper id and title
     * getters return 0 and "".
     */
    private FeedbackData replyFeedback;
    private LinearLayout selectionLayout, sendLayout;
    private View rootView, divider;
    private CardView cardBox;
    /**
     * Stamped by updateItemCount; the scroll listener waits at least 100 ms after it before asking
     * for another page.
     */
    long lastScrollTime = System.currentTimeMillis();
    /**
     * Set by setTotalPage; scroll paging only starts when this is above 1.
     */
    private int totalPages = 0;
    /**
     * Stamped by onRefresh and compared in onResume.
     */
    private long lastRefreshTime = System.currentTimeMillis();



    /**
     * A broadcast carrying one message is appended in place; any other FRAGMENT_ACTION broadcast
     * causes a full reload.
     */
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(FRAGMENT_ACTION)) {
                // An empty list or a broadcast without feedbackData falls through to onRefresh.
                if (feedbacks.size() > 0 && intent.hasExtra("feedbackData")) {
                    FeedbackData feedbackData = intent.getParcelableExtra("feedbackData");
                    // messages sent by the current user are already in the list
                    if (feedbackData.userId == session.getUserId()) {
                        return;
                    }
                    feedbacks.add(feedbackData);
                    adapter.notifyDataSetChanged();
                    // Posting the scroll lets it run after the adapter change is laid out, so it
                    // lands on the new last item.
                    recyclerView.post(() -> recyclerView.scrollToPosition(feedbacks.size() - 1));
                } else {
                    onRefresh();
                }
            }
        }
    };

    /**
     * Each choice starts a FilePicker flow whose chosen path comes back through onActivityResult.
     */
    private void showAttachmentPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String[] list = new String[]{"Document", "Image/Video"};
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // Index 0, labelled Document, opens the audio picker limited to mp3, m4a and wav,
                // one file at most.
                if (index == 0) {

                    String[] types = new String[]{".mp3", ".m4a", ".wav"};

                    FilePicker picker = FilePicker.getInstance();
                    picker.setTheme(R.style.AcitionBarAppTheme);
                    picker.setMaxSelection(1);
                    picker.setAudioFilter("AUDIO", types, R.drawable.ic_audio);
                    picker.pickAudio(FeedbackFragment.this);

                } else {
                    // Index 1 opens the media picker for files, videos, images and docs, with no
                    // folders or hidden files and one selection.
                    FilePicker picker = FilePicker.getInstance();
                    picker.setTheme(R.style.AcitionBarAppTheme);
                    picker.setMaxSelection(1);
                    picker.setAllowFolders(false);
                    picker.setShowHiddenFiles(false);
                    picker.setShowFiles(true);
                    picker.setShowVideos(true);
                    picker.setShowImages(true);
                    picker.showDocs(true);
                    picker.pickMedia(FeedbackFragment.this);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }



    /**
     * Toggles both the send row and the input card together; uploadAttachment turns them on while
     * uploading and off after a failed upload.
     */
    private void enableSending() {
        sendLayout.setClickable(true);
        cardBox.setClickable(true);
    }

    private void disableSending() {
        sendLayout.setClickable(false);
        cardBox.setClickable(false);
    }

    /**
     * Reads every view from rootView, so rootView must be set before this runs; it also hides the
     * toolbar and tints the recipient and subject labels.
     */
    private void initViews() {
        cardBox = rootView.findViewById(R.id.cvBox);
        rootLayout = rootView.findViewById(R.id.root);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        fileText = rootView.findViewById(R.id.tvFile);
        sendLayout = rootView.findViewById(R.id.llSend);
        divider = rootView.findViewById(R.id.divider);
        userText = rootView.findViewById(R.id.tvUser);
        subjectText = rootView.findViewById(R.id.tvSubject);
        replyLayout = rootView.findViewById(R.id.rlReply);
        createdByText = rootView.findViewById(R.id.tvCreatedBy);
        descriptionText = rootView.findViewById(R.id.tvDescription);
        userText.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_dropdown, R.color.colorPrimary), null);
        subjectText.setBackground(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.gray_white_round_corner_rectangle, R.color.colorPrimary));
        subjectText.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_dropdown, android.R.color.white), null);
        View ivAttach = rootView.findViewById(R.id.ivAttach);
        // Dims and blocks the attach icon for 200 ms so repeated taps do not open several pickers.
        ivAttach.setOnClickListener((view) -> {
            view.setClickable(false);
            view.setAlpha(.5f);
            view.postDelayed(() -> {
                view.setAlpha(1f);
                view.setClickable(true);
            }, 200);

            // The picker opens at once when the check returns true, or later from the callback
            // once permission is granted.
            if (((BaseActivity) getActivity()).checkReadWritePermissions((isPermissionGranted) -> {
                if (isPermissionGranted) {
                    showAttachmentPicker();
                }
            })) {
                showAttachmentPicker();
            }
        });
        recyclerView = rootView.findViewById(R.id.mRecyclerView);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.size_10), 0, 0);
        progressBar = rootView.findViewById(R.id.mProgressBar);
        sendButton = rootView.findViewById(R.id.ivSend);
        messageInput = rootView.findViewById(R.id.edtMsg);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is active only with at least one non-blank character; "   " leaves it at
                // 0.3 alpha and not clickable.
                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {
                    sendButton.setAlpha(1f);
                    sendButton.setClickable(true);
                } else {
                    sendButton.setAlpha(.3f);
                    sendButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are blocked while the handler runs and restored 100 ms later; the failed
                // image save restores them at once instead.
                v.setClickable(false);
                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {

                    if (NetworkUtils.isNetworkAvailable(mContext)) {

                        // An attachment whose file is gone from disk is dropped and the message is
                        // submitted without it.
                        if (attachment != null && new File(attachment.filePath).exists()) {

                            // images are scaled down and recompressed before upload
                            if (attachment.mediaType == 1) {
                                File dir = new File(StoragePaths.captureDir);
                                dir.mkdirs();
                                // The resized copy goes into captureDir under a timestamp name, so
                                // the picked file itself is never changed.
                                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                                Bitmap bitmap = ImageUtils.loadScaledBitmap(new File(attachment.filePath), 768, 1024);
                                boolean saved = ImageUtils.saveBitmap(bitmap, file, 85);
                                // If the copy cannot be written, the send stops here with the
                                // button clickable again and nothing uploaded.
                                if (!saved) {
                                    v.setClickable(true);
                                    return;
                                }
                                // From now on the attachment points at the copy, so the upload
                                // sends the smaller file.
                                attachment.filePath = file.getAbsolutePath();
                            }
                            // The presenter submits later, from the upload callback, and only when
                            // the upload reports success.
                            uploadAttachment();
                        } else {
                            // With no usable file, the message is submitted straight away with a
                            // null attachment.
                            presenter.submitFeedback(null);
                        }
                    } else
                        MessageUtils.showSnackbar(rootLayout, R.string.internet);
                }
                v.postDelayed(() -> v.setClickable(true), 100);
            }
        });
        subjectText.setOnClickListener(v -> {
            // The second argument picks the list: 2 for subjects here, 1 for recipients below;
            // taps pass true, while the preload in onViewCreated passes false.
            presenter.loadFilterData(true, 2);
        });
        userText.setOnClickListener(v -> {
            presenter.loadFilterData(true, 1);
        });
        selectionLayout = rootView.findViewById(R.id.llSelection);
        userButton = rootView.findViewById(R.id.ivUser);
        // Toggles the selection panel; the button stays unclickable until the show or hide
        // animation ends.
        userButton.setOnClickListener((view) -> {
            view.setClickable(false);
            if (selectionLayout.getVisibility() == View.GONE) {
                selectionLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) selectionLayout.getLayoutParams());
                // Places the panel above the input card, using the card's current height plus
                // size_20.
                layoutParams.bottomMargin = cardBox.getHeight() + getResources().getDimensionPixelSize(R.dimen.size_20);
                // ClickableOnAnimationEnd makes the button clickable again after the 300 ms slide.
                selectionLayout.animate().translationY(0).setDuration(300).setListener(new ClickableOnAnimationEnd(this, view)).start();
            } else {
                hideSelection(view);
            }
        });
        // Leaves reply mode by clearing replyFeedback, hiding the reply banner and unlocking the
        // user button that onFeedbackSelected locked.
        rootView.findViewById(R.id.ivClose).setOnClickListener((view) -> {
            view.setAlpha(.5f);
            view.setClickable(false);
            view.postDelayed(() -> {
                view.setClickable(true);
                view.setAlpha(1f);
            }, 150);
            userButton.setAlpha(1f);
            userButton.setClickable(true);
            replyFeedback = null;
            replyLayout.setVisibility(View.GONE);
        });
    }

    /**
     * Locks the text input and shows the upload progress in fileText before starting the upload.
     */
    private void uploadAttachment() {
        messageInput.setFocusableInTouchMode(false);
        sendButton.setAlpha(.3f);
        fileText.setText("Sending...0%");
        fileText.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
        fileText.setTypeface(FontManager.getInstance(mContext).robotoBold);
        enableSending();
        ApiRequest.uploadMediaToS3(mContext, attachment, "eFeedback", new ApiRequest.UploadingListener() {
            @Override
            public void result(int status, int percentage) {
                // Status 1 submits the uploaded attachment and -1 restores the file name and the
                // controls; any other status is progress, so 40 shows "Sending...40%".
                if (status == 1) {
                    presenter.submitFeedback(attachment);
                    messageInput.setFocusableInTouchMode(true);
                } else if (status == -1) {
                    messageInput.setFocusableInTouchMode(true);
                    sendButton.setAlpha(1f);
                    disableSending();
                    fileText.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                    fileText.setTypeface(FontManager.getInstance(mContext).robotoRegular);
                    fileText.setText(attachment.fileName);
                    MessageUtils.showSnackbar(rootView, "Sending failed please try again.");
                } else {
                    fileText.setText("Sending..." + percentage + "%");
                }
            }
        });
    }

    /**
     * Looks the path up in the external MediaStore files table to get its media type, then builds
     * the pending attachment and shows its name.
     */
    private void attachFile(String path) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
        Cursor cursor = mContext.getContentResolver().query(filesUri, projection, selection, selectionArgs, null);
        // A null cursor ends here with no attachment and no message.
        if (cursor == null) {
            return;
        }
        // Any matching row becomes audio, image, video or 4, so 0 is left only when no row matches
        // the path, and that case is rejected below.
        int mediaType = 0;
        if (cursor.moveToFirst()) {
            int mediaTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            mediaType = cursor.getInt(mediaTypeColumn);
            // anything that is not audio, image or video is treated as a document
            if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO && mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE && mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                mediaType = 4;
            }
        }
        cursor.close();
        if (mediaType == 0) {
            MessageUtils.showSnackbar(rootView, "Please select valid file");
            return;
        }
        // Replaces any earlier attachment; the caption holds the file extension and the remote key
        // is getMimeType of that caption.
        attachment = new DiaryAttachment();
        attachment.setStorage(SourceType.LOCAL);
        attachment.setMediaType(mediaType);
        attachment.setFilePath(path);
        attachment.setCaption(FileUtils.getFileExtension(path));
        attachment.setRemoteKey(FileUtils.getMimeType(attachment.caption));
        attachment.setFileName(new File(path).getName());
        fileText.setText(attachment.fileName);
        fileText.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // Closing the panel also resets the subject and recipient labels.
        hideSelection(null);
    }

    /**
     * Reply mode always sends paper id 0; otherwise it is the chosen paper's id, or 0 when none is
     * chosen.
     */
    @Override
    public int getSelectedPaperId() {
        return replyFeedback != null ? 0 : selectedPaper != null ? selectedPaper.getPaperId() : 0;
    }

    /**
     * Follows the same rule as the paper id: the title is blank in reply mode or when no paper is
     * chosen.
     */
    @Override
    public String getSelectedTitle() {
        return replyFeedback != null ? "" : selectedPaper != null ? selectedPaper.getPaperName() : "";
    }

    /**
     * Runs after a successful submit and clears the attachment and its label; the text is cleared
     * in resetForm.
     */
    @Override
    public void onFeedbackSubmitted() {
        fileText.setText("");
        fileText.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
        fileText.setTypeface(FontManager.getInstance(mContext).robotoRegular);
        fileText.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        attachment = null;
    }

    /**
     * Uses the student id of the last message in the list, or 0 when the list is empty.
     */
    @Override
    public int getSelectedStudentId() {
        return feedbacks.size() > 0 ? feedbacks.get(feedbacks.size() - 1).studentId : 0;
    }

    @Override
    public void setDimAmount(float alpha) {
        sendLayout.animate().alpha(alpha).setDuration(150).start();
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Slides the panel down by size_50 over 300 ms, then hides it, resets both labels and
     * re-enables a non-null view; an already hidden panel returns without touching the view.
     */
    public void hideSelection(View view) {
        if (selectionLayout.getVisibility() == View.GONE)
            return;
        selectionLayout.animate().translationY(getResources().getDimensionPixelSize(R.dimen.size_50)).setDuration(300).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the labels are reset; selectedPaper and selectedUser keep their values
                // until resetForm.
                subjectText.setText(R.string.subject);
                userText.setText(R.string.sent_to);
                selectionLayout.setVisibility(View.GONE);
                if (view != null)
                    view.setClickable(true);
            }
        }).start();
    }

    /**
     * Reply mode shows the quoted author and text, locks the recipient button and hides the panel,
     * since the getters then take the recipient from the reply.
     */
    @Override
    public void onFeedbackSelected(FeedbackData feedbackData) {
        this.replyFeedback = feedbackData;
        replyLayout.setVisibility(View.VISIBLE);
        createdByText.setText(replyFeedback.createdBy);
        userButton.setAlpha(.4f);
        userButton.setClickable(false);
        descriptionText.setText(replyFeedback.description);
        selectionLayout.setVisibility(View.GONE);
        getHomeActivity().showBottomBar(false);
    }

    @Override
    public void onPaperSelected(Paper paper) {
        this.selectedPaper = paper;
        subjectText.setText(paper.getPaperName());
    }

    @Override
    public void onUserSelected(User user) {
        this.selectedUser = user;
        userText.setText(user.name);
    }

    /**
     * Dismisses a dialog still showing from an earlier call, so only one of these dialogs is on
     * screen at a time.
     */
    @Override
    public void setFilter(String emptyTitle, String emptyMessage) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = UiUtils.showProfileDialog(mContext, emptyTitle, emptyMessage);
    }

    /**
     * Stamping the time holds off the scroll listener's next page request for 100 ms; the list
     * then moves to the given position.
     */
    @Override
    public void updateItemCount(int cursor) {
        lastScrollTime = System.currentTimeMillis();
        if (feedbacks.size() > 0)
            recyclerView.scrollToPosition(cursor);
    }

    /**
     * Returns getLeaveType of the student currently held in the cache.
     */
    @Override
    public int getClassSectionId() {
        return StudentCache.getInstance(session).getCurrentStudent().getLeaveType();
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return rootLayout;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getDescription() {
        return messageInput.getText().toString();
    }

    @Override
    public UserPreferences getSession() {
        return session;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 233 reads "SELECTED_PHOTOS" and 234 reads
        // "SELECTED_DOCS"; only the first entry is attached.
        if (requestCode == FilePicker.REQUEST_MEDIA && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selectedFiles = data.getStringArrayListExtra("SELECTED_PHOTOS");
            attachFile(selectedFiles.get(0));
        } else if (requestCode == FilePicker.REQUEST_DOCS && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selectedFiles = data.getStringArrayListExtra("SELECTED_DOCS");
            attachFile(selectedFiles.get(0));
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are bound in onViewCreated.
        return inflater.inflate(R.layout.activity_create_notification, container, false);
    }

    @Override
    public void onDestroy() {
        // Detaches the presenter again; onDestroyView has already done so when the view was torn
        // down.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated, so no broadcast reaches views that are
        // being torn down.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(feedbackReceiver);
        presenter.detach();
        super.onDestroyView();
    }

    /**
     * When online, this loads the first page and stamps lastRefreshTime; offline it only shows a
     * snackbar, so the old stamp stays and a later onResume still retries.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            lastRefreshTime=System.currentTimeMillis();
            presenter.loadFeedbackList(false, session.getUserId(), 5);
        } else {
            MessageUtils.showSnackbar(rootLayout, R.string.internet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload when the last refresh is older than ten minutes
        if (Math.abs(System.currentTimeMillis()-lastRefreshTime)>600000L) {
            // A resume 660000 ms after the last refresh reloads, while one soon after
            // onViewCreated does not, because onRefresh there has just stamped the time.
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order of the steps below matters: rootView is stored before initViews reads it,
        // recyclerView is bound before setAdapter uses it, and the session and presenter exist
        // before onRefresh.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(feedbackReceiver, new IntentFilter(FRAGMENT_ACTION));
        rootView = view;
        session = UserPreferences.getInstance(mContext);
        presenter = new FeedbackPresenter(this);
        // Preloads the recipient list with the false flag, unlike the taps on the labels.
        presenter.loadFilterData(false, 1);
        initViews();
        setAdapter();
        onRefresh();
    }

    /**
     * Clears the paper, user, text and reply mode and closes the panel; the attachment is cleared
     * by onFeedbackSubmitted.
     */
    @Override
    public void resetForm() {
        hideSelection(null);
        this.selectedPaper = null;
        this.selectedUser = null;
        messageInput.setText("");
        replyFeedback = null;
        userButton.setAlpha(1f);
        userButton.setClickable(true);
        replyLayout.setVisibility(View.GONE);
    }

    @Override
    public int getListSize() {
        // Counts the attached child views minus one, so a RecyclerView with no children gives -1.
        return recyclerView.getChildCount() - 1;
    }

    @Override
    public void updateEmptyState() {
        // Jumps to the last message; an empty list is left as it is.
        if (feedbacks.size() > 0)
            recyclerView.scrollToPosition(feedbacks.size() - 1);
    }

    /**
     * Needs recyclerView from initViews; the local layoutManager is captured by the scroll
     * listener below.
     */
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedbackAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // keep the last message visible when the list shrinks, e.g. when the keyboard opens
        recyclerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a shrinking bottom edge starts the delayed jump; growing or unchanged layouts
            // are ignored.
            if (bottom < oldBottom) {
                recyclerView.postDelayed(()->{
                    updateEmptyState();
                }, 100);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks for older pages when the first item is fully visible, more than one page
                // exists, the progress bar is hidden, and over 100 ms have passed since
                // updateItemCount.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && totalPages > 1 && progressBar.getVisibility() == View.GONE && Math.abs(System.currentTimeMillis() - lastScrollTime) > 100) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadFeedbackList(true, session.getUserId(), 5);
                    } else {
                        MessageUtils.showSnackbar(rootLayout, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;
    }

    /**
     * Recipient name: the reply author, else the chosen user's name, else "".
     */
    @Override
    public String getCategory() {
        return replyFeedback != null ? replyFeedback.createdBy : selectedUser != null ? selectedUser.name : "";
    }

    @Override
    public ArrayList<FeedbackData> getFeedbackItems() {
        return feedbacks;
    }

    @Override
    public boolean isReadOnly() {
        // This screen always reports itself as editable.
        return false;
    }

    @Override
    public int getSelectedTeacherId() {
        // Recipient id: the reply author's userId, else the chosen user's id, else 0.
        return replyFeedback != null ? replyFeedback.userId : selectedUser != null ? selectedUser.id : 0;
    }

}
