package com.fenlalor.player.app;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of Glide's image cache.
 */
public class GlideCacheUtil {
    private static final GlideCacheUtil instance = new GlideCacheUtil();

    public static GlideCacheUtil getInstance() {
        return instance;
    }

    /** Disk cache size as "x.xMB". */
    public String getCacheSize(Context context) {
        return String.format(Locale.US, "%.1fMB", size(Glide.getPhotoCacheDir(context)) / 1048576.0);
    }

    /** Clears the memory cache now and the disk cache on a background thread (Glide requires it). */
    public void clearImageAllCache(Context context) {
        Glide.get(context).clearMemory();
        new Thread(() -> Glide.get(context).clearDiskCache()).start();
    }

    private long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        File[] files = f.listFiles();
        if (files != null) for (File c : files) n += size(c);
        return n;
    }
}
