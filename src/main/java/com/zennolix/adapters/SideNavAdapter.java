/*
 * Shows the side-menu rows, setting each row's name and icon from a Category. A click on a row
 * acts on that category's id. Ids 1000 and 1001 and 30 to 32 each have their own action: a logout
 * or an activity to start. Any other id selects a page on the host. The drawer is closed after
 * every action, as long as the host is still set.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.CEOLogin.create_notification.CreateNotification;
import com.zennolix.activities.homescreen.menu.HomeScreenCallbacks;
import com.zennolix.activities.password.ChangePassword;
import com.zennolix.activities.taking_attendace.MyAttendance;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.eShop.UDTeShopActivity;
import com.zennolix.models.Category;

/**
 * Menu rows come from homeScreen.getNavCategories(). Without a host the list reports zero items
 * and binds nothing.
 */
public class SideNavAdapter extends RecyclerView.Adapter<SideNavAdapter.SideNavViewHolder> {

    /**
     * The host owns both category lists and the drawer. It is checked for null when counting rows,
     * when binding a row and again inside the click handler.
     */
    private HomeScreenCallbacks homeScreen;

    public SideNavAdapter(HomeScreenCallbacks homeScreen) {
        this.homeScreen = homeScreen;
    }

    @NonNull
    @Override
    public SideNavViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View view = from.inflate(R.layout.side_nav_row, viewGroup, false);
        return new SideNavViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SideNavViewHolder viewHolder, final int position) {
        if (homeScreen == null) {
            return;
        }

        // Position indexes the same list whose size getItemCount reports, so the host must not
        // change that list without notifying the adapter.
        final Category category = homeScreen.getNavCategories().get(position);

        viewHolder.nameView.setText(category.getName());
        viewHolder.iconView.setImageResource(category.getIcon());
        // A new listener is set on every bind, so a recycled row never keeps the category of the
        // row it showed before.
        viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SideNavAdapter.this.homeScreen != null) {
                    // 1000 logs out, 1001 opens the password screen, 30 to 32 open the CEO's
                    // notifications, the staff location check and the shop
                    if (category.id == 1000) {
                        SideNavAdapter.this.homeScreen.logout(view);
                    } else if (category.id == 1001) {
                        view.getContext().startActivity(new Intent(view.getContext(), ChangePassword.class));
                    } else if (category.id == 30) {
                        view.getContext().startActivity(new Intent(view.getContext(), CreateNotification.class));
                    } else if (category.id == 31) {
                        view.getContext().startActivity(new Intent(view.getContext(), MyAttendance.class));
                    } else if (category.id == 32) {
                        view.getContext().startActivity(new Intent(view.getContext(), UDTeShopActivity.class));
                    } else {
                        // The row's tab: rows from 30 on have none, so side-menu and tab
                        // positions may differ.
                        homeScreen.setCurrentPage(homeScreen.getCategories().indexOf(category));
                    }

                    // This runs after every branch, logout included, so the drawer is closed
                    // whichever action was taken.
                    SideNavAdapter.this.homeScreen.closeDrawer();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (homeScreen == null) {
            return 0;
        }
        return homeScreen.getNavCategories().size();
    }

    /**
     * Caches the row's views, so binding does not look them up again on each scroll.
     */
    protected static class SideNavViewHolder extends RecyclerView.ViewHolder {

        protected View rowView;
        protected TextView nameView;
        protected ImageView iconView;

        public SideNavViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            this.nameView = itemView.findViewById(R.id.name);
            // The icon id comes from androidx.media's R class, not the app's own R, so the row
            // layout must use that id for its image.
            this.iconView = itemView.findViewById(androidx.media.R.id.icon);
        }
    }
}
