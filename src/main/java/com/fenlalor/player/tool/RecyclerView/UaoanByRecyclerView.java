package com.fenlalor.player.tool.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;
import me.jingbin.library.adapter.BaseRecyclerAdapter;

/**
 * Helper for every list of the app over ByRecyclerView: binds a row layout to a list of maps,
 * sets the layout manager, and drives the top refresh, the header view and the load-more footer.
 * One helper may serve several lists; the state of each list lives in its ByRecyclerView.
 */
public class UaoanByRecyclerView {

    public interface OnByRecyclerViewAdapter {
        void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> data, HashMap<String, Object> item, int position);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** The view added by the last setTopView. */
    private View topView;

    /** Rows of layout over data itself: callers change data and then call notifyDataSetChanged. */
    public UaoanByRecyclerView setAdapter(ByRecyclerView rv, int layout, final ArrayList<HashMap<String, Object>> data, final OnByRecyclerViewAdapter adapter) {
        rv.setAdapter(new BaseRecyclerAdapter<HashMap<String, Object>>(layout, data) {
            @Override
            protected void bindView(BaseByViewHolder<HashMap<String, Object>> holder, HashMap<String, Object> item, int position) {
                adapter.bindView(holder, data, item, position);
            }
        });
        return this;
    }

    public UaoanByRecyclerView setLinearLayoutManager(ByRecyclerView rv, Context context) {
        rv.setLayoutManager(new LinearLayoutManager(context));
        return this;
    }

    public UaoanByRecyclerView setHorizontalLinearLayoutManager(ByRecyclerView rv, Context context) {
        rv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        return this;
    }

    public UaoanByRecyclerView setGridLayoutManager(ByRecyclerView rv, int columns, Context context) {
        rv.setLayoutManager(new GridLayoutManager(context, columns));
        return this;
    }

    public UaoanByRecyclerView notifyDataSetChanged(ByRecyclerView rv) {
        if (rv.getAdapter() != null) rv.getAdapter().notifyDataSetChanged();
        return this;
    }

    public UaoanByRecyclerView setScrollToPosition(ByRecyclerView rv, int position) {
        rv.scrollToPosition(position);
        return this;
    }

    public UaoanByRecyclerView setOnTopRefreshListener(ByRecyclerView rv, final OnRefreshListener listener) {
        rv.setOnRefreshListener(new ByRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
        return this;
    }

    /** Load-more runs when the end of the list comes into view. */
    public UaoanByRecyclerView setOnBottomLoadMoreListener(ByRecyclerView rv, OnLoadMoreListener listener) {
        return setOnBottomLoadMoreListener(rv, listener, true);
    }

    /** hasMore false starts in the no-more state, which lasts until the next top refresh. */
    public UaoanByRecyclerView setOnBottomLoadMoreListener(ByRecyclerView rv, final OnLoadMoreListener listener, boolean hasMore) {
        rv.setOnLoadMoreListener(new ByRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                listener.onLoadMore();
            }
        });
        if (!hasMore) rv.loadMoreEnd();
        return this;
    }

    /** true shows the refreshing state and calls the refresh listener; false ends it. */
    public UaoanByRecyclerView setTopRefreshing(ByRecyclerView rv, boolean refreshing) {
        rv.setRefreshing(refreshing);
        return this;
    }

    /** Adds layout as a header above the rows (kept when the adapter is set again). */
    public UaoanByRecyclerView setTopView(ByRecyclerView rv, int layout, Context context) {
        topView = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
        rv.addHeaderView(topView);
        return this;
    }

    public View getTopView() {
        return topView;
    }

    /** Ends the current load-more; the next one starts when the end is reached again. */
    public UaoanByRecyclerView setBottomMoreComplete(ByRecyclerView rv) {
        rv.loadMoreComplete();
        return this;
    }

    /** No-more footer: load-more stops. */
    public UaoanByRecyclerView setNoVoidBottomLayout(ByRecyclerView rv) {
        rv.loadMoreEnd();
        return this;
    }

    /** Error footer: a tap on it tries again. */
    public UaoanByRecyclerView setErrorBottomLayout(ByRecyclerView rv) {
        rv.loadMoreFail();
        return this;
    }
}
