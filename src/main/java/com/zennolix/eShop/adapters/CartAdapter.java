/*
 * Builds a fixed product list for one category and shows each product as a row with add, subtract
 * and clear controls. The constructor chooses the products from the category id, and
 * onBindViewHolder wires each row's buttons to change that product's quantity in place. Every
 * click also adjusts the adapter-wide running total and pushes it to the caller-supplied total
 * view through updateTotal. The total view is written only from click handlers, so it keeps
 * whatever text it had until the first quantity change.
 */
package com.zennolix.eShop.adapters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Category;
import com.zennolix.models.CartItem;

import java.util.ArrayList;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    /**
     * Caches the row's subviews from the cart_items layout once per inflated row, so rebinding a
     * recycled row skips the view lookups.
     */
    static class CartViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView name;
        protected MyTextView detail;
        protected MyTextView price;
        /**
         * Clickable text that clears the product's whole quantity; its alpha is 1.0 while the
         * quantity is above zero and 0.4 otherwise.
         */
        protected MyTextView removeText;
        protected MyTextView quantity;
        protected ImageView addButton;
        protected ImageView removeButton;
        protected ImageView image;

        public CartViewHolder(View view) {
            super(view);
            name = (MyTextView) view.findViewById(R.id.tvName);
            detail = (MyTextView) view.findViewById(R.id.tvDetail);
            price = (MyTextView) view.findViewById(R.id.tvPrice);
            removeText = (MyTextView) view.findViewById(R.id.tvRemove);
            quantity = (MyTextView) view.findViewById(R.id.tvQuantity);

            addButton = (ImageView) view.findViewById(R.id.ivAdd);
            removeButton = (ImageView) view.findViewById(R.id.ivRemove);
            image = (ImageView) view.findViewById(R.id.ivImage);
        }
    }

    /**
     * Running sum shared by all rows and changed only by the click handlers: each add adds one
     * price, each subtract removes one price, and clearing removes price times quantity. It starts
     * at 0 by default.
     */
    int total;
    /**
     * Owned by the caller; the adapter only rewrites its text, inside updateTotal.
     */
    MyTextView totalView;
    ArrayList<CartItem> items;

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_items, parent, false);
        return new CartViewHolder(view);
    }

    /**
     * category must be non-null because its id is read directly. Ids 1, 2 and 4 get the same six
     * entries, and 3 and 5 get the same six. Id 6 shares the last five entries of 3 and 5 but has
     * a different first entry.
     */
    public CartAdapter(Category category, MyTextView totalView) {
        this.totalView = totalView;
        items = new ArrayList<>();
        // Unknown category ids leave the list empty
        switch (category.id) {
            case 1:
            case 2:
                items.add(new CartItem(0, 20, "Natraj Pencil Set", "12 piece", "https://5.imimg.com/data5/KX/ID/MY-2694277/nataraj-pencil-250x250.jpg"));
                items.add(new CartItem(0, 50, "Pencil Box", "1 piece", "https://images-na.ssl-images-amazon.com/images/I/81oNpUZYckL._SL1500_.jpg"));
                items.add(new CartItem(0, 100, "Twinkle-Twinkle", "12 piece", "https://images-na.ssl-images-amazon.com/images/I/515CYUgG2nL.jpg"));
                items.add(new CartItem(0, 150, "Some Dogs", "15 piece", "https://i.pinimg.com/236x/bd/c3/71/bdc371a2749e5b8b172e3cff2dd932ae--dog-books-positive-attitude.jpg"));
                items.add(new CartItem(0, 10, "Do you want to play with my ball?", "5 piece", "https://images-na.ssl-images-amazon.com/images/I/61gkfjItp7L.jpg"));
                items.add(new CartItem(0, 80, "Corduroy", "7 piece", "http://blogs.slj.com/afuse8production/files/2012/06/Corduroy1.jpg"));
                break;
            case 6:
                items.add(new CartItem(0, 220, "FootBall", "1 piece", "https://sc02.alicdn.com/kf/HTB1DQulLXXXXXbkapXXq6xXFXXXm/sports-items.jpg"));
                items.add(new CartItem(0, 50, "Colors Toy Set", "1 piece", "https://i5.walmartimages.com/asr/8b847524-a5bc-4b46-88d6-d57199e20ed7_1.2653156a0cc3ae2a7e93655f63a48759.jpeg?odnHeight=450&odnWidth=450&odnBg=FFFFFF"));
                items.add(new CartItem(0, 100, "Multi Color Shapes", "12 piece", "https://ll-us-i5.wal.co/asr/49fddfd1-d903-42a1-8ae1-895b9a0e1309_1.295f4dd7b66ef4099485b8dd35016b9b.jpeg-a428326bd72088f2e39a63852d2659fc96c87182-optim-450x450.jpg?odnBg=FFFFFF"));
                items.add(new CartItem(0, 150, "Water Colors", "15 piece", "https://sc01.alicdn.com/kf/HTB1G5aYLFXXXXb8aXXXq6xXFXXXU/Color-box-12pcs-5ml-watercolor-paint-set.jpg_350x350.jpg"));
                items.add(new CartItem(0, 10, "Painting Colors", "5 piece", "http://www.mygiftedchild.com/kz-content/images/icache/320-painting-by-numbers-10-colors-set-tropical-fish35561371.jpg"));
                items.add(new CartItem(0, 80, "Multi Color Balls", "7 piece", "https://images.schoolspecialty.com/images/1426364_A0D9A84E09D74943A62C9EA98065F0FA.jpg"));
                break;
            case 3:
                items.add(new CartItem(0, 220, "Pencil Colors", "12 piece", "https://ae01.alicdn.com/kf/HTB18a1yKkyWBuNjy0Fpq6yssXXaD/AMOS-Colorful-Silky-Crayons-12-Colors-Set-water-soluble-rotating-oil-painting-stick-child-paint-brush.jpg_640x640.jpg"));
                items.add(new CartItem(0, 50, "Colors Toy Set", "1 piece", "https://i5.walmartimages.com/asr/8b847524-a5bc-4b46-88d6-d57199e20ed7_1.2653156a0cc3ae2a7e93655f63a48759.jpeg?odnHeight=450&odnWidth=450&odnBg=FFFFFF"));
                items.add(new CartItem(0, 100, "Multi Color Shapes", "12 piece", "https://ll-us-i5.wal.co/asr/49fddfd1-d903-42a1-8ae1-895b9a0e1309_1.295f4dd7b66ef4099485b8dd35016b9b.jpeg-a428326bd72088f2e39a63852d2659fc96c87182-optim-450x450.jpg?odnBg=FFFFFF"));
                items.add(new CartItem(0, 150, "Water Colors", "15 piece", "https://sc01.alicdn.com/kf/HTB1G5aYLFXXXXb8aXXXq6xXFXXXU/Color-box-12pcs-5ml-watercolor-paint-set.jpg_350x350.jpg"));
                items.add(new CartItem(0, 10, "Painting Colors", "5 piece", "http://www.mygiftedchild.com/kz-content/images/icache/320-painting-by-numbers-10-colors-set-tropical-fish35561371.jpg"));
                items.add(new CartItem(0, 80, "Multi Color Balls", "7 piece", "https://images.schoolspecialty.com/images/1426364_A0D9A84E09D74943A62C9EA98065F0FA.jpg"));
                break;
            case 5:
                items.add(new CartItem(0, 220, "Pencil Colors", "12 piece", "https://ae01.alicdn.com/kf/HTB18a1yKkyWBuNjy0Fpq6yssXXaD/AMOS-Colorful-Silky-Crayons-12-Colors-Set-water-soluble-rotating-oil-painting-stick-child-paint-brush.jpg_640x640.jpg"));
                items.add(new CartItem(0, 50, "Colors Toy Set", "1 piece", "https://i5.walmartimages.com/asr/8b847524-a5bc-4b46-88d6-d57199e20ed7_1.2653156a0cc3ae2a7e93655f63a48759.jpeg?odnHeight=450&odnWidth=450&odnBg=FFFFFF"));
                items.add(new CartItem(0, 100, "Multi Color Shapes", "12 piece", "https://ll-us-i5.wal.co/asr/49fddfd1-d903-42a1-8ae1-895b9a0e1309_1.295f4dd7b66ef4099485b8dd35016b9b.jpeg-a428326bd72088f2e39a63852d2659fc96c87182-optim-450x450.jpg?odnBg=FFFFFF"));
                items.add(new CartItem(0, 150, "Water Colors", "15 piece", "https://sc01.alicdn.com/kf/HTB1G5aYLFXXXXb8aXXXq6xXFXXXU/Color-box-12pcs-5ml-watercolor-paint-set.jpg_350x350.jpg"));
                items.add(new CartItem(0, 10, "Painting Colors", "5 piece", "http://www.mygiftedchild.com/kz-content/images/icache/320-painting-by-numbers-10-colors-set-tropical-fish35561371.jpg"));
                items.add(new CartItem(0, 80, "Multi Color Balls", "7 piece", "https://images.schoolspecialty.com/images/1426364_A0D9A84E09D74943A62C9EA98065F0FA.jpg"));
                break;
            case 4:
                items.add(new CartItem(0, 20, "Natraj Pencil Set", "12 piece", "https://5.imimg.com/data5/KX/ID/MY-2694277/nataraj-pencil-250x250.jpg"));
                items.add(new CartItem(0, 50, "Pencil Box", "1 piece", "https://images-na.ssl-images-amazon.com/images/I/81oNpUZYckL._SL1500_.jpg"));
                items.add(new CartItem(0, 100, "Twinkle-Twinkle", "12 piece", "https://images-na.ssl-images-amazon.com/images/I/515CYUgG2nL.jpg"));
                items.add(new CartItem(0, 150, "Some Dogs", "15 piece", "https://i.pinimg.com/236x/bd/c3/71/bdc371a2749e5b8b172e3cff2dd932ae--dog-books-positive-attitude.jpg"));
                items.add(new CartItem(0, 10, "Do you want to play with my ball?", "5 piece", "https://images-na.ssl-images-amazon.com/images/I/61gkfjItp7L.jpg"));
                items.add(new CartItem(0, 80, "Corduroy", "7 piece", "http://blogs.slj.com/afuse8production/files/2012/06/Corduroy1.jpg"));
                break;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        // Captured as final so the listeners below act on this position's object. Each bind
        // replaces the listeners a recycled holder had from its previous item.
        final CartItem item = items.get(position);
        // Sizes the Glide request to the ImageView's current width and height.
        Glide.with(holder.image).load(item.imageUrl).apply(new RequestOptions().override(holder.image.getWidth(), holder.image.getHeight())).into(holder.image);
        holder.name.setText(item.name);
        holder.detail.setText(item.detail);
        // The price is shown after the R.string.rs text, for example that text followed by 50.
        holder.price.setText(holder.price.getContext().getString(R.string.rs) + item.price);
        // Concatenating with "" passes a String; TextView.setText(int) would treat a bare int as a
        // string resource id.
        holder.quantity.setText("" + item.quantity);
        // Dims the clear text when there is nothing to clear, so a rebound row shows the same
        // state the click handlers left.
        holder.removeText.setAlpha(item.quantity > 0 ? 1.0f : 0.4f);
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any add makes clearing possible again, so the clear text returns to full
                // opacity.
                holder.removeText.setAlpha(1.0f);
                total += item.price;
                item.quantity += 1;
                holder.quantity.setText("" + item.quantity);
                // Refreshes the shared total view after total has changed. Example: price 20
                // clicked twice raises total by 40.
                updateTotal();
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at zero so neither the quantity nor the total can drop below what was
                // added.
                if (item.quantity == 0)
                    return;
                item.quantity -= 1;
                total -= item.price;
                updateTotal();
                holder.quantity.setText("" + item.quantity);
                // Dims the clear text only once the last unit is gone.
                if (item.quantity == 0) {
                    holder.removeText.setAlpha(0.4f);
                }
            }
        });

        holder.removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims before the guard, so tapping with a zero quantity still leaves the text
                // dimmed.
                holder.removeText.setAlpha(0.4f);
                if (item.quantity == 0)
                    return;
                // Removes the whole line value at once. Example: price 50 and quantity 3 lower
                // total by 150 before the quantity is reset to 0.
                total -= item.price * item.quantity;
                item.quantity = 0;
                holder.quantity.setText("" + item.quantity);
                updateTotal();
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shows "Total : ", then the R.string.rs text, then the total. It takes its Context from the
     * view itself, so no other reference is held.
     */
    private void updateTotal() {
        totalView.setText("Total : " + totalView.getContext().getString(R.string.rs) + total);
    }

}
