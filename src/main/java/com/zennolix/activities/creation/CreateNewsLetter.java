package com.zennolix.activities.creation;

import app.util.MessageUtils;
import app.util.UiUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.IdNamePair;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.PostingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Posts a newsletter (the "type" extra, 23 unless given) or a notice (type 1). The poster picks the
 * class and the audience here (and, for a notice, the recipients), then the attachments;
 * AddMoreForNewsLetter takes the title and text, and PostingService uploads and posts the result
 * with ApiRequest.postNewsLetter. The screen closes once the post is stored.
 */
public class CreateNewsLetter extends BaseActivity {

    /**
     * The school's SMS templates, shared by AddMoreForNewsLetter, which fills it on first use.
     */
    public static ArrayList<String> smsTemplates = new ArrayList<>();

    /**
     * notice_for values in the order of the audience spinner: everyone, parents, teachers.
     */
    private static final int[] AUDIENCES = {1, 5, 4};

    private int type = 23;
    /**
     * Entry 0 is "All class" (class_section_id 0); the rest come from ClassSections.json.
     */
    private final ArrayList<Specification> classes = new ArrayList<>();
    private final ArrayList<IdNamePair> users = new ArrayList<>();
    /**
     * Recipients chosen for a notice; empty means everyone of the audience.
     */
    private final ArrayList<Integer> selectedUserIds = new ArrayList<>();
    private ArrayList<DiaryAttachment> selectedMedia = new ArrayList<>();
    private String title, description;
    private Spinner classSpinner, audienceSpinner;
    private MyTextView recipientView, statusView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_news_letter);
        type = getIntent().getIntExtra("type", 23);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(type == 1 ? R.string.create_notice : R.string.create_newsletter);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(sizes.scalePixels(20));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        classSpinner = findViewById(R.id.classSpinner);
        audienceSpinner = findViewById(R.id.audienceSpinner);
        recipientView = findViewById(R.id.recipients);
        statusView = findViewById(R.id.status);
        progressBar = findViewById(R.id.mProgressBar);
        audienceSpinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.newsletter_audiences)));
        // Only a notice can go to chosen users (send_to 2); a newsletter goes to the whole audience.
        recipientView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        recipientView.setOnClickListener(v -> loadRecipients());

        ImageView camera = findViewById(R.id.camera);
        ImageView gallery = findViewById(R.id.gallery);
        ImageView attach = findViewById(R.id.ivAttach);
        camera.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_camera, R.color.orange));
        gallery.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_menu_gallery, R.color.orange));
        attach.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.ic_attach, R.color.orange));
        camera.setOnClickListener(v -> {
            if (checkCameraPermissions(ok -> { if (ok) takePictureIntent(); })) takePictureIntent();
        });
        gallery.setOnClickListener(v -> {
            if (checkReadWritePermissions(ok -> { if (ok) requestGallery(selectedMedia); })) requestGallery(selectedMedia);
        });
        attach.setOnClickListener(v -> {
            if (checkReadWritePermissions(ok -> { if (ok) requestFileAttach(selectedMedia); })) requestFileAttach(selectedMedia);
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(postingReceiver, new IntentFilter("com.zennolix.activities.creation"));
        loadClasses();
    }

    /**
     * Fills the class spinner with "All class" followed by the school's class sections.
     */
    private void loadClasses() {
        Specification all = new Specification();
        all.setClassName(getString(R.string.all_class));
        classes.add(all);
        classSpinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, classes));
        String schoolCode = userInfo.getRoleId() == 100 ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode : userInfo.getSchoolCode();
        ApiRequest.getClassSections(this, schoolCode, 1000, (success, response) -> {
            if (success) {
                ClassSectionCache.parseSpecificationList((String) response, classes);
                ((ArrayAdapter) classSpinner.getAdapter()).notifyDataSetChanged();
            } else {
                MessageUtils.showMessage(mContext, R.string.class_list_not_found);
            }
        });
    }

    private int selectedClassId() {
        return classes.get(classSpinner.getSelectedItemPosition()).getClassLevel();
    }

    private int selectedAudience() {
        return AUDIENCES[audienceSpinner.getSelectedItemPosition()];
    }

    /**
     * Loads the users of the chosen class and audience (teachers for audience 4, else students)
     * and lets the poster tick some. Entry 0, "send to all", or no tick clears the choice.
     */
    private void loadRecipients() {
        ApiRequest.getUserListForNotice(this, users, selectedAudience(), userInfo, selectedClassId(), (success, response) -> {
            if (!success) {
                MessageUtils.showMessage(mContext, R.string.internet);
                return;
            }
            String[] names = new String[users.size()];
            final boolean[] checked = new boolean[users.size()];
            for (int i = 0; i < users.size(); i++) {
                names[i] = users.get(i).name;
                checked[i] = selectedUserIds.contains(users.get(i).id);
            }
            new AlertDialog.Builder(mContext).setTitle(R.string.recipients)
                    .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        selectedUserIds.clear();
                        StringBuilder text = new StringBuilder();
                        for (int i = 1; i < users.size() && !checked[0]; i++) {
                            if (checked[i]) {
                                selectedUserIds.add(users.get(i).id);
                                text.append(text.length() > 0 ? ", " : "").append(users.get(i).name);
                            }
                        }
                        recipientView.setText(selectedUserIds.isEmpty() ? users.get(0).name : text.toString());
                    }).show();
        });
    }

    @Override
    public void onSelectedImageResult(DiaryAttachment image) {
        selectedMedia.add(image);
        openAddMore();
    }

    @Override
    public void onSelectedMedia(ArrayList<DiaryAttachment> media) {
        selectedMedia.clear();
        selectedMedia.addAll(media);
        openAddMore();
    }

    /**
     * AddMoreForNewsLetter shows the chosen attachments, with the title and text of a failed post
     * filled in again.
     */
    private void openAddMore() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("images", selectedMedia);
        startActivityForResult(new Intent(mContext, AddMoreForNewsLetter.class).putExtras(bundle)
                .putExtra("description", description).putExtra("title", title), ACTION_ADD_MORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_ADD_MORE && resultCode == RESULT_OK) {
            selectedMedia = (ArrayList<DiaryAttachment>) data.getSerializableExtra("images");
            Almanac almanac = new Almanac();
            almanac.setType(type);
            almanac.setCount(selectedClassId());
            almanac.visibility = selectedAudience();
            title = data.getStringExtra("title");
            description = data.getStringExtra("description");
            almanac.comment = title;
            almanac.setHomework(description);
            almanac.author = selectedUserIds.isEmpty() ? "[0]" : selectedUserIds.toString();
            almanac.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            almanac.getImages().addAll(selectedMedia);
            post(almanac);
        } else if (requestCode == ACTION_ADD_MORE) {
            selectedMedia.clear();
        }
    }

    /**
     * Hands the post to PostingService, which uploads the attachments and posts it; its progress
     * and result come back on the "com.zennolix.activities.creation" broadcast.
     */
    private void post(Almanac almanac) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showMessage(mContext, R.string.internet);
            return;
        }
        disableEvents();
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText(R.string.sending);
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startService(new Intent(mContext, PostingService.class).putExtras(bundle));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(postingReceiver);
        super.onDestroy();
    }

    /**
     * Shows the upload progress; closes the screen once the post is stored, or leaves it open
     * with the choices made when the post failed.
     */
    private final BroadcastReceiver postingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("percentage")) {
                statusView.setText(getString(R.string.sending) + " " + intent.getIntExtra("percentage", 0) + "%");
            } else if (intent.hasExtra("result")) {
                enableEvents();
                progressBar.setVisibility(View.GONE);
                statusView.setText("");
                if (intent.getIntExtra("result", -1) == 1) {
                    MessageUtils.showToast(mContext, getString(type == 1 ? R.string.notice_posted : R.string.newsletter_posted));
                    finish();
                } else {
                    MessageUtils.showMessage(mContext, R.string.sending_failed);
                }
            }
        }
    };
}
