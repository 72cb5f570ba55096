package com.zennolix.customViews;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The school-information slideshow's page change: the page coming in fades in and grows from 85 %
 * while the page going out fades out; pages off screen are hidden.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            float scale = 0.85f + 0.15f * (1f - Math.abs(position));
            page.setAlpha(1f - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
