/*
 * Asks a subclass for the next page once the last visible item of a RecyclerView comes within a
 * threshold of the end of its list. Each onScrolled call reads the item count and the last visible
 * position, then updates currentPage, previousTotal and loading, which together decide when
 * onLoadMore fires.
 */
package app.util;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Number of items from the end at which the next page is requested; the grid constructor
     * scales it by span count, so 5 becomes 15 with three columns.
     */
    private int threshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * While true, the next rise in item count is taken as the result of the last request and
     * clears the flag.
     */
    private boolean loading = true;
    private int startingPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        threshold = threshold * layoutManager.getSpanCount();
    }

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * A staggered grid reports one last position per span, and the largest is used; an empty array
     * gives 0.
     */
    public int findMax(int[] lastPositions) {
        int max = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                max = lastPositions[i];
            } else if (lastPositions[i] > max) {
                max = lastPositions[i];
            }
        }
        return max;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMax(lastVisibleItemPositions);
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // A count at or below the recorded total sends paging back to startingPage; an empty list
        // stays in the loading state until items arrive.
        if (totalItemCount <= previousTotal) {
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            } else {
                this.loading = false;
            }
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With threshold 5 and 20 items, last position 15 gives 15 + 5 > 20, so page currentPage +
        // 1 is requested and loading blocks another request until the count grows.
        if (!loading && (lastVisibleItemPosition + threshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

}
