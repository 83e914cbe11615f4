// Replaces OnLabelClickListener of StackLabel (com.kongzue.stacklabelview), which is not served here.
package com.kongzue.stacklabelview.interfaces;

import android.view.View;

public interface OnLabelClickListener {
    void onClick(int index, View v, String s);
}
