// Replaces part of PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served).
// Only the constant DataUrlActivity uses.
package com.molihuan.pathselector.utils;

public class MConstants {
    public static class SortRules {
        /** Newest first (folders stay before files). */
        public static final int SORT_TIME_DESC = 1;
    }
}
