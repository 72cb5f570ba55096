/*
 * Supplies a fixed list of six shop categories, each with an icon, name and id, and shows them as
 * clickable rows. A click hands the chosen Category to the hosting activity, and the cart adapter
 * builds its product list from that Category's id.
 */
package com.zennolix.eShop.adapters;

import com.bumptech.glide.Glide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.eShop.UDTeShopActivity;
import com.zennolix.models.Category;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        MyTextView name;

        public CategoryViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.ivImage);
            name = (MyTextView) view.findViewById(R.id.tvName);
        }
    }

    /**
     * Filled once in the constructor and never changed, so getItemCount is always six.
     */
    ArrayList<Category> categories;

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_row, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Ids 1 to 6 are the same ids CartAdapter's constructor switches on, so each category here
     * maps to a product list there.
     */
    public CategoryAdapter() {
        categories = new ArrayList<>();
        categories.add(new Category(1, R.drawable.books_and_notes_icon, "Books and Notes"));
        categories.add(new Category(2, R.drawable.pens_and_pencils_icon, "Pens and Pencils"));
        categories.add(new Category(3, R.drawable.colors_and_brushes_icon, "Colors and Brushes"));
        categories.add(new Category(4, R.drawable.dress_and_bags_icon, "Dress and Bags"));
        categories.add(new Category(5, R.drawable.music_instruments_icon, "Music Intruments"));
        categories.add(new Category(6, R.drawable.sport_itoms_icon, "Sport Items"));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        final Category category = categories.get(position);
        holder.name.setText(category.getName());
        // Integer.valueOf makes Glide load the value as a drawable resource id rather than as a
        // string path.
        Glide.with(holder.image).load(Integer.valueOf(category.getIcon())).into(holder.image);
        // The row's Context must be a UDTeShopActivity, or the cast in the click handler throws
        // ClassCastException.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UDTeShopActivity) v.getContext()).onCategorySelected(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

}
