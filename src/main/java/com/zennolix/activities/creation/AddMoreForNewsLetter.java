/*
 * Lets the user edit a newsletter's title and description and manage its attachments, then hands
 * all three back to the calling screen. The attachment list comes from saved state or the
 * launching intent and is shown in a ViewPager whose adapter reads that same list. Camera, gallery
 * and file buttons add to the list through BaseActivity callbacks, and the delete menu item
 * removes the visible page. The send button becomes clickable only while both text fields hold
 * non-blank text. Sending returns the trimmed texts and the list with RESULT_OK; SMS templates
 * come from a static list on CreateNewsLetter and replace the description when picked.
 */
package com.zennolix.activities.creation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.FileUtils;
import app.util.MessageUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public class AddMoreForNewsLetter extends BaseActivity implements OnClickListener{

    /**
     * Shared list of attachments that the pager adapter reads for its count and pages, so every
     * change to it is followed by notifyDataSetChanged; it is assigned in onCreate before
     * setupToolbar reads its size.
     */
    private ArrayList<DiaryAttachment>  images;
    private BottomSheetDialog bottomSheet;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private MyEditText title,description;
    /**
     * Its clickable state and alpha are switched by the text watchers in populateFields to mark
     * whether sending is allowed.
     */
    ImageView sendButton;

    /**
     * The watchers are added before setText so that putting the restored text back fires
     * onTextChanged and the send button matches it. For example, title "Hi" with description "   "
     * leaves the button unclickable at 0.5 alpha. Setting the description first sees an empty
     * title, so the title's setText is what makes the final check.
     */
    private void populateFields(String descriptionText,String titleText){
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A field of only spaces has length above zero but trims to nothing, so it still
                // counts as empty; both watchers test the same pair of fields, so editing either
                // one re-checks both.
                if(description.length()>0  && description.getText().toString().trim().length()>0 && title.length()>0 && title.getText().toString().trim().length()>0){
                    sendButton.setAlpha(1f);
                    sendButton.setClickable(true);
                }else{
                    sendButton.setClickable(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(title.length()>0 && title.getText().toString().trim().length()>0 && description.length()>0  && description.getText().toString().trim().length()>0){
                    sendButton.setAlpha(1f);
                    sendButton.setClickable(true);
                }else{
                    sendButton.setClickable(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        description.setText(descriptionText);
        title.setText(titleText);
        // Moves the cursor to the end of the restored title instead of leaving it at the start.
        if(title.length()>0) {
            title.setSelection(title.length());
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_for_news_letter);
        setGUI();

        // Saved state comes first, so attachments added after launch survive rotation instead of
        // being reset to the intent's list.
        if(savedInstanceState!=null){
            images = (ArrayList<DiaryAttachment>) savedInstanceState.getSerializable("images");
            populateFields(savedInstanceState.getString("description"),savedInstanceState.getString("title"));
        }else{
            images = (ArrayList<DiaryAttachment>)getIntent().getSerializableExtra("images");

            populateFields(getIntent().getStringExtra("description"),getIntent().getStringExtra("title"));
        }
        // Must run after images is assigned, because the toolbar title is built from its size.
        setupToolbar();
        // The adapter is set about 10 ms later through the send button's message queue, after
        // onCreate returns; until that runnable runs, pagerAdapter is null.
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAdapter();
            }
        },10);

    }

    /**
     * With showIfEmpty true and templates already cached, the sheet opens at once. With an empty
     * cache it requests them from the server, and the sheet opens only if the request succeeds and
     * the list is then non-empty.
     */
    private void showSmsTemplates(final boolean showIfEmpty){
        if(CreateNewsLetter.smsTemplates.size()>0&& showIfEmpty){
            showTemplateSheet();
        }else{
            ApiRequest.getSmsTemplates(mContext, CreateNewsLetter.smsTemplates, userInfo, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object data) {
                    if(success && showIfEmpty &&  CreateNewsLetter.smsTemplates.size()>0){
                        showTemplateSheet();
                    }
                }
            });
        }
    }

    /**
     * Keeps the "n of total" toolbar title in step with the page the user swipes to.
     */
    private void setAdapter() {
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                updateTitle(i);
            }
        });
    }
    private void setGUI() {
        toolbar = findViewById(R.id.toolbar);
        // View elevation exists only from API 21, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(BaseActivity.sizes.scalePixels(20));
        }

        title = findViewById(R.id.title);
        description = findViewById(R.id.msg);
        viewPager = findViewById(R.id.viewpager);
        sendButton = findViewById(R.id.send);
        ImageView ivCamera = findViewById(R.id.camera);
        ImageView ivGallery = findViewById(R.id.gallery);
        ImageView ivAttach = findViewById(R.id.ivAttach);
        findViewById(R.id.smsTemplate).setOnClickListener(this);
        sendButton.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        ivGallery.setOnClickListener(this);
        ivAttach.setOnClickListener(this);
        // Sending starts disabled; only the text watchers make it clickable again.
        sendButton.setClickable(false);
        ivAttach.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_attach, R.color.orange));
        sendButton.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_send, android.R.color.white));
        ivCamera.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_camera, R.color.orange));
        ivGallery.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_gallery, R.color.orange));
        UiUtils.setViewBackground(sendButton, UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.orange));
    }

    /**
     * Returns early if a sheet is already visible, so repeated taps never stack two sheets.
     */
    public void showTemplateSheet(){
        if(bottomSheet!=null && bottomSheet.isShowing()){
            return;
        }
        bottomSheet = new BottomSheetDialog(mContext);
        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        bottomSheet.setContentView(view);
        final ListView listView = (ListView) view.findViewById(R.id.mBottomList);
        // Each template row shows the template's toString text from the shared static list.
        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, CreateNewsLetter.smsTemplates);
        listView.setAdapter(adapter);
        MyTextView cancelButton = (MyTextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottomSheet!=null && bottomSheet.isShowing()){
                    bottomSheet.dismiss();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(bottomSheet!=null && bottomSheet.isShowing()){
                    bottomSheet.dismiss();
                }
                // Replaces the whole description rather than inserting at the cursor, which also
                // re-runs the description watcher that gates the send button.
                description.setText(CreateNewsLetter.smsTemplates.get(i));
                if(description.length()>0){
                    description.setSelection(description.length());
                }
            }
        });
        bottomSheet.show();
    }
    public void setupToolbar() {
        toolbar =  findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // The pager starts on its first page, so the title begins as "1 of" the list size.
        toolbar.setTitle("1 of "+images.size());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow leaves the same way as the back key, without setting a result.
                onBackPressed();

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera:
                // Each attach button is disabled for 200 ms to absorb double taps. If the
                // permission check returns true the action runs at once; otherwise the listener
                // runs it when a successful permission result arrives.
                view.setClickable(false);
                if (checkCameraPermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean success) {
                        if (success) {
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

            case R.id.gallery:
                view.setClickable(false);
                if (checkReadWritePermissions(new PermissionListener() {
                    @Override
                    public void onPermissionResult(boolean success) {
                        if (success) {
                            // The current list is passed along; a gallery pick comes back through
                            // onSelectedMedia, which replaces the list's contents.
                            requestGallery(images);
                        }
                    }
                })) {
                    requestGallery(images);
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
                    public void onPermissionResult(boolean success) {
                        if (success) {
                            requestFileAttach(images);
                        }
                    }
                })) {
                    requestFileAttach(images);
                }
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);
                break;

            case R.id.smsTemplate:
                showSmsTemplates(true);
                break;

            // Checks the network first, then that at least one attachment exists; the non-blank
            // text rule is enforced only through the button's clickable state.
            case R.id.send:
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showMessage(mContext, R.string.internet);
                    return;
                }

                if (images.size() <= 0) {
                    MessageUtils.showMessage(mContext, R.string.please_select_atleast_one_image);
                    return;
                }

                // Made unclickable so a second tap cannot send the result twice while the screen
                // closes.
                view.setClickable(false);
                Bundle b = new Bundle();
                b.putSerializable("images", images);

                Intent intent = new Intent();
                // Texts are trimmed here, while onSaveInstanceState keeps them as typed.
                intent.putExtra("description", description.getText().toString().trim());
                intent.putExtra("title", title.getText().toString().trim());
                intent.putExtras(b);
                setResult(Activity.RESULT_OK, intent);
                onBackPressed();
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_more_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id==R.id.delete) {
            // Deletes whichever attachment is on the visible page.
            deleteImage(viewPager.getCurrentItem());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the intent extras read in onCreate, so restore and launch share one path.
        outState.putSerializable("images",images);
        outState.putString("description",description.getText().toString());
        outState.putString("title",title.getText().toString());
    }

    /**
     * Appends a single attachment and scrolls to it as the new last page.
     */
    @Override
    public void onSelectedImageResult(DiaryAttachment uri) {
        images.add(uri);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(images.size()-1,true);

    }

    /**
     * Replaces the whole list with the picked set and moves to its last page. The title is set
     * explicitly because setCurrentItem does not report a page change when the index stays the
     * same. For example, picking 3 files shows page index 2 and "3 of 3".
     */
    @Override
    public void onSelectedMedia(ArrayList<DiaryAttachment> mediaFiles) {
        images.clear();
        images.addAll(mediaFiles);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(images.size() - 1, true);
        updateTitle(viewPager.getCurrentItem());
    }

    /**
     * Does nothing on an empty list. Otherwise it removes the page and steps back one: with 3
     * items, deleting position 1 leaves 2 and shows index 0 as "1 of 2". Deleting position 0 asks
     * for index -1, which ViewPager clamps to 0.
     */
    void deleteImage(int pos){
        if(images.size()>0){
            images.remove(pos);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(pos-1,true);
            updateTitle(viewPager.getCurrentItem());
        }
    }

    /**
     * Pages are zero-based, so one is added for the title.
     */
    void updateTitle(int pos){
        toolbar.setTitle((pos+1) + " of " + images.size());
    }

    /**
     * Returning POSITION_NONE from getItemPosition makes the pager rebuild every page after
     * notifyDataSetChanged, so deletions and whole-list replacements never leave stale pages on
     * screen.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == o;
        }

        @Override
        public int getCount() {
            return images.size();
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new page layout is inflated for each position and attached to the container by
            // hand further down.
            View v= LayoutInflater.from(mContext).inflate(R.layout.mdisplay_image_pager_row,container,false);
            ImageView imageView = (ImageView) v.findViewById(R.id.preview);
            ImageView ivPlayIcon=(ImageView) v.findViewById(R.id.ivPlay);


            final DiaryAttachment attachment=images.get(position);
            final File file = new File(attachment.getFilePath());
            // media type 4 shows a file icon, 2 an audio icon
            if(attachment.getMediaType()==4 || attachment.getMediaType()==2) {
                // The margins shrink the generic icon within the page instead of stretching it to
                // full size.
                FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)imageView.getLayoutParams();
                int padding=getResources().getDimensionPixelSize(R.dimen.size_50);
               params.setMargins(padding,padding,padding,padding);
                // Loading through the application context ties the Glide request to the app's
                // lifetime rather than this activity's.
                Glide.with(mContext.getApplicationContext())
                        .load(attachment.getMediaType()==4? R.drawable.ic_file:R.drawable.ic_audio)
                        .apply(new RequestOptions().fitCenter().dontAnimate())
                        .into(imageView);
            }else {
                Glide.with(mContext.getApplicationContext())
                        .load(file)
                        .apply(new RequestOptions().fitCenter().dontAnimate().placeholder(R.drawable.image_placeholder).override(768, 1024))
                        .into(imageView);
                // media type 3 gets a play overlay
                if (attachment.mediaType == 3) {
                    ivPlayIcon.setVisibility(View.VISIBLE);
                }
            }
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a page opens its file, passing the attachment's remote key, for
                    // every media type except 1.
                    if(attachment.getMediaType()!=1) {
                        FileUtils.openFile(mContext, file, attachment.getRemoteKey());
                    }
                }
            });
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes the page view that instantiateItem added, which also happens for every page
            // after each notifyDataSetChanged.
            container.removeView((View) view);
        }
    }

}
