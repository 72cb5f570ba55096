/*
 * Supplies full-size ViewPager pages, one ImageView per image string from a SchoolInfoView. Each
 * page is created in instantiateItem, added to the pager, and returned as its own key;
 * isViewFromObject compares by identity and destroyItem removes that same view. Images load
 * through Glide with center cropping.
 */
package com.zennolix.adapters;

import com.bumptech.glide.request.RequestOptions;
import app.schoolinfo.mvp.SchoolInfoView;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class ImagePagerAdapter extends PagerAdapter {

    SchoolInfoView source;

    public ImagePagerAdapter(SchoolInfoView view) {
        source = view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object holder) {
        collection.removeView((ImageView) holder);
    }

    @Override
    public int getCount() {
        // A missing source gives zero pages, so instantiateItem, which uses the source without a
        // null check, is never called.
        return source == null ? 0 : source.getImages().size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ImageView imageSlide = new ImageView(source.getHomeScreen());
        imageSlide.setImageURI(Uri.parse(source.getImages().get(position)));
        // An empty image string clears the view and skips the Glide load.
        if (!TextUtils.isEmpty(source.getImages().get(position))) {
            com.bumptech
                    .glide.Glide
                    .with(imageSlide.getContext().getApplicationContext())
                    .load(source.getImages().get(position))
                    .apply(new RequestOptions().centerCrop())
                    .into(imageSlide);
        } else imageSlide.setImageDrawable(null);
        // Each page fills the pager in both directions.
        collection.addView(imageSlide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageSlide;
    }

    @Override
    public boolean isViewFromObject(View view, Object holder) {
        return view == holder;
    }
}
