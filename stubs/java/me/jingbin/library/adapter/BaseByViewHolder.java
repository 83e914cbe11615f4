// Replaces BaseByViewHolder (me.jingbin.library.adapter), which is not served here: the row
// holder that BaseRecyclerAdapter hands to bindView (callers use holder.itemView).
package me.jingbin.library.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseByViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseByViewHolder(View itemView) {
        super(itemView);
    }
}
