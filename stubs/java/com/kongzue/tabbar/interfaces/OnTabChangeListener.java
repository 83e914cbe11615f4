// Replaces OnTabChangeListener of TabBarView (com.kongzue.tabbar), which is not served here.
package com.kongzue.tabbar.interfaces;

import android.view.View;

public interface OnTabChangeListener {
    /** Called on a tab click; returning true keeps the focus where it was. */
    boolean onTabChanged(View v, int index);
}
