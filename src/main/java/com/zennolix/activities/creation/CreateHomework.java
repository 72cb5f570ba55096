/*
 * Shows the homework or diary posts for one class level and lets the user write and send new posts
 * with attached media. Posts come from ApiRequest.getHomeworks into the shared activities list,
 * merged with posts stored in AlmanacDatabase, and HomeworkAdapter draws that list. Sending builds
 * an Almanac, stores it locally, passes it to PostingService and appends it to the list. The
 * UploadingResult receiver then updates that row from progress and result broadcasts, found by log
 * id. Scrolling to the top loads the previous page, and row deletion goes through
 * ItemActionHandler.
 */
package com.zennolix.activities.creation;

import app.almanac.AlmanacDatabase;
import app.util.MessageUtils;
import app.util.UiUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.customViews.MyEditText;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.PostingService;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateHomework extends BaseActivity implements CreationView {

    /**
     * Shared with the adapter through getActivities and with RemoveAnimationListener, which
     * removes rows from it directly. Pagination reads the location of entry 0, and new posts are
     * appended at the end.
     */
    public ArrayList<Almanac> activities = new ArrayList<>();
    HomeworkAdapter adapter;
    Handler handler = new Handler();
    /**
     * 3 for class homework and 9 for a diary. onCreate sets it from the intent, and it is sent
     * with every load and new post.
     */
    int activityType = 3;
    private Specification specification;
    private RecyclerView recyclerView;
    private UploadingResult uploadReceiver;
    private ProgressBar progressBar;
    /**
     * Time the last load finished. The scroll listener ignores reaching the top within 100 ms of
     * it.
     */
    long lastLoadTime = System.currentTimeMillis();
    /**
     * Media chosen for the next post. It is replaced by the AddMoreImage result and cleared after
     * sending or on cancel.
     */
    private ArrayList<DiaryAttachment> selectedMedia = new ArrayList<>();
    private MyEditText messageInput;
    private ImageView sendButton;
    /**
     * Page count from the last successful response. Pagination is only attempted while it is above
     * 1.
     */
    private int totalPages = 0;

    /**
     * Scans backwards and returns the last index whose log id matches, or -1 if none does. For log
     * ids [4, 7, 7] and 7 it returns 2.
     */
    public static int findActivityIndex(ArrayList<Almanac> activities, int log_id) {
        for (int index = activities.size() - 1; index >= 0; index--) {
            if (activities.get(index).getLogId() == log_id)
                return index;
        }

        return -1;
    }

    /**
     * Returns false at the first attachment whose local path no longer exists. An empty list gives
     * true.
     */
    private boolean allFilesExist(ArrayList<DiaryAttachment> images) {
        for (DiaryAttachment image : images) {
            if (!new File(image.getFilePath()).exists())
                return false;
        }

        return true;
    }

    /**
     * Builds a pending post: status -1, date "Sending...", title set to the current local time,
     * and count set to the class level. Blank input length 0 becomes a single space. The post is
     * written to the database while its status is still -1.
     */
    public void submitHomework() {
        Almanac almanac = new Almanac();
        almanac.setDate("Sending...");
        almanac.setStatus(-1);
        almanac.setHomework(messageInput.length() > 0 ? messageInput.getText().toString().trim() : " ");
        almanac.getImages().addAll(selectedMedia);
        almanac.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
        almanac.setType(activityType);
        almanac.setCount(specification.getClassLevel());

        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);

        // Store the pending post locally before handing it to PostingService
        AlmanacDatabase.getInstance(mContext).insertAlmanac(userInfo.getUserId(), almanac);

        // The almanac travels to the service as a Serializable extra. Progress comes back through
        // UploadingResult broadcasts keyed by log id.
        Intent intent = new Intent(mContext, PostingService.class);
        intent.putExtras(bundle);
        startService(intent);

        // The row is appended only after 100 ms, with status 0. Until then UploadingResult finds
        // no index for this post's log id and drops its broadcasts. The input and selectedMedia
        // are cleared here; the images were already added to the almanac's own list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                almanac.setStatus(0);
                activities.add(almanac);
                adapter.notifyItemInserted(activities.size() - 1);
                scrollToBottom();
                messageInput.setText("");
                selectedMedia.clear();
            }
        }, 100);
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Diary posts get a fixed title; homework uses the specification's text.
        toolbar.setTitle(activityType == 9 ? "Create Diary" : specification.toString());

        // View elevation is available only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(sizes.scalePixels(20));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateHomework.this.onBackPressed();
            }
        });
    }

    @Override
    public ArrayList<Almanac> getActivities() {
        return activities;
    }

    @Override
    public void showGallery(Almanac activity) {

        // Posts without images open nothing.
        if (activity.getImages().size() < 1)
            return;

        Bundle b = new Bundle();

        ArrayList<HashMap<String, String>> gallery = new ArrayList<HashMap<String, String>>();

        // Each attachment becomes a string map: image_name holds the local path, thumb_name the
        // storage key, media_type the type as text, and mime_type the remote key. ShowImages
        // receives the list.
        for (int index = 0; index < activity.getImages().size(); index++) {
            DiaryAttachment almanacImage = activity.getImages().get(index);
            HashMap<String, String> map = new HashMap<>();
            map.put("image_name", almanacImage.getFilePath());
            map.put("thumb_name", almanacImage.getStorageKey());
            map.put("media_type", "" + almanacImage.getMediaType());
            map.put("mime_type", almanacImage.getRemoteKey());
            gallery.add(map);
        }

        b.putSerializable("gallery", gallery);
        startActivity(new Intent(mContext, ShowImages.class).putExtras(b));
    }

    @Override
    public void attachFile(View view) {
        // If the check returns true the picker opens at once. Otherwise the listener opens it only
        // when the later permission result is ok.
        if (checkReadWritePermissions(new PermissionListener() {
            @Override
            public void onPermissionResult(boolean ok) {
                if (ok)
                    requestFileAttach(selectedMedia);
            }
        })) {
            requestFileAttach(selectedMedia);
        }
    }

    public void scrollToPosition(int pos) {
        // Skips scrolling when the list is empty.
        if (activities.size() > 0)
            recyclerView.scrollToPosition(pos);
    }

    /**
     * A pagination call needs a non-empty list, because it uses the first post's location as the
     * cursor. A full load passes an empty cursor.
     */
    public void loadHomeworks(final boolean paginationRequest) {

        // The progress bar doubles as the in-flight flag the scroll listener checks. It is hidden
        // again after the response is handled, whether or not it succeeded.
        progressBar.setVisibility(View.VISIBLE);
        String location = paginationRequest ? activities.get(0).location : "";

        ApiRequest.getHomeworks(mContext, activityType, userInfo, specification.getClassLevel(), location, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean true_false, Object response) {
                if (true_false) {
                    try {
                        JSONObject object = new JSONObject((String) response);

                        if (object.getBoolean("success")) {
                            JSONObject result = object.getJSONObject("result");
                            totalPages = result.getInt("no_of_pages");
                            JSONArray activitiesArray = result.getJSONArray("activity_lists");

                            // A full load replaces the list, and a page load adds to it. In both
                            // cases the parser and then the database add entries.
                            if (!paginationRequest)
                                activities.clear();

                            ActivityParser.addActivities(activities, activitiesArray, true);
                            AlmanacDatabase.getInstance(mContext).getAlmanacs(activities, userInfo.getUserId(), specification.getClassLevel(), activityType);

                            if (paginationRequest) {
                                // Keeps the previously top row near view. With 10 new posts and 8
                                // child views it scrolls to 10 + 7 = 17.
                                int firstItem = recyclerView.getChildCount() - 1;
                                adapter.notifyDataSetChanged();
                                scrollToPosition(activitiesArray.length() + firstItem);
                            } else {
                                adapter.notifyDataSetChanged();
                                scrollToBottom();
                            }
                        } else {
                            // When success is false, the server's messages.message text is shown.
                            String message = object.getJSONObject("messages").getString("message");
                            MessageUtils.showMessage(mContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                lastLoadTime = System.currentTimeMillis();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void retryActivity(final int position) {

        // Resends the same almanac without writing it to the database again.
        final Almanac activity = activities.get(position);

        // Stops with a message if any attached file has been removed from disk.
        if (!allFilesExist(activity.getImages())) {
            MessageUtils.showMessage(this, R.string.attachment_file_are_missing);
            return;
        }

        if (NetworkUtils.isNetworkAvailable(mContext)) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("almanac", activity);

            Intent intent = new Intent(mContext, PostingService.class);
            intent.putExtras(bundle);
            startService(intent);

            activity.setStatus(0);
            activity.setDate("Sending...");
            adapter.notifyItemChanged(position);
        } else {
            MessageUtils.showMessage(mContext, R.string.internet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The AddMoreImage screen returns the final media and text, and the post is sent straight
        // away. Cancelling discards the selection.
        if (requestCode == ACTION_ADD_MORE && resultCode==RESULT_OK) {
            selectedMedia = (ArrayList<DiaryAttachment>) data.getSerializableExtra("images");
            messageInput.setText(data.getStringExtra("description"));
            submitHomework();
        }

        if (requestCode == ACTION_ADD_MORE && resultCode==RESULT_CANCELED) {
            selectedMedia.clear();
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_homework);

        // Diary mode is chosen when the intent carries an extra keyed by FragmentDiary's class
        // name.
        activityType = getIntent().hasExtra(FragmentDiary.class.getName()) ? 9 : 3;

        uploadReceiver = new UploadingResult();
        // Registered before any upload can start, so progress for posts sent from this screen is
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("com.zennolix.activities.creation"));

        // Homework mode expects a "specification" parcelable in the intent. Diary mode uses a
        // blank Specification.
        specification = activityType == 9 ? new Specification() : getIntent().getParcelableExtra("specification");

        // setGUI must run first: restoring the text needs messageInput, and setAdapter needs
        // recyclerView.
        setGUI();
        setupToolbar();

        if(savedInstanceState!=null){
            messageInput.setText(savedInstanceState.getString("description"));
        }

        setAdapter();

        // The first load comes after setAdapter because its callback uses the adapter and progress
        // bar.
        if (activities.size() < 1) {
            loadHomeworks(false);
        }
        scrollToBottom();
    }

    @Override
    protected void onDestroy() {

        // Unregistered here to match the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);

        // Clear the list only when no post has failed
        boolean clearActivities = true;

        // Stops at the first post with status -1. One failed post keeps the whole list.
        for (int index = 0; index < activities.size(); index++) {
            if (activities.get(index).getStatus() == -1) {
                clearActivities = false;
                break;
            }
        }

        if (clearActivities)
            activities.clear();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the typed text so onCreate can restore it after recreation.
        outState.putString("description",messageInput.getText().toString());
    }

    /**
     * Adds one attachment to the current selection and opens AddMoreImage with it and the typed
     * text. onActivityResult handles the result.
     */
    @Override
    public void onSelectedImageResult(DiaryAttachment image){
        selectedMedia.add(image);

        Bundle bundle = new Bundle();
        bundle.putSerializable("images",selectedMedia);
        bundle.putString("description",""+messageInput.getText());

        Intent intent = new Intent(mContext, AddMoreImage.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,ACTION_ADD_MORE);
    }

    @Override
    public void onSelectedMedia(ArrayList<DiaryAttachment> images) {
        // Unlike the single-image path, this replaces the whole selection.
        selectedMedia.clear();
        selectedMedia.addAll(images);

        Bundle bundle = new Bundle();
        bundle.putSerializable("images",selectedMedia);
        bundle.putString("description",""+messageInput.getText());

        Intent intent = new Intent(mContext, AddMoreImage.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,ACTION_ADD_MORE);
    }

    @Override
    public void openCamera(View view) {
        // Same pattern as attachFile: the camera opens now if the check passes, otherwise after a
        // granted result.
        if (checkCameraPermissions(new PermissionListener() {
            @Override
            public void onPermissionResult(boolean ok) {
                if (ok)
                    takePictureIntent();
            }
        })) {
            takePictureIntent();
        }
    }

    @Override
    public void openGallery(View view) {
        if (checkReadWritePermissions(new PermissionListener() {
            @Override
            public void onPermissionResult(boolean ok) {
                if (ok)
                    requestGallery(selectedMedia);
            }
        })) {
            requestGallery(selectedMedia);
        }
    }

    public void scrollToBottom() {
        if (activities.size() > 0)
            recyclerView.scrollToPosition(activities.size() - 1);
    }

    /**
     * Blocks double taps while a post is created. Offline, only a message is shown.
     */
    @Override
    public void sendButtonPressed(final View view) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            view.setClickable(false);
            submitHomework();

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 200 ms the button is re-enabled only if non-blank text remains. The
                    // 100 ms step in submitHomework runs first and clears the input.
                    view.setClickable(messageInput.getText().toString().trim().length() > 0);
                }
            }, 200);
        } else {
            MessageUtils.showMessage(mContext, R.string.internet);
        }
    }

    public void setAdapter() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HomeworkAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, as when the soft keyboard opens, it
                // scrolls to the newest post after 100 ms.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    }, 100);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the previous page when row 0 is fully visible, more than one page exists
                // and no load is in progress.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && totalPages > 1 && progressBar.getVisibility() == View.GONE) {
                    // Ignores reaching the top within 100 ms of the last load finishing.
                    if (Math.abs(System.currentTimeMillis() - lastLoadTime) <= 100)
                        return;

                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        loadHomeworks(true);
                    } else
                        MessageUtils.showMessage(mContext, R.string.internet);
                }
            }
        });

        // Row actions open the delete confirmation.
        adapter.setListener(new ItemActionHandler(this));
    }

    public void setGUI() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.mProgressBar);

        sendButton = (ImageView) findViewById(R.id.send);
        // Starts disabled; the text watcher below enables it.
        sendButton.setClickable(false);

        ImageView cameraButton = (ImageView) findViewById(R.id.camera);
        ImageView galleryButton = (ImageView) findViewById(R.id.gallery);
        ImageView attachmentButton = (ImageView) findViewById(R.id.ivAttach);

        attachmentButton.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_attach, R.color.colorPrimary));
        sendButton.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_send, android.R.color.white));
        cameraButton.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_camera, R.color.colorPrimary));
        galleryButton.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_gallery, R.color.colorPrimary));

        messageInput = (MyEditText) findViewById(R.id.msg);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Enables the button at full alpha only for non-blank text. For "   " it stays
                // disabled at 0.5 alpha.
                if (charSequence.length() > 0 && charSequence.toString().trim().length() > 0) {
                    sendButton.setAlpha(1.0f);
                    sendButton.setClickable(true);
                } else {
                    sendButton.setClickable(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Handles the three kinds of upload broadcast for a post, found by its "log_id" extra.
     * Broadcasts for posts not in the list are ignored.
     */
    public class UploadingResult extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolix.activities.creation")) {
                int log_id = intent.getExtras().getInt("log_id");
                int index = findActivityIndex(activities, log_id);

                if (index <= -1)
                    return;

                if (intent.hasExtra("percentage")) {
                    // Progress is shown in the date field, for example "Sending...42%".
                    activities.get(index).setDate("Sending..." + intent.getIntExtra("percentage", 0) + "%");
                } else if (intent.hasExtra("S3_BUCKET_ID")) {
                    // An attachment finished: the one at "position" gets the S3_BUCKET_ID value
                    // through setProgress, plus the remote URL and thumbnail key. Change
                    // animations are turned off for the list.
                    int arrPos = intent.getIntExtra("position", 0);
                    activities.get(index).setStatus(0);

                    DiaryAttachment sImage = activities.get(index).getImages().get(arrPos);
                    sImage.setProgress(intent.getIntExtra("S3_BUCKET_ID", 0));
                    sImage.setRemoteUrl(intent.getStringExtra("s3_media_url"));
                    sImage.setStorageKey(intent.getStringExtra("THUMB"));

                    SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
                    itemAnimator.setSupportsChangeAnimations(false);
                } else {
                    // A final result: 1 marks the post sent (status 1), and anything else marks it
                    // failed (status -1) so onDestroy keeps the list.
                    if (intent.getExtras().getInt("result") == 1) {
                        activities.get(index).setDate("1 second ago");
                        activities.get(index).setStatus(1);
                    } else {
                        activities.get(index).setDate("Failed");
                        activities.get(index).setStatus(-1);
                    }
                }

                adapter.notifyItemChanged(index);
            }
        }
    }

}
