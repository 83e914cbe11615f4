package com.fenlalor.player.app;

import com.fenlalor.player.R;
import com.fenlalor.videodownload.MyApplication;
import com.hjq.toast.Toaster;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.List;

/**
 * The application: runs MyApplication (DB, downloader), then MMKV and Toaster.
 */
public class App extends MyApplication {
    // MMKV keys: the active interface's api, the whole config text, the interface's name
    public static final String LINK = "api_link", LINK_ALL = "api_link_all", LINK_NAME = "api_link_name";
    // Default config address, set from R.string.server_url in onCreate
    public static String url = "";
    // Type names hidden while "18+" is on
    public static final List<String> SEX18_TYPES = Arrays.asList("伦理片", "福利", "写真");
    // Set when the 18+ filter or the interface changes: the home reloads on it
    public static boolean sex = false;

    @Override
    public void onCreate() {
        super.onCreate();
        url = getString(R.string.server_url) + "/config";
        MMKV.initialize(this);
        Toaster.init(this);
    }
}
