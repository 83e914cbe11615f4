// Replaces StackLabel (com.kongzue.stacklabelview), which is not served here. Only what
// SearchActivity calls: labels laid out left to right and wrapped onto new rows; a click gives
// (index, view, text); in delete mode each label shows a "×" (the listener does the removing).
package com.kongzue.stacklabelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kongzue.stacklabelview.interfaces.OnLabelClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out its labels left to right in wrapping rows with fixed colours, padding and a grey
 * rounded background; it reads none of its own attributes from a layout file, whereas the
 * library's StackLabel takes its label style and delete mode from its custom XML attributes.
 */
public class StackLabel extends ViewGroup {

    private final List<String> labels = new ArrayList<>();
    private boolean deleteButton;
    private OnLabelClickListener listener;

    public StackLabel(Context context) {
        super(context);
    }

    public StackLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackLabel setLabels(List<String> list) {
        labels.clear();
        labels.addAll(list);
        build();
        return this;
    }

    public StackLabel setOnLabelClickListener(OnLabelClickListener listener) {
        this.listener = listener;
        return this;
    }

    public StackLabel setDeleteButton(boolean deleteButton) {
        this.deleteButton = deleteButton;
        build();
        return this;
    }

    public boolean isDeleteButton() {
        return deleteButton;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void build() {
        removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            final String text = labels.get(i);
            TextView t = new TextView(getContext());
            t.setText(deleteButton ? text + "  ×" : text);
            t.setTextColor(Color.DKGRAY);
            t.setPadding(dp(10), dp(5), dp(10), dp(5));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFEEEEEE);
            bg.setCornerRadius(dp(14));
            t.setBackground(bg);
            t.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onClick(index, v, text);
                }
            });
            addView(t, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Walks the labels in rows; lays them out when layout is true. Returns {width, height}. */
    private int[] flow(int maxWidth, boolean layout) {
        int gap = dp(8), x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            if (layout) c.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            width = Math.max(width, x - gap);
            rowHeight = Math.max(rowHeight, h);
        }
        return new int[]{width, y + rowHeight};
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int pad = getPaddingLeft() + getPaddingRight();
        int max = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec) - pad;
        int[] size = flow(max, false);
        setMeasuredDimension(resolveSize(size[0] + pad, widthSpec), resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }
}
