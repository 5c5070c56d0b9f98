package ru.galbeto.messages.app;

import android.widget.AbsListView;

/**
 * Scroll listener that requests pages near one end of the list, depending on direction, and
 * toggles a button by distance from the end.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    private String direction = "top";

    public EndlessScrollListener(String direction) {
        this.direction = direction;
    }

    /**
     * These two constructors keep direction as "top".
     */
    public EndlessScrollListener(int visibleThreshold, int startingPageIndex) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startingPageIndex;
        this.currentPage = startingPageIndex;
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

        // Считаем, сколько элементов списка осталось ниже видимой области
        Integer itemsBelowVisible = totalItemCount - firstVisibleItem - visibleItemCount;
        // The button is shown while more than five items remain below the visible area; at five or
        // fewer it is hidden.
        if (itemsBelowVisible > 5) {
            showButton();
        } else if (itemsBelowVisible <= 5) {
            hideButton();
        }


        // If the total item count has shrunk, assume the
        // list is invalidated and should be reset back to initial state
        if (!loading && (totalItemCount < previousTotalItemCount)) {
            // A shrunken count means the data was replaced, so paging restarts from
            // startingPageIndex and waits for the first load again.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            this.loading = true;
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // In "top" mode a load fires whenever fewer than 10 items sit above the first visible one,
        // and visibleThreshold is ignored.
        if (direction.equals("top")) {
            // With loading starting as true, no load fires until the list has grown at least once
            // after creation or reset.
            if (!loading && firstVisibleItem < 10) {
                loadMore(currentPage + 1, totalItemCount);
                loading = true;
            }
        } else if (direction.equals("bottom")) {
            // If it isn’t currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we execute loadMore to fetch the data.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                loadMore(currentPage + 1, totalItemCount);
                loading = true;
            }
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void loadMore(int page, int totalItemsCount);

    public abstract void showButton();

    public abstract void hideButton();

    // Start loading from first page after reset of data set
    public void reset() {
        this.loading = true;
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.visibleThreshold = 5;
        this.startingPageIndex = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
