/*
 * Builds the shop screen in onCreate: a header pager, a three-column grid of categories, and an
 * item list that gets no adapter until onCategorySelected is called with a category. Each
 * selection gives the list a new CartAdapter for that category and hands it the same total view,
 * then shows the list and the total.
 */
package com.zennolix.eShop;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.eShop.adapters.CartAdapter;
import com.zennolix.eShop.adapters.CategoryAdapter;
import com.zennolix.eShop.adapters.HeaderPagerAdapter;
import com.zennolix.models.Category;

/**
 * The school shop: header pictures, the six categories, and the chosen category's items with
 * their running total.
 */
public class UDTeShopActivity extends BaseActivity {
    /**
     * Both are looked up in onCreate, so onCategorySelected may only run after it.
     */
    private RecyclerView itemList;
    private MyTextView totalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop);
        setSupportActionBar(findViewById(R.id.toolbar));
        ((ViewPager) findViewById(R.id.vpHeader)).setAdapter(new HeaderPagerAdapter());
        RecyclerView categoryList = findViewById(R.id.rvCategories);
        categoryList.setLayoutManager(new GridLayoutManager(this, 3));
        categoryList.setAdapter(new CategoryAdapter());
        itemList = findViewById(R.id.rvItems);
        itemList.setLayoutManager(new LinearLayoutManager(this));
        totalView = findViewById(R.id.tvTotal);
    }

    /** Lists the category's items under the categories. */
    public void onCategorySelected(Category category) {
        setTitle(category.getName());
        // A new adapter on each call drops the previous category's rows from the list.
        itemList.setAdapter(new CartAdapter(category, totalView));
        itemList.setVisibility(View.VISIBLE);
        totalView.setVisibility(View.VISIBLE);
    }
}
