// Replaces TabBarView (com.kongzue.tabbar), which is not served here. Only what UaoanActivity
// calls: a horizontal bar of icon + text tabs, tinted with the focus / normal colour; a click
// calls the listener and moves the focus.
package com.kongzue.tabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kongzue.tabbar.interfaces.OnTabChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a row of equal-width icon and text tabs, tinted with the focus or normal colour, that are
 * set only through its setters; attributes given in a layout file are not read, whereas the
 * library's TabBarView also takes settings such as its focus and normal colours from its custom
 * XML attributes.
 */
public class TabBarView extends LinearLayout {

    public enum TabClickBackgroundValue {NONE, GRAY}

    private final List<Tab> tabs = new ArrayList<>();
    private int focusColor = Color.BLACK, normalColor = Color.GRAY, focusIndex = 0;
    private float textSize = -1;
    private TabClickBackgroundValue clickBackground = TabClickBackgroundValue.NONE;
    private boolean noSelect, noDyeing;
    private OnTabChangeListener listener;

    public TabBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TabBarView setFocusColor(int color) {
        focusColor = color;
        refresh();
        return this;
    }

    public TabBarView setNormalColor(int color) {
        normalColor = color;
        refresh();
        return this;
    }

    /** Text size in pixels. */
    public TabBarView setTextSize(int px) {
        textSize = px;
        refresh();
        return this;
    }

    public TabBarView setTabClickBackground(TabClickBackgroundValue value) {
        clickBackground = value;
        build();
        return this;
    }

    /** true: a click does not move the focus. */
    public TabBarView setNoSelect(boolean noSelect) {
        this.noSelect = noSelect;
        return this;
    }

    /** true: icons keep their own colours. */
    public TabBarView setNoDyeing(boolean noDyeing) {
        this.noDyeing = noDyeing;
        refresh();
        return this;
    }

    public TabBarView setTab(List<Tab> list) {
        tabs.clear();
        tabs.addAll(list);
        build();
        return this;
    }

    public TabBarView setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /** Focuses a tab without calling the listener. */
    public TabBarView setNormalFocusIndex(int index) {
        focusIndex = index;
        refresh();
        return this;
    }

    private void build() {
        removeAllViews();
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 5 * dp, 0, 5 * dp);
            if (clickBackground == TabClickBackgroundValue.GRAY) {
                StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x22000000));
                item.setBackground(bg);
            }
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(tabs.get(i).getIcon());
            item.addView(icon, new LayoutParams(24 * dp, 24 * dp));
            TextView text = new TextView(getContext());
            text.setText(tabs.get(i).getName());
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keep = listener != null && listener.onTabChanged(v, index);
                    if (!keep && !noSelect) setNormalFocusIndex(index);
                }
            });
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout item = (LinearLayout) getChildAt(i);
            int color = i == focusIndex ? focusColor : normalColor;
            ImageView icon = (ImageView) item.getChildAt(0);
            if (noDyeing) icon.clearColorFilter();
            else icon.setColorFilter(color);
            TextView text = (TextView) item.getChildAt(1);
            text.setTextColor(color);
            if (textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
