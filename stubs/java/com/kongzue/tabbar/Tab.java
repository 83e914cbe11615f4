// Replaces Tab of TabBarView (com.kongzue.tabbar), which is not served here: a tab's text and icon.
package com.kongzue.tabbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Tab {
    private final String name;
    private final Drawable icon;

    public Tab(Context context, String name, int iconRes) {
        this.name = name;
        this.icon = context.getDrawable(iconRes);
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
