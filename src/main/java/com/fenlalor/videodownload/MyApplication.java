/*
 * At startup, stores the application context statically for getContext(), initializes the DB
 * library, makes sure the video cache directory exists, and builds a download configuration rooted
 * at that directory. The configuration is then installed in the shared VideoDownloadManager, so
 * later download calls use these settings.
 */
package com.fenlalor.videodownload;

import android.app.Application;
import android.content.Context;

import com.jeffmony.downloader.VideoDownloadConfig;
import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.utils.VideoStorageUtils;
import com.kongzue.dbv3.DB;

import java.io.File;

public class MyApplication extends Application {
    /**
     * Stays null until onCreate runs, so getContext() returns null if called before then.
     */
    private static Context mApplicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationContext = getApplicationContext();
        DB.init(this, "m3u8", true);
        File file = VideoStorageUtils.getVideoCacheDir(this);
        if (!file.exists()) {
            file.mkdir();
        }
        // The cache root is the directory checked just above, so it must be created before the
        // config points at it.
        VideoDownloadConfig videoDownloadConfig = new VideoDownloadManager.Build(this).setCacheRoot(file.getAbsolutePath()).setTimeOut(120000, 120000).setConcurrentCount(3).setIgnoreCertErrors(false).setShouldM3U8Merged(false).buildConfig();
        VideoDownloadManager.getInstance().initConfig(videoDownloadConfig);
    }

    public static Context getContext() {
        return mApplicationContext;
    }
}
