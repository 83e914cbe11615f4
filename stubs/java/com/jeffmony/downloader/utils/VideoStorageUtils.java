// Replaces VideoStorageUtils of com.jeffmony.downloader (VideoDownloader), which is not served here.
package com.jeffmony.downloader.utils;

import android.content.Context;

import java.io.File;

public class VideoStorageUtils {
    /** The app's "Video" folder on external storage, or in its internal files when there is none. */
    public static File getVideoCacheDir(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "Video");
    }
}
