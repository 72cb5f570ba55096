/*
 * Shows the user's chosen attachments in a swipeable pager, lets them add more from the gallery, a
 * file picker or the camera, remove the current page, and type a description. Pressing send either
 * returns the list and description to the caller, or, when the launching intent carries "log_id",
 * hands an Almanac to EditDiaryService and waits for its local broadcasts. The selectedMedia list
 * is shared state: the pager adapter, the toolbar title and the broadcast receiver all read or
 * rewrite it, and each change must be followed by notifyDataSetChanged. In onCreate the views must
 * be found before the list and description are loaded, and the list must be loaded before the
 * toolbar and adapter are set up.
 */
package com.zennolix.activities.creation;

import com.bumptech.glide.request.RequestOptions;
import app.storage.SourceType;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MessageUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.EditDiaryService;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AddMoreImage extends BaseActivity implements OnClickListener {

    private Toolbar toolbar;

    private ViewPager viewPager;

    private ImagePagerAdapter pagerAdapter;

    private MyEditText messageInput;



    private LinearLayout savingLayout;

    private MyTextView savingText;

    /**
     * Live list backing the pager. It is taken from the saved state after recreation, otherwise
     * from the "images" intent extra. It is mutated in place so the adapter always sees the
     * current contents.
     */
    private ArrayList<DiaryAttachment> selectedMedia;

    /**
     * Listens for progress and result broadcasts from the edit service. It is registered only in
     * submitDiaryEdit and unregistered before re-registering and in onDestroy.
     */
    private UploadingResult uploadReceiver;

    /**
     * method to edit a diary
     */
    private void submitDiaryEdit() {
        // Drops any receiver from an earlier send so repeated sends never leave two receivers
        // reacting to the same broadcast.
        if (uploadReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        uploadReceiver = new UploadingResult();
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(UploadingResult.CLASS_WORK));
        // Input stays blocked behind the saving overlay until the receiver either closes the
        // screen or calls enableEvents on failure.
        disableEvents();
        savingLayout.setVisibility(View.VISIBLE);
        Almanac diary = new Almanac();
        diary.setStatus(-1);
        // Only reached when the intent has "log_id", so the fallback of 0 is not used on this
        // path.
        diary.logId = super.getIntent().getIntExtra("log_id", 0);
        // An empty box is sent as a single space; otherwise the text is trimmed. The plain send
        // path applies the same rule.
        diary.setHomework(messageInput.length() > 0 ? messageInput.getText().toString().trim() : " ");
        diary.getImages().addAll(selectedMedia);
        // The title is the current time in the pattern shown. Locale.ENGLISH keeps the digits and
        // format independent of the device locale.
        diary.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
        diary.setType(9);
        Specification specification = new Specification();
        int classLevel = specification.getClassLevel();
        diary.setCount(classLevel);
        Bundle args = new Bundle();
        // The whole Almanac, including the copied attachment list, travels to the service as one
        // serializable extra.
        args.putSerializable("almanac", diary);
        Intent mService = new Intent(mContext, EditDiaryService.class);
        mService.putExtras(args);
        startService(mService);
    }

    /**
     * Moves the cursor to the end of any restored text so typing continues after it.
     */
    private void setDescription(String text) {
        messageInput.setText(text);
        if (messageInput.length() > 0)
            messageInput.setSelection(messageInput.length());
    }

    private void setAdapter() {
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeps the toolbar's "n of m" title in step with swipes.
        ViewPager.OnPageChangeListener listener = new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        };
        viewPager.addOnPageChangeListener(listener);
    }

    private void setGUI() {
        toolbar = findViewById(R.id.toolbar);
        // setElevation exists only from API 21, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(sizes.scalePixels(20));
        }
        messageInput = findViewById(R.id.msg);
        viewPager = findViewById(R.id.viewpager);
        savingLayout = findViewById(R.id.llSaving);
        savingText = findViewById(R.id.tvSaving);
        ImageView send = findViewById(R.id.send);
        ImageView camera = findViewById(R.id.camera);
        ImageView gallery = findViewById(R.id.gallery);
        ImageView ivAttach = findViewById(R.id.ivAttach);
        send.setOnClickListener(this);
        camera.setOnClickListener(this);
        gallery.setOnClickListener(this);
        ivAttach.setOnClickListener(this);
        ivAttach.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_attach, R.color.orange));
        send.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_send, android.R.color.white));
        camera.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_camera, R.color.orange));
        gallery.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_gallery, R.color.orange));

        UiUtils.setViewBackground(send, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.orange));

    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // The pager always starts on item 0, so the first title is built here without consulting
        // the pager.
        String title = "1 of " + selectedMedia.size();
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed, exactly like the back key.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onClick(final View view) {
        // Each picker button is made unclickable and re-enabled 200 ms later, which swallows rapid
        // double taps. The permission check returns true when the request can run at once;
        // otherwise the listener runs it only if the permission result is true.
        switch (view.getId()) {
            case R.id.gallery:
                view.setClickable(false);
                if (checkReadWritePermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean result) {
                        if (result)
                            requestGallery(selectedMedia);
                    }
                })) {
                    requestGallery(selectedMedia);
                }
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);
                break;
            case R.id.ivAttach:
                view.setClickable(false);
                if (checkReadWritePermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean result) {
                        if (result)
                            requestFileAttach(selectedMedia);
                    }
                })) {
                    requestFileAttach(selectedMedia);
                }
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);
                break;
            case R.id.camera:
                view.setClickable(false);
                if (checkCameraPermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean result) {
                        if (result) {
                            takePictureIntent();
                        }
                    }
                })) {
                    takePictureIntent();
                }
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);
                break;
            case R.id.send:
                // Sending requires a network and at least one attachment. With "log_id" the edit
                // is uploaded and this screen waits for the service. Without it, the images and
                // description go back to the caller as RESULT_OK and the screen closes.
                if (!NetworkUtils.isNetworkAvailable(mContext))
                    MessageUtils.showMessage(mContext, R.string.internet);
                else if (selectedMedia.size() > 0) {
                    if (super.getIntent().hasExtra("log_id"))
                        submitDiaryEdit();
                    else {
                        view.setClickable(false);
                        Bundle args = new Bundle();
                        args.putSerializable("images", selectedMedia);
                        Intent data = new Intent();
                        // Same empty-to-space rule as submitDiaryEdit.
                        data.putExtra("description", messageInput.length() == 0 ? " " : messageInput.getText().toString().trim());
                        data.putExtras(args);
                        setResult(RESULT_OK, data);
                        onBackPressed();
                    }
                } else
                    MessageUtils.showMessage(mContext, R.string.please_select_atleast_one_image);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_more_page);
        Logger.log("AddMoreImage");
        setGUI();
        String description = null;
        // Saved state wins over the intent, so additions and removals made before a configuration
        // change survive it.
        if (savedInstanceState != null) {
            selectedMedia = (ArrayList<DiaryAttachment>) savedInstanceState.getSerializable("images");
            description = savedInstanceState.getString("description");
        } else {
            selectedMedia = (ArrayList<DiaryAttachment>) super.getIntent().getSerializableExtra("images");
            description = super.getIntent().getStringExtra("description");
        }
        // Needs messageInput, so it must run after setGUI.
        setDescription(description);
        // setupToolbar reads selectedMedia.size() and must follow loading the list. setAdapter
        // comes last, so its page listener finds the toolbar ready.
        setupToolbar();
        setAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_more_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Covers the case where the screen is destroyed while an upload is still reporting.
        if (uploadReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Delete always acts on the page currently on screen.
        if (itemId == R.id.delete) {
            removeImage(viewPager.getCurrentItem());
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The description is saved untrimmed, so the box is restored exactly as typed.
        outState.putSerializable("images", selectedMedia);
        outState.putString("description", messageInput.getText().toString());
    }



    @Override
    public void onSelectedImageResult(DiaryAttachment image) {
        // Appends one picked image and jumps to it. The move to a new last index fires
        // onPageSelected, which refreshes the title.
        selectedMedia.add(image);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(selectedMedia.size() - 1, true);
    }

    @Override
    public void onSelectedMedia(ArrayList<DiaryAttachment> attachments) {
        // When editing, attachments already stored on the server are kept and everything else is
        // replaced by the new pick. For example, [server A, local B] picked with [C, D] becomes
        // [A, C, D]. When not editing, the list is replaced wholesale.
        if (super.getIntent().hasExtra("log_id")) {
            // When editing, keep the attachments already stored on the server
            ArrayList<DiaryAttachment> old = new ArrayList<>();
            for (DiaryAttachment attachment : selectedMedia) {
                if (attachment.storage == SourceType.SERVER)
                    old.add(attachment);
            }
            selectedMedia.clear();
            selectedMedia.addAll(old);

        } else {
            selectedMedia.clear();
        }

        selectedMedia.addAll(attachments);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(selectedMedia.size() - 1, true);
        // Called directly because setCurrentItem fires no page-selected event when the index does
        // not change, yet the count in the title still may.
        updateTitle(viewPager.getCurrentItem());
    }

    void removeImage(int position) {
        // While editing, the last remaining attachment cannot be removed.
        if (super.getIntent().hasExtra("log_id") && selectedMedia.size() == 1) {
            MessageUtils.showMessage(mContext, R.string.atleast_one_attachment_required);
            return;
        }
        if (selectedMedia.size() > 0) {
            selectedMedia.remove(position);
            pagerAdapter.notifyDataSetChanged();
            // Shows the previous page, or page 0 when the first is removed. For example, removing
            // index 2 of 4 shows index 1 with the title "2 of 3".
            int newPosition = Math.max(position - 1, 0);
            viewPager.setCurrentItem(newPosition, true);
            updateTitle(newPosition);
        }
    }

    void updateTitle(int position) {
        // Positions are zero-based, so 1 is added for display.
        String title = (position + 1) + " of " + selectedMedia.size();
        toolbar.setTitle(title);
    }

    /**
     * Handles broadcasts from the edit service through the outer activity's views and list, so it
     * is valid only while the activity is alive.
     */
    public class UploadingResult extends BroadcastReceiver {
        /**
         * Both the IntentFilter and the check in onReceive use this action string.
         */
        static final String CLASS_WORK = "com.zennolix.activities.creation";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CLASS_WORK)) {
                // A broadcast with "percentage" is progress only. Any other broadcast is final: a
                // "result" of 1 closes the screen with RESULT_OK. Any other value hides the
                // overlay, re-enables input and replaces the list with the service's "images"
                // extra.
                if (intent.hasExtra("percentage")) {
                    savingText.setText("Saving....." + intent.getIntExtra("percentage", 0) + "%");
                } else {
                    if (intent.getExtras().getInt("result") == 1) {
                        AddMoreImage.this.setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        savingLayout.setVisibility(View.GONE);
                        enableEvents();
                        selectedMedia.clear();
                        selectedMedia.addAll((ArrayList<DiaryAttachment>) intent.getSerializableExtra("images"));
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated view itself, as isViewFromObject's identity check
            // expects.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return selectedMedia.size();
        }

        // Forces the pager to rebuild its pages whenever the data changes
        @Override
        public int getItemPosition(Object object) {
            // Without this, notifyDataSetChanged would keep existing page views, and a removed or
            // replaced attachment could stay visible.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            com.bumptech.glide.RequestBuilder<Bitmap> requestBuilder;
            // Inflated without attaching, so the explicit addView below is the only attach.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.mdisplay_image_pager_row, container, false);
            final ImageView image = layout.findViewById(R.id.preview);
            ImageView play = layout.findViewById(R.id.ivPlay);
            TextView fileName = layout.findViewById(R.id.tvFileName);
            final DiaryAttachment attachment = selectedMedia.get(position);
            // Types 4 and 2 show the file name and a generic icon (file for 4, audio for 2) inset
            // by margins. Other types get a real image preview.
            if (attachment.getMediaType() == 4 || attachment.getMediaType() == 2) {
                // Takes the text after the last '/', so "/x/y/report.pdf" gives "report.pdf". A
                // path with no '/' gives lastIndexOf of -1, so the whole path is used.
                fileName.setText(attachment.getFilePath().substring(attachment.getFilePath().lastIndexOf('/') + 1, attachment.getFilePath().length()));
                fileName.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
                int padding = getResources().getDimensionPixelSize(R.dimen.size_50);
                params.setMargins(padding, padding, padding, padding);
                // Loading through the application context ties the request to the application's
                // lifecycle rather than the activity's.
                com.bumptech.glide.Glide.with(mContext.getApplicationContext())
                    .load(Integer.valueOf(attachment.getMediaType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio))
                    .apply(new RequestOptions().fitCenter().dontAnimate()).into(image);
            } else {
                requestBuilder = com.bumptech.glide.Glide.with(mContext.getApplicationContext()).asBitmap();
                // Paths starting with "http" are loaded as remote URLs. Anything else is treated as
                // a local file.
                Object source = attachment.getFilePath().startsWith("http") ? attachment.getFilePath() : new File(attachment.getFilePath());
                requestBuilder.load(source);
                // override caps the decoded bitmap at 768×1024, limiting memory for large photos.
                // The placeholder shows while remote or local loading is in progress.
                requestBuilder.apply(new RequestOptions().fitCenter().dontAnimate().override(768, 1024).placeholder(R.drawable.image_placeholder)).into(image);
                // Type 3 also gets the play overlay on top of its preview.
                if (attachment.mediaType == 3)
                    play.setVisibility(View.VISIBLE);
            }

            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping opens every media type except 1, choosing remote or local opening by
                    // the same "http" prefix.
                    if (attachment.getMediaType() != 1) {
                        if (attachment.getFilePath().startsWith("http"))
                            FileUtils.openUrl(mContext, attachment.getFilePath(), attachment.getRemoteKey());
                        else
                            FileUtils.openFile(mContext, new File(attachment.getFilePath()), attachment.getRemoteKey());
                    }
                }
            });
            // The pager needs the page added to the container before it is returned as the page
            // key.
            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }
}
