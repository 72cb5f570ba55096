/*
 * Feeds a three-page header carousel, where each page is a card holding one bundled image. When a
 * page is created, the adapter inflates it, loads its image without animation and records its
 * CardView in a per-position slot. It clears that slot when the page is destroyed. The first card
 * created sets the base elevation, which every card's maximum elevation is scaled from.
 */
package com.zennolix.eShop.adapters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.zennolix.cmmpsDujana.R;

import java.util.ArrayList;
import java.util.List;

public class HeaderPagerAdapter extends PagerAdapter {

    /**
     * Multiplier for each card's maximum elevation. It is public and read at page creation, so
     * changing it affects only pages created afterwards.
     */
    public int elevationFactor = 8;
    private int[] pageImages = {R.drawable.img_01, R.drawable.img_02, R.drawable.img_03};
    /**
     * One slot per page position, holding the live CardView or null while that page is not
     * instantiated.
     */
    private List<CardView> cardViews = new ArrayList<>();
    private float defaultElevation;

    public HeaderPagerAdapter() {
        // Pre-filled with nulls because List.set on a missing index throws
        // IndexOutOfBoundsException; the slot count must match getCount.
        cardViews.add(null);
        cardViews.add(null);
        cardViews.add(null);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.shop_header_pager_item_row, container, false);
        container.addView(layout);
        CardView cardView = (CardView) layout.findViewById(R.id.cardView);
        ImageView image = (ImageView) layout.findViewById(R.id.ivImage);
        Glide.with(image).load(Integer.valueOf(pageImages[position])).apply(new RequestOptions().dontAnimate()).into(image);
        // Zero marks the base elevation as not yet read; it is taken from the first inflated card
        // and reused for every later page.
        if (defaultElevation == 0.0f)
            defaultElevation = cardView.getCardElevation();
        // Example: a base elevation of 4 with the factor 8 gives a maximum of 32, so a card's
        // elevation can be raised up to that value.
        cardView.setMaxCardElevation(defaultElevation * elevationFactor);
        cardViews.set(position, cardView);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Frees the slot so no reference to a removed page's card is kept.
        cardViews.set(position, null);
    }

    @Override
    public int getCount() {
        // Fixed at 3, matching the length of pageImages and the number of slots in cardViews.
        return 3;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works because instantiateItem returns the page's root view itself as the key object.
        return view == object;
    }

}
