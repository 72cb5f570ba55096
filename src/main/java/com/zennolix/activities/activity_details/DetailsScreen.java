/*
 * Shows one Almanac record that arrives in the launching intent under "almanac": the session name,
 * a single line built from the note and remarks, the homework rendered as HTML, and a two-column
 * grid of attachments. onCreate reads the extra, binds the views in setGUI, fills them in
 * showDetails, and builds the grid only when there are attachments. The grid adapter receives this
 * activity, whose DetailsView methods expose the attachment list and openGallery, which starts
 * ShowImages with only the image attachments.
 */
package com.zennolix.activities.activity_details;

import app.util.GridSpacingDecoration;
import app.util.ImageUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.adapters.GalleryAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailsScreen extends BaseActivity implements DetailsView {

    /**
     * Set once in onCreate from the intent extra; showDetails later rewrites its note and remarks
     * in place.
     */
    private Almanac almanac;
    /**
     * Bound in setGUI, so showDetails must run after setGUI or these are still null.
     */
    private MyTextView name, subject, description;

    /**
     * The subject line is hidden when note and remarks are both empty, joined with one space when
     * both are set (note "A", remark "B" gives "A B"), and otherwise shows whichever one is set.
     */
    public void showDetails() {
        name.setText(almanac.getSessionName());
        // Normalise missing or "null" values stored on the model itself
        if (TextUtils.isEmpty(almanac.getNote()) || almanac.getNote().equalsIgnoreCase("null"))
            almanac.setNote("");
        if (TextUtils.isEmpty(almanac.getRemarks()) || almanac.getRemarks().equalsIgnoreCase("null"))
            almanac.setRemarks("");
        String note = almanac.getNote();
        String remark = almanac.getRemarks();
        // A null homework becomes "", and each newline becomes a <br> tag so line breaks survive
        // HTML parsing, e.g. "a\nb" turns into "a<br>b".
        String text = (TextUtils.isEmpty(almanac.getHomework()) ? "" : almanac.getHomework()).replaceAll("\n","<br>");

        if (TextUtils.isEmpty(note) && TextUtils.isEmpty(remark))
            subject.setVisibility(View.GONE);
        else if (!TextUtils.isEmpty(note) && !TextUtils.isEmpty(remark))
            subject.setText(note + " " + remark);
        else
            subject.setText(!TextUtils.isEmpty(note) ? note : remark);

        Spanned span;
        // The fromHtml overload that takes flags exists only from API 24, so older releases fall
        // back to the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            span = Html.fromHtml(text, 63);
        } else {
            span = Html.fromHtml(text);
        }
        description.setText(span);
    }

    @Override
    public DetailsScreen getActivity() {
        return this;
    }

    @Override
    public void openGallery(int position) {
        // Only attachments with media type 1 go to the gallery. Each map holds string values under
        // "image_name" and "media_type". The gallery opens at the tapped image, counted among the
        // images only.
        ArrayList<HashMap> images = new ArrayList<>();
        // Worked example: media types [1, 2, 1, 1] with position 3 count indexes 0 and 2, so the
        // gallery opens at image 2, which is the tapped item's place in the image list.
        int imagePosition = 0;
        for (int i = 0; i < almanac.getImages().size(); i++) {
            DiaryAttachment attachment = almanac.getImages().get(i);
            if (attachment.getMediaType() == 1) {
                if (i < position) imagePosition++;
                HashMap mapImages = new HashMap();
                mapImages.put("image_name", attachment.getFilePath());
                mapImages.put("media_type", attachment.getMediaType() + "");
                images.add(mapImages);
            }
        }
        Bundle bundle = new Bundle();
        // The image list travels as a Serializable under "gallery", next to the "position" extra.
        bundle.putSerializable("gallery", images);

        // Sharing is always allowed.
        startActivity(new Intent(mContext, ShowImages.class)
                .putExtra("position", imagePosition)
                .putExtra("allow_sharing", true)
                .putExtras(bundle));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // The cast expects a serialized Almanac, and this read sits outside the try below.
        almanac = (Almanac) getIntent().getExtras().getSerializable("almanac");
        // Any exception from setGUI, showDetails or setAdapter is only printed, so onCreate still
        // returns and the screen may stay partly filled.
        try {
            setGUI();
            showDetails();

            if (almanac.getImages().size() > 0) {
                setAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdapter() {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Two columns here, and the spacing decoration is also told 2, so the two counts must stay
        // equal.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.size_10);
        mRecyclerView.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true, 0));
        mRecyclerView.setAdapter(new GalleryAdapter2(this));
    }

    public void setGUI() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from Lollipop, hence the version check.
            mToolbar.setElevation(sizes.scalePixels(20));
        }
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView userPic = (ImageView) findViewById(R.id.userPic);
        ImageUtils.loadProfileImage(userPic, almanac.remark);

        name = (MyTextView) findViewById(R.id.name);
        subject = (MyTextView) findViewById(R.id.subject);
        description = (MyTextView) findViewById(R.id.description);
    }

    /**
     * Hands back whatever almanac.getImages() returns, the same list openGallery filters.
     */
    @Override
    public ArrayList<DiaryAttachment> getImages() {
        return almanac.getImages();
    }
}
