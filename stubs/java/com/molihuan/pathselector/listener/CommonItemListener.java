// Replaces part of PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served).
// An item of the handle (bottom) bar with its text; a tap gets the selected files.
package com.molihuan.pathselector.listener;

import android.view.View;
import android.widget.TextView;

import com.molihuan.pathselector.entity.FileBean;
import com.molihuan.pathselector.fragment.BasePathSelectFragment;

import java.util.List;

public abstract class CommonItemListener {
    private final String text;

    public CommonItemListener(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public abstract boolean onClick(View v, TextView tv, List<FileBean> selectFiles, String popupMenuText, BasePathSelectFragment fragment);
}
