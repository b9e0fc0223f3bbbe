package com.ixvoza.locate.view.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore whenever the list is scrolled down to within VISIBLE_THRESHOLD rows of its end.
 * It keeps no loading state of its own, so it goes on firing after the list is rebuilt; callers
 * guard against overlapping loads themselves.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager linearLayoutManager;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.getItemCount() - VISIBLE_THRESHOLD) {
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    /**
     * Starts counting pages from one again, for a list that is loaded afresh.
     */
    public void clear() {
        currentPage = 1;
    }

    public abstract void onLoadMore(int currentPage);
}
