/*
 * Handles a pick from the popup filter menu: shows the chosen title in the host's filter text and
 * turns it into a numeric update type. Only a changed type is stored on the presenter, and then
 * the host's list is emptied, its adapter redrawn and a swipe refresh started, so the list reloads
 * under the new filter.
 */
package almanac.menu;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class FilterMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final AlmanacUpdatesFragment host;

    FilterMenuItemListener(AlmanacUpdatesFragment host) {
        this.host = host;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        host.filterText.setText(item.getTitle());
        // maps the chosen title to its update type; any other title falls back to 1
        int type = 1;
        if (item.getTitle().equals("All")) {
            type = 0;
        } else if (item.getTitle().equals("Event")) {
            type = 6;
        } else if (item.getTitle().equals("Homework")) {
            type = 3;
        } else if (item.getTitle().equals("News Letter")) {
            type = 23;
        } else if (item.getTitle().equals("Message")) {
            type = 4;
        }
        // Picking the current filter again, e.g. Homework twice (type 3), keeps the shown list and
        // sends no reload.
        if (host.presenter.getActivityType() != type) {
            host.presenter.setActivityType(type);
            host.almanacList.clear();
            host.adapter.notifyDataSetChanged();
            host.onSwipeRefresh();
        }
        return true;
    }
}
