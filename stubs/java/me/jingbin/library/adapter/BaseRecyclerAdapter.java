// Replaces BaseRecyclerAdapter (me.jingbin.library.adapter), which is not served here: rows of
// one layout over a list, placed after ByRecyclerView's refreshing row and header views and
// before its load-more footer. bindView gets the position in the list.
package me.jingbin.library.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.jingbin.library.ByRecyclerView;

/**
 * Holds the layout id and the list passed in and only binds rows; the library's adapter also
 * offers data methods such as getData and setNewData, which this class does not have.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseByViewHolder<T>> {

    private final int layoutId;
    private final List<T> data;
    private ByRecyclerView by;

    public BaseRecyclerAdapter(int layoutId, List<T> data) {
        this.layoutId = layoutId;
        this.data = data;
    }

    protected abstract void bindView(BaseByViewHolder<T> holder, T bean, int position);

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        by = rv instanceof ByRecyclerView ? (ByRecyclerView) rv : null;
    }

    private int top() {
        return by == null ? 0 : by.topCount();
    }

    @Override
    public int getItemCount() {
        boolean footer = by != null && by.hasLoadMore() && !data.isEmpty();
        return top() + data.size() + (footer ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int top = top();
        if (position < top) return by.topType(position);
        return position - top < data.size() ? 0 : ByRecyclerView.TYPE_FOOTER;
    }

    @Override
    public BaseByViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = viewType == 0 ? LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false)
                : by.viewForType(viewType);
        return new BaseByViewHolder<>(v);
    }

    @Override
    public void onBindViewHolder(BaseByViewHolder<T> holder, int position) {
        int i = position - top();
        if (holder.getItemViewType() == 0 && i >= 0 && i < data.size()) bindView(holder, data.get(i), i);
    }
}
