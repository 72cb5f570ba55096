/*
 * Shows a feedback conversation with the one chat user passed in the intent and lets the signed-in
 * user send a text reply, optionally with one attached file. The activity serves as the
 * FeedbackView of a FeedbackPresenter: the presenter reads the form through getters such as
 * getDescription and getSelectedStudentId, fills feedbackList, and calls back into
 * notityChangedAdapter, updateItemCount, onFeedbackSubmitted and resetForm. A local broadcast
 * either appends a pushed item or asks the presenter to reload, and reaching the top of the list
 * asks for more when there is more than one page. A picked file is typed through MediaStore,
 * images are shrunk into a copy, and the file is uploaded before the feedback is submitted; any
 * submission turns into RESULT_OK when the user goes back.
 */
package com.zennolix.activities.feedback;

import app.storage.SourceType;
import app.storage.StoragePaths;
import app.util.FileUtils;
import app.util.ImageUtils;
import app.util.MessageUtils;
import app.util.UiUtils;
import app.prefs.UserPreferences;
import app.ui.FontManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.FeedbackAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.filepicker.FilePicker;
import com.zennolix.models.ChatUser;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.Paper;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public class ReplyFeedback extends BaseActivity implements FeedbackView
{

    private View divider;
    private MyEditText messageInput;
    private ChatUser chatUser;
    private ImageView sendButton;
    private Dialog dialog;
    private LinearLayout sendLayout;
    /**
     * The presenter gets this same list object through getFeedbackItems, so rows it adds here
     * appear after notityChangedAdapter. Refresh clears it in place rather than replacing it,
     * which keeps that shared reference valid.
     */
    public ArrayList<FeedbackData> feedbackList = new ArrayList<>();
    private CoordinatorLayout rootLayout;
    FeedbackPresenter presenter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private FeedbackAdapter adapter;
    /**
     * Throttle stamp for paging: updateItemCount resets it, and the scroll listener loads again
     * only when more than 100 ms have passed since then.
     */
    long lastRefreshTime = System.currentTimeMillis();

    private MyTextView fileNameView;
    /**
     * Pending attachment set by attachFile and cleared by onFeedbackSubmitted; for images its
     * filePath is repointed to a compressed copy at send time.
     */
    DiaryAttachment uploadMedia;

    /**
     * Page count reported by the presenter through setTotalPage; scroll paging stays off while it
     * is 0 or 1.
     */
    private int totalPages = 0;
    /**
     * Becomes true after any submit or form reset, and onBackPressed turns it into RESULT_OK.
     */
    private boolean hasChanges = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notification);
        // Registered before the first load so no broadcast is missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(FeedbackFragment.FRAGMENT_ACTION));
        presenter = new FeedbackPresenter(this);
        // Filled by SelectParent under the key "ChatUser". setGUI reads chatUser.image and
        // chatUser.name right away, so the extra must be present.
        chatUser = getIntent().getParcelableExtra("ChatUser");
        // setGUI has to run first because setAdapter uses the recyclerView and progressBar that
        // setGUI looks up.
        setGUI();
        setAdapter();

        // On a fresh create the list is empty, so this is the initial load, passed false rather
        // than the true used for later loads.
        if (feedbackList.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadFeedbackList(false, chatUser.userId, chatUser.roleId);
            } else MessageUtils.showSnackbar(rootLayout, R.string.internet);
        }
    }

    @Override
    public ArrayList<FeedbackData> getFeedbackItems() {
        return feedbackList;
    }

    private void setGUI()
    {
        rootLayout = findViewById(R.id.root);
        Toolbar toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.rlHeader).setVisibility(View.VISIBLE);
        // Toolbar elevation only exists from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { toolbar.setElevation(sizes.scalePixels(20)); }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageUtils.loadProfileImageSized(findViewById(R.id.ivAvatar), chatUser.image, 150);
        ((MyTextView)findViewById(R.id.tvHeader)).setText(chatUser.name);
        fileNameView = findViewById(R.id.tvFile);
        sendLayout = findViewById(R.id.llSend);
        divider = findViewById(R.id.divider);
        findViewById(R.id.ivUser).setVisibility(View.GONE);
        UiUtils.showWords(sendLayout);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // The attach button is greyed and unclickable for 200 ms so a double tap cannot open two
        // dialogs.
        findViewById(R.id.ivAttach).setOnClickListener((v) -> {
            v.setClickable(false);
            v.setAlpha(0.5f);
            v.postDelayed(() -> {
                v.setAlpha(1f);
                v.setClickable(true);
            }, 200);
            // When permission is already held the check returns true and the dialog opens at once;
            // otherwise the callback opens it only after the user grants access.
            if (checkReadWritePermissions(isPermitted -> {
                if (isPermitted) showAttachmentDialog();
            })) showAttachmentDialog();

        });
        recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.size_10), 0, 0);
        progressBar = findViewById(R.id.mProgressBar);
        sendButton = findViewById(R.id.ivSend);
        messageInput = findViewById(R.id.edtMsg);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty: typing "   " keeps the send button at
                // alpha 0.3 and unclickable.
                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {
                    sendButton.setAlpha(1);
                    sendButton.setClickable(true);
                } else {
                    sendButton.setAlpha((float) 0.3);
                    sendButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        sendButton.setOnClickListener(v -> {
            // Disabled at once against double sends and re-enabled 100 ms after the handler ends;
            // the compression-failure branch re-enables it itself because it returns early.
            v.setClickable(false);
            if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // With an existing attachment file the upload runs first and submitting
                    // happens in its callback; otherwise only the text is submitted, with null
                    // media.
                    if (uploadMedia != null && new File(uploadMedia.filePath).exists()) {
                        // images are scaled down and recompressed before upload
                        if (uploadMedia.mediaType == 1) {
                            // The image is loaded with the 768 and 1024 size arguments and saved
                            // as a JPEG at quality 85 under a new timestamped name, so only the
                            // copy is uploaded.
                            File captureFolder = new File(StoragePaths.captureDir);
                            captureFolder.mkdirs();
                            File captureFile = new File(captureFolder, "IMG_" + System.currentTimeMillis() + ".jpg");
                            if (app.imageio.ImageUtils.saveBitmap(app.imageio.ImageUtils.loadScaledBitmap(new File(uploadMedia.filePath), 768, 1024), captureFile, 85)) {
                                uploadMedia.filePath = captureFile.getAbsolutePath();
                            } else { v.setClickable(true); return; }
                        }
                        uploadMedia();
                    } else presenter.submitFeedback(null);
                }
                else MessageUtils.showSnackbar(rootLayout, R.string.internet);
            }
            v.postDelayed(() -> v.setClickable(true), 100);
        });
        // Tapping the avatar reuses setFilter to show the user's profile dialog, passing image and
        // name in place of its two parameters.
        findViewById(R.id.ivAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(chatUser.image, chatUser.name);
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(FeedbackFragment.FRAGMENT_ACTION)) {
                    // A broadcast carrying an item is appended only once a conversation is loaded;
                    // with an empty list, or with no item, the whole thread is reloaded instead.
                    if (feedbackList.size() > 0 && intent.hasExtra("feedbackData")) {
                        FeedbackData newItem = intent.getParcelableExtra("feedbackData");
                        // Items whose userId matches the signed-in user are dropped here and not
                        // appended.
                        if (newItem.userId == userInfo.getUserId()) return;
                        feedbackList.add(newItem);
                        adapter.notifyDataSetChanged();
                        // Posted so the scroll runs after the adapter has laid out the new row.
                        recyclerView.post(() -> recyclerView.scrollToPosition(feedbackList.size() - 1));
                    }else {
                        if (NetworkUtils.isNetworkAvailable(mContext)) presenter.loadFeedbackList(true, chatUser.userId, chatUser.roleId);
                        else MessageUtils.showSnackbar(rootLayout, R.string.internet);
                    }
                }
            }
        }
    };

    /**
     * Shows attachment dialog on choosing file
     */
    private void showAttachmentDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] options = {"Document", "Image/Video"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which)
            {
                // Option 0 opens the picker's audio mode limited to the three listed extensions;
                // option 1 opens its media mode for images, videos and documents with camera and
                // folders off. Both allow a single selection, which onActivityResult depends on.
                if(which == 0){
                    String Ext[] = new String[] { ".mp3", ".m4a",".wav" };
                    FilePicker filePicker = FilePicker.getInstance();
                    filePicker.setTheme(R.style.AcitionBarAppTheme);
                    filePicker.setMaxSelection(1);
                    filePicker.setAudioFilter("AUDIO", Ext, R.drawable.ic_audio);
                    filePicker.pickAudio(ReplyFeedback.this);
                }
                else{
                    FilePicker filePicker = FilePicker.getInstance();
                    filePicker.setTheme(R.style.AcitionBarAppTheme);
                    filePicker.setMaxSelection(1);
                    filePicker.enableCamera(false);
                    filePicker.setAllowFolders(false);
                    filePicker.setShowImages(true);
                    filePicker.setShowVideos(true);
                    filePicker.showDocs(true);
                    filePicker.setSingleMode(true);
                    filePicker.pickMedia(ReplyFeedback.this);
                }
            }
        });

        Dialog dialog = builder.create();
        // Window features must be requested before the dialog's content is set up, so this has to
        // come before show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Prepare Message and upload to AWS S3 object store
     */
    private void uploadMedia()
    {
        // Input, send button and screen events are locked while the file uploads; the failure
        // branch below unlocks them.
        messageInput.setFocusableInTouchMode(false);
        sendButton.setAlpha((float) 0.3);
        fileNameView.setText("Sending...0%");
        fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
        fileNameView.setTypeface(FontManager.getInstance(mContext).robotoBold);
        disableEvents();

        // The listener code picks the outcome: 1 submits the feedback with the uploaded media, -1
        // restores the form and shows a toast, and any other code is a progress tick, so progress
        // 42 shows "Sending...42%".
        ApiRequest.uploadMediaToS3(mContext, uploadMedia, "eFeedback", new ApiRequest.UploadingListener(){
            @Override
            public void result(int code, int progress)
            {
                if(code == 1)
                {
                    presenter.submitFeedback(uploadMedia);
                    messageInput.setFocusableInTouchMode(true);
                }
                //Failed uploading
                else if(code == -1)
                {
                    messageInput.setFocusableInTouchMode(true);
                    sendButton.setAlpha((float) 1.0);
                    enableEvents();
                    fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                    fileNameView.setTypeface(FontManager.getInstance(mContext).robotoRegular);
                    fileNameView.setText(uploadMedia.fileName);
                    MessageUtils.showToast(mContext, "Sending failed please try again.");
                }
                else
                    fileNameView.setText("Sending..." + progress + "%");
            }
        });
    }

    /**
     * Looks up the media type of the selected file and attaches it to the reply
     * @param filePath as selected by user from file picker
     */
    private void attachFile(String filePath)
    {
        // Looks up the MediaStore Files row whose DATA column equals the picked path, reading only
        // its MEDIA_TYPE.
        Uri fileContentUri = MediaStore.Files.getContentUri("external");
        String[] projections = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
        Cursor fileCursor = getContentResolver().query(fileContentUri, projections,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath}, null);
        // A null cursor leaves no attachment and gives no message.
        if (fileCursor == null) return;
        // Stays 0 when no row matches, which the check below rejects. A matching row of MediaStore
        // type 0, such as a plain document, is turned into 4, so it is still accepted.
        int mediaType = 0;
        if (fileCursor.moveToFirst()) {
            mediaType = fileCursor.getInt(fileCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
            // image, video and audio keep their type, anything else counts as a plain file
            if (mediaType != 1 && mediaType != 3 && mediaType != 2) {
                mediaType = 4;
            }
        }
        fileCursor.close();
        if (mediaType == 0) { MessageUtils.showToast(this, "Please select valid file"); return; }

        uploadMedia = new DiaryAttachment();
        uploadMedia.setStorage(SourceType.LOCAL);
        uploadMedia.setMediaType(mediaType);
        uploadMedia.setFilePath(filePath);
        // The caption receives the file extension first, because the next line derives the mime
        // type stored as remoteKey from that caption.
        uploadMedia.setCaption(FileUtils.getFileExtension(filePath));
        uploadMedia.setRemoteKey(FileUtils.getMimeType(uploadMedia.caption));
        uploadMedia.setFileName(new File(filePath).getName());

        // The file name and divider stay visible until onFeedbackSubmitted hides them.
        fileNameView.setText(uploadMedia.fileName);
        fileNameView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == FilePicker.REQUEST_MEDIA && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first path is read, matching setMaxSelection(1); media results arrive under
            // "SELECTED_PHOTOS" and document results under "SELECTED_DOCS".
            attachFile(data.getStringArrayListExtra("SELECTED_PHOTOS").get(0));
        } else if (requestCode == FilePicker.REQUEST_DOCS && resultCode == Activity.RESULT_OK && data != null) {
            attachFile(data.getStringArrayListExtra("SELECTED_DOCS").get(0));
        }
    }

    @Override
    public void onBackPressed() {
        // SelectParent treats this RESULT_OK as a sign that something was sent.
        if (hasChanges) setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                // Old rows are cleared and the adapter told before reloading, so they do not
                // linger; the reload passes false like the initial load.
                feedbackList.clear();
                notityChangedAdapter();
                presenter.loadFeedbackList(false, chatUser.userId, chatUser.roleId);
            }
            else MessageUtils.showSnackbar(rootLayout, R.string.internet);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public UserPreferences getSession() {
        return userInfo;
    }

    @Override
    public int getSelectedTeacherId() {
        return chatUser.userId;
    }

    @Override
    public int getSelectedPaperId() {
        return 0;
    }

    @Override
    public int getSelectedStudentId()
    {
        int studentId = 0;
        // Taken from the newest loaded item; with an empty list the presenter receives 0.
        if (feedbackList.size() > 0) studentId = feedbackList.get(feedbackList.size() - 1).studentId;
        return studentId;
    }

    @Override
    public String getDescription() {
        return messageInput.getText().toString();
    }

    @Override
    public String getSelectedTitle() {
        return "";
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void updateEmptyState()
    {
        if (feedbackList.size() > 0) recyclerView.scrollToPosition(feedbackList.size() - 1);
    }

    @Override
    public void onFeedbackSelected(FeedbackData feedbackData) {

    }

    @Override
    public void onPaperSelected(Paper paper) {

    }

    @Override
    public void onUserSelected(User user) {

    }

    @Override
    public void onFeedbackSubmitted()
    {
        hasChanges = true;
        fileNameView.setText("");
        fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
        fileNameView.setTypeface(FontManager.getInstance(mContext).robotoRegular);
        fileNameView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        uploadMedia = null;
    }

    @Override
    public void resetForm() {
        hasChanges = true;
        messageInput.setText("");
    }

    @Override
    public int getListSize() {
        // Counts the child views currently attached to the RecyclerView, not feedbackList, minus
        // one, so no children gives -1.
        return recyclerView.getChildCount() - 1;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDimAmount(float alpha)
    {
        // Fades the send bar to the given alpha over 150 ms.
        sendLayout.animate().alpha(alpha).setDuration(150).start();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return rootLayout;
    }

    public void hideSelectionView(View view) {

    }

    @Override
    public void setProgressVisibility(int visibility)
    {
        progressBar.setVisibility(visibility);
    }

    public void setAdapter()
    {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedbackAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A layout whose bottom moved up, as when the keyboard opens, schedules a scroll to
            // the last item 100 ms later.
            if (bottom < oldBottom) recyclerView.postDelayed(new ScrollToLastRunnable(this), 100);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                // More is loaded only when the first item is fully visible, there is more than one
                // page, the progress bar is hidden, and the 100 ms throttle has passed.
                if (firstCompletelyVisibleItemPosition == 0 && totalPages > 1 && progressBar.getVisibility() == View.GONE) {
                    if (Math.abs(System.currentTimeMillis() - lastRefreshTime) > 100) {
                        if (NetworkUtils.isNetworkAvailable(mContext))
                            presenter.loadFeedbackList(true, chatUser.userId, chatUser.roleId);
                        else MessageUtils.showSnackbar(rootLayout, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void updateItemCount(int itemCount)
    {
        // Restarting the throttle here keeps the first item, still visible after a load, from
        // triggering another load at once.
        lastRefreshTime = System.currentTimeMillis();
        if (feedbackList.size() > 0) recyclerView.scrollToPosition(itemCount);
    }

    @Override
    public int getClassSectionId() {
        return 0;
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;
    }

    @Override
    public void setFilter(String totalFeedback, String reportType)
    {
        // Any open profile dialog is dismissed first so only one is shown at a time.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = UiUtils.showProfileDialog(mContext, totalFeedback, reportType);
    }
}
