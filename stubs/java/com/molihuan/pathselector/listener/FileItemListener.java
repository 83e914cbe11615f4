// Replaces part of PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served).
// Called when a file (not a folder) is tapped.
package com.molihuan.pathselector.listener;

import android.view.View;

import com.molihuan.pathselector.entity.FileBean;
import com.molihuan.pathselector.fragment.BasePathSelectFragment;

public interface FileItemListener {
    /** Returning true skips the default action (selecting the file). popupMenuText is null here. */
    boolean onClick(View v, FileBean file, String popupMenuText, BasePathSelectFragment fragment);
}
