/*
 * Counts pages and asks the subclass for the next one when the last visible row comes within
 * visibleThreshold rows of the end. A loading flag blocks further calls until the item count
 * grows. A drop in the count resets the page counter. Because loading starts true, the first
 * scroll that sees rows only records their count and ends that wait.
 */
package com.pelvaren.app.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled near its end, once each time the list has grown.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // How many rows may still lie below the last visible one before more are asked for
    private int visibleThreshold = 5;
    private int currentPage = 0;
    /**
     * The item count at which the last load ended; growth past it means a load has finished.
     */
    private int previousTotalItemCount = 0;
    // True while waiting for the list to grow after a load
    private boolean loading = true;

    private LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        // The list was cleared or shrank: start over
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for its first rows as if loading; a list that merely shrank
            // may ask for more straight away.
            loading = totalItemCount == 0;
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: with 10 rows and last visible position 6, 6 + 5 > 10, so page 1 is asked for.
        // If that load adds no rows, loading stays true and onLoadMore is not called again.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
