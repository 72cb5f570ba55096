package com.zennolix.activities.creation;

import app.util.MessageUtils;
import app.util.UiUtils;

import android.content.Intent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Posts a newsletter (the "type" extra, 23 unless given) or a notice (type 1). The poster picks the
 * class and the audience here (and, for a notice, the recipients), then the attachments;
 * AddMoreForNewsLetter takes the title and text, and its result is uploaded and posted with
 * ApiRequest.postNewsLetter. The screen closes once the post is stored.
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
        ApiRequest.getClassSections(this, schoolCode(), 1000, (success, response) -> {
            if (success) {
                ClassSectionCache.parseSpecificationList((String) response, classes);
                ((ArrayAdapter) classSpinner.getAdapter()).notifyDataSetChanged();
            } else {
                MessageUtils.showMessage(mContext, R.string.class_list_not_found);
            }
        });
    }

    private String schoolCode() {
        return userInfo.getRoleId() == 100 ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode : userInfo.getSchoolCode();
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
        openAddMore(null, null);
    }

    @Override
    public void onSelectedMedia(ArrayList<DiaryAttachment> media) {
        selectedMedia.clear();
        selectedMedia.addAll(media);
        openAddMore(null, null);
    }

    private void openAddMore(String description, String title) {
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
            almanac.comment = data.getStringExtra("title");
            almanac.setHomework(data.getStringExtra("description"));
            almanac.author = selectedUserIds.isEmpty() ? "[0]" : selectedUserIds.toString();
            almanac.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            almanac.getImages().addAll(selectedMedia);
            upload(almanac, 0);
        } else if (requestCode == ACTION_ADD_MORE) {
            selectedMedia.clear();
        }
    }

    /**
     * Uploads the attachments one after another from index, then posts. A failed upload or post
     * leaves the screen open with the form as it was.
     */
    private void upload(final Almanac almanac, final int index) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showMessage(mContext, R.string.internet);
            return;
        }
        disableEvents();
        progressBar.setVisibility(View.VISIBLE);
        if (index >= almanac.getImages().size()) {
            statusView.setText(R.string.sending);
            ApiRequest.postNewsLetter(almanac, userInfo, (success, response) -> runOnUiThread(() -> {
                if (success) {
                    MessageUtils.showToast(mContext, type == 1 ? R.string.notice_posted : R.string.newsletter_posted);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    failed();
                }
            }));
            return;
        }
        ApiRequest.uploadMediaToS3(mContext, almanac.getImages().get(index), "NewsLetter", (code, progress) -> runOnUiThread(() -> {
            if (code == 1) {
                upload(almanac, index + 1);
            } else if (code == -1) {
                failed();
            } else {
                statusView.setText(getString(R.string.sending) + " " + (index + 1) + "/" + almanac.getImages().size() + " " + progress + "%");
            }
        }));
    }

    private void failed() {
        enableEvents();
        progressBar.setVisibility(View.GONE);
        statusView.setText("");
        MessageUtils.showMessage(mContext, R.string.sending_failed);
    }
}
