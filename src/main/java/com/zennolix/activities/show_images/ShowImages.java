/*
 * Pages through gallery items, given as string maps, in a ViewPager that opens at the "position"
 * extra under an "n of total" title. Each map is read by key: "media_type" parsed as an int,
 * "image_name", "thumb_name", "mime_type" and an optional "source_type". An item with
 * "source_type" treats image_name as a local file path; without it image_name is loaded and opened
 * as a URL. Download and share appear only when the intent carries "allow_sharing", and they pass
 * through downloadOrShare and its storage permission check. The list is read from saved state or
 * the intent in onCreate and stored again in onSaveInstanceState.
 */
package com.zennolix.activities.show_images;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import app.util.FileUtils;
import app.util.MessageUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowImages extends BaseActivity {

    /**
     * One map per item; media_type must parse as an int wherever a page is built or a menu action
     * runs.
     */
    ArrayList<HashMap<String, String>> galleryItems;
    long lastClickTime = 0L;
    private ViewPager viewPager;

    /**
     * If checkReadWritePermissions returns true the download of image_name with mime_type runs at
     * once; otherwise it runs from the listener, and only when isGranted is true.
     */
    private void downloadOrShare(final HashMap<String, String> map, final int mediaType, final boolean isShare) {
        if (checkReadWritePermissions(new PermissionListener() {
            @Override
            public void onPermissionResult(boolean isGranted) {
                if (isGranted)
                    FileUtils.downloadFile(mContext, map.get("image_name"), map.get("mime_type"), mediaType, isShare);
            }
        }))
            FileUtils.downloadFile(this, map.get("image_name"), map.get("mime_type"), mediaType, isShare);
    }

    /**
     * Reads galleryItems.size(), so it must run after onCreate has set the list.
     */
    private void setGUI() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Index to open first; without the extra the pager starts at item 0.
        int currentPosition = getIntent().getIntExtra("position", 0);
        toolbar.setTitle((currentPosition + 1) + " of " + galleryItems.size());
        toolbar.setBackgroundColor(Color.parseColor("#39000000"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewPager = findViewById(R.id.viewpager);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // The jump happens before the page listener is added, so it triggers no title update; the
        // title was already set from currentPosition above.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle((position + 1) + " of " + galleryItems.size());
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is swallowed, and setup stops at the step that threw.
        try {
            setContentView(R.layout.activity_show_images);
            galleryItems = (ArrayList<HashMap<String, String>>) (savedInstanceState != null ? savedInstanceState.getSerializable("gallery") : getIntent().getExtras().getSerializable("gallery"));
            // A null list shows a message, but setup still goes on into setGUI.
            if (galleryItems == null) {
                MessageUtils.showMessage(mContext, "Attachment is invalid");
            }
            setGUI();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the screen is recreated, for example after a rotation.
        outState.putSerializable("gallery", galleryItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the presence of allow_sharing is checked, not its value; without it no download or
        // share item is added.
        if (getIntent().hasExtra("allow_sharing")) {
            getMenuInflater().inflate(R.menu.image_menu, menu);
            menu.getItem(0).setIcon(UiUtils.getTintedDrawableFromColorRes(this, R.drawable.download_icon, android.R.color.white));
            menu.getItem(1).setIcon(UiUtils.getTintedDrawableFromColorRes(this, android.R.drawable.ic_menu_share, android.R.color.white));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps within 2000 ms of the last tap fall through to default handling. A non-numeric
        // media_type also falls through, through the catch.
        if (System.currentTimeMillis() - lastClickTime > 2000) {
            lastClickTime = System.currentTimeMillis();
            try {
                // The item on the current page drives the action, and its media_type is passed on
                // as an int.
                final HashMap<String, String> map = galleryItems.get(viewPager.getCurrentItem());
                int mediaType = Integer.parseInt(map.get("media_type"));
                if (item.getItemId() == R.id.download) {
                    downloadOrShare(map, mediaType, false);
                    return true;
                } else if (item.getItemId() == R.id.share) {
                    downloadOrShare(map, mediaType, true);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        // Also updated for ignored taps, so in a run of taps each under 2000 ms apart, every tap
        // after the first is ignored.
        lastClickTime = System.currentTimeMillis();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a page for each position and removes it on destroy; each page view is its own key
     * object.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return galleryItems.size();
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
            final ProgressBar progressBar = rootView.findViewById(R.id.progressBar1);
            MyTextView notFound = rootView.findViewById(R.id.tvNotFound);
            ImageView playIcon = rootView.findViewById(R.id.ivPlay);
            final HashMap<String, String> item = galleryItems.get(position);
            // Parsed for every page, so each item needs a numeric media_type string.
            final int mediaType = Integer.parseInt(item.get("media_type"));
            // With image_name empty or absent the page shows nothing and gets no tap listener, but
            // it is still added to the pager.
            if (!TextUtils.isEmpty(item.get("image_name"))) {
                View.OnClickListener listener;
                // Items with a "source_type" point to a local file
                if (item.containsKey("source_type")) {
                    final File file = new File(item.get("image_name"));
                    // A missing local file shows the not-found text and loads nothing; the tap
                    // listener checks the file again when tapped.
                    if (!file.exists()) {
                        notFound.setVisibility(View.VISIBLE);
                    } else if (mediaType == 2 || mediaType == 4) {
                        int px = getResources().getDimensionPixelSize(R.dimen.size_50);
                        preview.setPadding(px, px, px, px);
                        Glide.with(mContext.getApplicationContext()).load(mediaType == 4 ? R.drawable.ic_file : R.drawable.ic_audio).apply(new RequestOptions().fitCenter().dontAnimate()).into(preview);
                    } else {
                        // Other local types decode the file itself at 768 by 1024;
                        // DiskCacheStrategy.ALL keeps both the source and the resized result in
                        // Glide's disk cache. Type 3 also shows the play overlay.
                        Glide.with(mContext.getApplicationContext()).load(file).apply(new RequestOptions().fitCenter().dontAnimate().override(768, 1024).placeholder(R.drawable.image_placeholder).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(preview);
                        if (mediaType == 3) {
                            playIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file is checked again because it may have been removed since the
                            // page was built; type 1 is never opened.
                            if (file.exists() && mediaType != 1)
                                FileUtils.openFile(mContext, file, item.get("mime_type"));
                        }
                    };
                } else {
                    // Remote items other than types 1 and 3 get an icon, the file icon for 4 and
                    // the audio icon for any other type, and type 2 also gets the play overlay.
                    if (mediaType != 1 && mediaType != 3) {
                        int px = getResources().getDimensionPixelSize(R.dimen.size_50);
                        preview.setPadding(px, px, px, px);
                        Glide.with(mContext.getApplicationContext()).load(mediaType == 4 ? R.drawable.ic_file : R.drawable.ic_audio).apply(new RequestOptions().fitCenter().dontAnimate()).into(preview);
                        if (mediaType == 2) {
                            playIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Types 1 and 3 load an image, and the progress bar shows until Glide
                        // reports success or failure.
                        progressBar.setVisibility(View.VISIBLE);
                        String url;
                        // Type 3 prefers thumb_name and falls back to image_name; for example an
                        // empty thumb_name loads image_name itself.
                        if (mediaType == 3) {
                            playIcon.setVisibility(View.VISIBLE);
                            url = item.get("thumb_name");
                            if (TextUtils.isEmpty(url))
                                url = item.get("image_name");
                        } else {
                            url = item.get("image_name");
                        }
                        com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = Glide.with(mContext.getApplicationContext()).load(url).apply(new RequestOptions().fitCenter().dontAnimate().override(768, 1024).placeholder(R.drawable.image_placeholder));
                        // Both callbacks return false, so Glide carries on with its normal
                        // handling of the target; the listener only hides the progress bar.
                        requestBuilder.listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        });

                        requestBuilder.into(preview);
                    }
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Remote tap action: type 4 downloads and opens after the permission
                            // check, type 1 does nothing, and other types open image_name with
                            // mime_type through FileUtils.openUrl.
                            if (mediaType == 4) {
                                if (checkReadWritePermissions(new PermissionListener() {
                                    @Override
                                    public void onPermissionResult(boolean isGranted) {
                                        if (isGranted)
                                            FileUtils.downloadAndOpen(view.getContext(), view, item.get("image_name"), item.get("mime_type"), mediaType);
                                    }
                                })) {
                                    FileUtils.downloadAndOpen(view.getContext(), view, item.get("image_name"), item.get("mime_type"), mediaType);
                                }
                            } else if (mediaType != 1) {
                                FileUtils.openUrl(mContext, item.get("image_name"), item.get("mime_type"));
                            }
                        }
                    };
                }
                rootView.setOnClickListener(listener);
            }
            rootView.setTag(position);
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
