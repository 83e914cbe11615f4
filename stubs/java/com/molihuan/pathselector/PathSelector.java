// Replaces PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served). Only what
// DataUrlActivity calls: a picker dialog from the root path that lists folders and the files of
// the given types (folders first, newest first with SORT_TIME_DESC); a folder tap enters it, ".."
// goes back up; a file tap calls the file listener, then selects the file (single choice with
// setRadio); the handle bar's items get the selected files.
package com.molihuan.pathselector;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.molihuan.pathselector.entity.FileBean;
import com.molihuan.pathselector.entity.FontBean;
import com.molihuan.pathselector.fragment.BasePathSelectFragment;
import com.molihuan.pathselector.listener.CommonItemListener;
import com.molihuan.pathselector.listener.FileItemListener;
import com.molihuan.pathselector.utils.MConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the builder settings, and show() builds a Picker, an AlertDialog made of plain views: a
 * title bar, the current-path line, a scrolling list half the screen tall and the handle bar. Each
 * render() rebuilds the list from dir, keeping folders and the files of showTypes, folders first,
 * then by name or newest first. A file tap runs the file listener, then toggles its path in
 * selected if it has a select type, clearing the others first with setRadio and adding none past
 * maxCount. The handle items get the selected paths as FileBeans.
 */
public class PathSelector {

    private final Context context;
    private String rootPath = Environment.getExternalStorageDirectory().getPath();
    private boolean storageButton, titlebar, tabbar, alwaysHandle, radio;
    private List<String> showTypes, selectTypes;
    private int maxCount = Integer.MAX_VALUE, sortType = -1, titleBg = Color.DKGRAY;
    private FontBean title = new FontBean("", 15, Color.WHITE);
    private FileItemListener fileItemListener;
    private CommonItemListener[] handleListeners = {};

    private PathSelector(Context context) {
        this.context = context;
    }

    /** buildType picks activity / fragment / dialog in the library; here it is always a dialog. */
    public static PathSelector build(Context context, int buildType) {
        return new PathSelector(context);
    }

    public PathSelector setRootPath(String path) {
        rootPath = path;
        return this;
    }

    /** A button in the title bar that goes to the root of the shared storage. */
    public PathSelector setShowSelectStorageBtn(boolean show) {
        storageButton = show;
        return this;
    }

    public PathSelector setShowTitlebarFragment(boolean show) {
        titlebar = show;
        return this;
    }

    /** The line with the current folder. */
    public PathSelector setShowTabbarFragment(boolean show) {
        tabbar = show;
        return this;
    }

    /** Shows the handle bar even while nothing is selected. */
    public PathSelector setAlwaysShowHandleFragment(boolean show) {
        alwaysHandle = show;
        return this;
    }

    public PathSelector setShowFileTypes(String... types) {
        showTypes = Arrays.asList(types);
        return this;
    }

    public PathSelector setSelectFileTypes(String... types) {
        selectTypes = Arrays.asList(types);
        return this;
    }

    public PathSelector setMaxCount(int count) {
        maxCount = count;
        return this;
    }

    /** Single choice. */
    public PathSelector setRadio() {
        radio = true;
        return this;
    }

    public PathSelector setSortType(int type) {
        sortType = type;
        return this;
    }

    public PathSelector setTitlebarMainTitle(FontBean font) {
        title = font;
        return this;
    }

    public PathSelector setTitlebarBG(int color) {
        titleBg = color;
        return this;
    }

    public PathSelector setFileItemListener(FileItemListener listener) {
        fileItemListener = listener;
        return this;
    }

    public PathSelector setHandleItemListeners(CommonItemListener... listeners) {
        handleListeners = listeners;
        return this;
    }

    public BasePathSelectFragment show() {
        Picker picker = new Picker();
        picker.open();
        return picker;
    }

    private static boolean hasType(File f, List<String> types) {
        if (types == null) return true;
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String t : types) if (name.endsWith("." + t.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private class Picker extends BasePathSelectFragment {
        private final List<String> selected = new ArrayList<>();
        private boolean multiple = true;
        private File base = new File(rootPath), dir = base;
        private AlertDialog dialog;
        private LinearLayout list, handle;
        private TextView pathView;

        private int dp(int v) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
        }

        void open() {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            LinearLayout bar = new LinearLayout(context);
            bar.setBackgroundColor(titleBg);
            bar.setPadding(dp(12), dp(10), dp(12), dp(10));
            TextView titleView = new TextView(context);
            titleView.setText(title.getText());
            titleView.setTextSize(title.getSize());
            titleView.setTextColor(title.getColor());
            bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
            if (storageButton) {
                TextView storage = new TextView(context);
                storage.setText("存储");
                storage.setTextColor(title.getColor());
                storage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        base = Environment.getExternalStorageDirectory();
                        go(base);
                    }
                });
                bar.addView(storage);
            }
            bar.setVisibility(titlebar ? View.VISIBLE : View.GONE);
            root.addView(bar);
            pathView = new TextView(context);
            pathView.setPadding(dp(12), dp(6), dp(12), dp(6));
            pathView.setVisibility(tabbar ? View.VISIBLE : View.GONE);
            root.addView(pathView);
            ScrollView scroll = new ScrollView(context);
            list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, context.getResources().getDisplayMetrics().heightPixels / 2));
            handle = new LinearLayout(context);
            for (final CommonItemListener l : handleListeners) {
                final TextView item = row(l.getText());
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FileBean> files = new ArrayList<>();
                        for (String p : selected) files.add(new FileBean(p));
                        l.onClick(v, item, files, null, Picker.this);
                    }
                });
                handle.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(handle);
            dialog = new AlertDialog.Builder(context).setView(root).create();
            dialog.show();
            go(base);
        }

        private TextView row(String text) {
            TextView t = new TextView(context);
            t.setText(text);
            t.setTextColor(Color.BLACK);
            t.setPadding(dp(12), dp(10), dp(12), dp(10));
            return t;
        }

        private void go(File folder) {
            dir = folder;
            render();
        }

        private void render() {
            list.removeAllViews();
            pathView.setText(dir.getPath());
            final File parent = dir.getParentFile();
            if (parent != null && !dir.equals(base)) {
                TextView up = row("📁 ..");
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        go(parent);
                    }
                });
                list.addView(up);
            }
            List<File> files = new ArrayList<>();
            File[] all = dir.listFiles();
            if (all != null) for (File f : all) if (f.isDirectory() || hasType(f, showTypes)) files.add(f);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    if (sortType == MConstants.SortRules.SORT_TIME_DESC) return Long.compare(b.lastModified(), a.lastModified());
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (final File f : files) {
                TextView item = row(f.isDirectory() ? "📁 " + f.getName() : "📄 " + f.getName() + "  " + date.format(new Date(f.lastModified())));
                if (selected.contains(f.getPath())) item.setBackgroundColor(0x33E53935);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (f.isDirectory()) go(f);
                        else clickFile(v, f);
                    }
                });
                list.addView(item);
            }
            if (files.isEmpty()) list.addView(row("没有文件"));
            handle.setVisibility(alwaysHandle || !selected.isEmpty() ? View.VISIBLE : View.GONE);
        }

        private void clickFile(View v, File f) {
            if (fileItemListener != null && fileItemListener.onClick(v, new FileBean(f.getPath()), null, this)) return;
            if (!dialog.isShowing() || !multiple || !hasType(f, selectTypes)) return;
            if (!selected.remove(f.getPath())) {
                if (radio) selected.clear();
                if (selected.size() < maxCount) selected.add(f.getPath());
            }
            render();
        }

        @Override
        public void dismiss() {
            dialog.dismiss();
        }

        @Override
        public void openCloseMultipleMode(boolean open) {
            multiple = open;
            if (!open) selected.clear();
            render();
        }
    }
}
