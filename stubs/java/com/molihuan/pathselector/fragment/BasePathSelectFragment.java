// Replaces part of PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served).
// The open picker as its listeners see it (a plain class here, not a Fragment).
package com.molihuan.pathselector.fragment;

public abstract class BasePathSelectFragment {
    /** Closes the picker. */
    public abstract void dismiss();

    /** false clears the selection and stops selecting; true allows it again. */
    public abstract void openCloseMultipleMode(boolean open);
}
