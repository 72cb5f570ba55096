/*
 * Pages through a list of DiaryAttachment objects in a ViewPager under an "n of total" title, with
 * download and share in the menu. The list comes from "images" in the saved state when the screen
 * is recreated, else from the intent, and is saved back in onSaveInstanceState; it must be set
 * before setupToolbar and setAdapter, which read it. Each page shows either the attachment's image
 * or a placeholder icon chosen by media type, and a tap opens or downloads it. Download and share
 * both go through downloadOrShare, which runs the storage permission check first.
 */
package com.zennolix.activities.show_images;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.FileUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.DiaryAttachment;

import java.util.ArrayList;

public class ShowAttachments extends BaseActivity {
    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * Set in onCreate before setupToolbar and setAdapter, which read its size and items.
     */
    private ArrayList<DiaryAttachment> attachments;
    /**
     * Time of the last menu tap in ms; starting at 0 lets the first tap pass the 2000 ms check.
     */
    private long lastClickTime = 0L;

    /**
     * If checkReadWritePermissions returns true the download runs at once; otherwise it runs from
     * the listener, and only when isGranted is true. isShare goes to FileUtils.downloadFile
     * unchanged.
     */
    private void downloadOrShare(final DiaryAttachment attachment, final boolean isShare) {
        if (checkReadWritePermissions(new PermissionListener() {
            @Override
            public void onPermissionResult(boolean isGranted) {
                if (isGranted)
                    FileUtils.downloadFile(mContext, attachment.filePath, attachment.getRemoteKey(), attachment.mediaType, isShare);
            }
        }))
            FileUtils.downloadFile(this, attachment.filePath, attachment.getRemoteKey(), attachment.mediaType, isShare);
    }

    /**
     * Page changes update the title, so the toolbar follows the page the user swipes to.
     */
    private void setAdapter() {
        AttachmentPagerAdapter adapter = new AttachmentPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
    }

    private void setGUI() {
        toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(sizes.scalePixels(20));
        }
        viewPager = findViewById(R.id.viewpager);
        // The llAttachment area of the shared layout is not used on this screen.
        findViewById(R.id.llAttachment).setVisibility(View.GONE);
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // The pager opens on page 0, so the title starts at 1; updateTitle takes over after a
        // swipe.
        toolbar.setTitle("1 of " + attachments.size());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_more_page);
        setGUI();
        // Saved state wins over the intent, so a recreated screen keeps the list stored by
        // onSaveInstanceState.
        attachments = (ArrayList<DiaryAttachment>) (savedInstanceState != null ? savedInstanceState.getSerializable("images") : getIntent().getSerializableExtra("images"));
        setupToolbar();
        setAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_menu, menu);
        // Items 0 and 1 of image_menu are tinted white as download and share, which relies on the
        // item order in that menu resource.
        menu.getItem(0).setIcon(UiUtils.getTintedDrawableFromColorRes(this, R.drawable.download_icon, android.R.color.white));
        menu.getItem(1).setIcon(UiUtils.getTintedDrawableFromColorRes(this, android.R.drawable.ic_menu_share, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tap within 2000 ms of the last tap goes to default handling. lastClickTime is updated
        // on every tap.
        if (System.currentTimeMillis() - lastClickTime > 2000) {
            lastClickTime = System.currentTimeMillis();
            try {
                // The current pager index picks the attachment; any exception here is swallowed
                // and the tap falls through to default handling.
                final DiaryAttachment attachment = attachments.get(viewPager.getCurrentItem());
                if (item.getItemId() == R.id.download) {
                    downloadOrShare(attachment, false);
                    return true;
                } else if (item.getItemId() == R.id.share) {
                    downloadOrShare(attachment, true);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        // This also runs for ignored taps, so with taps at 0, 1500 and 3000 ms only the first
        // acts: 3000 - 1500 = 1500 is not over 2000.
        lastClickTime = System.currentTimeMillis();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("images", attachments);
    }

    /**
     * Builds one view per attachment, and each page view is its own key object.
     */
    private class AttachmentPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.mdisplay_image_pager_row, container, false);
            ImageView preview = rootView.findViewById(R.id.preview);
            ImageView playIcon = rootView.findViewById(R.id.ivPlay);
            final DiaryAttachment attachment = attachments.get(position);
            // Types 2 and 4 get a placeholder icon (4: file, otherwise audio) instead of a preview
            if (attachment.getMediaType() == 2 || attachment.getMediaType() == 4) {
                // Icon pages get size_50 margins on every side so the icon sits smaller inside the
                // page.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) preview.getLayoutParams();
                int px = getResources().getDimensionPixelSize(R.dimen.size_50);
                layoutParams.setMargins(px, px, px, px);
                Glide.with(mContext.getApplicationContext()).load(attachment.getMediaType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio).apply(new RequestOptions().fitCenter().dontAnimate()).into(preview);
            } else {
                // Other types load filePath, sized to 768 by 1024 and fitted centered, with a
                // placeholder while loading; type 3 also shows the play icon.
                Glide.with(mContext.getApplicationContext()).load(attachment.getFilePath()).apply(new RequestOptions().fitCenter().dontAnimate().override(768, 1024).placeholder(R.drawable.image_placeholder)).into(preview);
                if (attachment.mediaType == 3) {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tap action by type: 4 downloads and opens after the permission check, 1 does
                    // nothing, and every other type opens filePath with remoteKey through
                    // FileUtils.openUrl.
                    int mediaType = attachment.mediaType;
                    if (mediaType == 4) {
                        if (checkReadWritePermissions(new PermissionListener() {
                            @Override
                            public void onPermissionResult(boolean isGranted) {
                                if (isGranted)
                                    FileUtils.downloadAndOpen(v.getContext(), v, attachment.filePath, attachment.remoteKey, attachment.mediaType);
                            }
                        })) {
                            FileUtils.downloadAndOpen(v.getContext(), v, attachment.filePath, attachment.remoteKey, attachment.mediaType);
                        }
                    } else if (mediaType != 1) {
                        FileUtils.openUrl(mContext, attachment.filePath, attachment.remoteKey);
                    }
                }
            });
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager treat every page as gone on a data change, so it
            // rebuilds all of them.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Turns the zero-based position into the title, e.g. position 2 of 5 attachments gives "3 of
     * 5".
     */
    void updateTitle(int position) {
        toolbar.setTitle((position + 1) + " of " + attachments.size());
    }
}
