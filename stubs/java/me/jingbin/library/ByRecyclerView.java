// Replaces ByRecyclerView (me.jingbin.library), which is not served here. Only what
// UaoanByRecyclerView uses: header views, a top refreshing state (pulled down at the top or set
// in code, which calls the refresh listener) and a load-more footer after the items of a
// BaseRecyclerAdapter, with the states loading / complete / no more / error (tap retries).
package me.jingbin.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ByRecyclerView extends RecyclerView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** View types of the rows that are not items (items are type 0). */
    public static final int TYPE_REFRESH = 100000, TYPE_FOOTER = 100001, TYPE_HEADER = 100100;
    private static final int IDLE = 0, LOADING = 1, END = 2, FAIL = 3;
    private static final String[] FOOTER_TEXT = {"上拉加载更多", "正在加载...", "没有更多数据了", "加载失败，点击重试"};

    private final List<View> headers = new ArrayList<>();
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private int loadState = IDLE;
    private float downY = -1;
    private TextView refreshView, footerView;

    public ByRecyclerView(Context context) {
        super(context);
    }

    public ByRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ByRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyAdapter();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** true shows the refreshing row, lets paging start again and calls the refresh listener. */
    public void setRefreshing(boolean refresh) {
        boolean changed = refreshing != refresh;
        refreshing = refresh;
        if (refresh) setLoadState(IDLE);
        if (changed) notifyAdapter();
        if (refresh) {
            if (getLayoutManager() != null) scrollToPosition(0);
            if (refreshListener != null) refreshListener.onRefresh();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        notifyAdapter();
    }

    public void loadMoreComplete() {
        setLoadState(IDLE);
    }

    /** No more data: the footer says so and load-more stops until the next refresh. */
    public void loadMoreEnd() {
        setLoadState(END);
    }

    public void loadMoreFail() {
        setLoadState(FAIL);
    }

    // ---- used by BaseRecyclerAdapter ----

    public int topCount() {
        return (refreshing ? 1 : 0) + headers.size();
    }

    public int topType(int position) {
        return refreshing && position == 0 ? TYPE_REFRESH : TYPE_HEADER + position - (refreshing ? 1 : 0);
    }

    public boolean hasLoadMore() {
        return loadMoreListener != null;
    }

    public View viewForType(int type) {
        if (type == TYPE_REFRESH) {
            if (refreshView == null) refreshView = label("正在刷新...");
            return refreshView;
        }
        if (type == TYPE_FOOTER) {
            if (footerView == null) {
                footerView = label(FOOTER_TEXT[loadState]);
                footerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadState == FAIL) {
                            loadState = IDLE;
                            checkLoadMore();
                        }
                    }
                });
            }
            return footerView;
        }
        return headers.get(type - TYPE_HEADER);
    }

    // ---- internals ----

    private TextView label(String text) {
        TextView t = new TextView(getContext());
        int p = (int) (12 * getResources().getDisplayMetrics().density);
        t.setPadding(p, p, p, p);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(Color.GRAY);
        t.setText(text);
        t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    private void setLoadState(int state) {
        loadState = state;
        if (footerView != null) footerView.setText(FOOTER_TEXT[state]);
        // a new layout checks again whether the footer is in view
        requestLayout();
    }

    private void notifyAdapter() {
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    /** Starts loading when the footer row is laid out (the end is in view). */
    private void checkLoadMore() {
        if (loadMoreListener == null || loadState != IDLE || refreshing
                || footerView == null || footerView.getParent() != this) return;
        loadState = LOADING;
        post(new Runnable() {
            @Override
            public void run() {
                if (loadState != LOADING) return;
                setLoadState(LOADING);
                loadMoreListener.onLoadMore();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        checkLoadMore();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        checkLoadMore();
    }

    /** Header, footer and refreshing rows take a whole row of a grid. */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    Adapter<?> a = getAdapter();
                    return a != null && a.getItemViewType(position) != 0 ? grid.getSpanCount() : 1;
                }
            });
        }
        super.setLayoutManager(layout);
    }

    /** Pull to refresh: a drag down by a fifth of the height that starts and ends at the top. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (refreshListener != null && !refreshing) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = canScrollVertically(-1) ? -1 : e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
                if (!canScrollVertically(-1) && e.getY() - downY > getHeight() / 5f) setRefreshing(true);
                downY = -1;
            }
        }
        return super.dispatchTouchEvent(e);
    }
}
