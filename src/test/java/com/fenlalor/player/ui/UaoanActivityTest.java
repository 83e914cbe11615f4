/*
 * Drives the home screen reached through the launch flow. Its tab bar switches the pager, and the
 * rows of the third page start the list, download and settings screens. At start it offers a newer
 * version and shows a notice. The update test serves an edited catalog from a temporary server,
 * then launches again against the usual server to check that no dialog comes back.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.fenlalor.player.R;
import com.lzy.okgo.OkGo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UaoanActivityTest {
    /**
     * Goes through the launcher as a user would, then waits up to 10 s for the home activity it
     * starts.
     */
    private static UaoanActivity home() throws Exception {
        MainActivityTest.launch();
        return nextActivity(10000);
    }

    /** The window of a dialog shown that holds text (null when none). */
    private static View dialogWith(String text) {
        // Scans every dialog shown so far, not only the latest, because the update offer and the
        // notice are both open at once.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (texts(d.getWindow().getDecorView()).contains(text)) return d.getWindow().getDecorView();
        }
        return null;
    }

    @Test
    public void tabsSwitchPages() throws Exception {
        UaoanActivity a = home();
        // Tabs are clicked in reverse so that every click moves the pager; starting with tab 0
        // would pass without any switch.
        for (int i : new int[]{2, 1, 0}) {
            ((ViewGroup) a.findViewById(R.id.tabbar)).getChildAt(i).performClick();
            assertEquals(i, ((ViewPager2) a.findViewById(R.id.pager2)).getCurrentItem());
        }
    }

    @Test
    public void mineRowsOpenListsDownloadsAndSettings() throws Exception {
        UaoanActivity a = home();
        ((ViewGroup) a.findViewById(R.id.tabbar)).getChildAt(2).performClick();
        String opened = "";
        for (int id : new int[]{R.id.wode_ls, R.id.wode_sc, R.id.wode_down, R.id.wode_set}) {
            a.findViewById(id).performClick();
            Intent n = shadowOf(a.getApplication()).getNextStartedActivity();
            // The greedy pattern strips everything up to the last dot, so
            // com.fenlalor.player.ui.ListActivity becomes ListActivity; a missing name extra
            // prints as null.
            opened += n.getComponent().getClassName().replaceAll(".*\\.", "") + " " + n.getStringExtra("name") + ",";
        }
        assertEquals("ListActivity 播放历史,ListActivity 我的收藏,VideoDownloadListActivity null,SetUpActivity null,", opened);
    }

    @Test
    public void newerVersionOfferedAndNoticeShownOncePerText() throws Exception {
        File dir = Files.createTempDirectory("srv").toFile(), data = new File(dir, "data/catalog.json");
        data.getParentFile().mkdir();
        // Copies the stub catalog with versionCode raised from 1 to 2, so the app sees a newer
        // build on offer.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog.json")), UTF_8)
                .replace("\"versionCode\": 1", "\"versionCode\": 2").getBytes(UTF_8));
        HttpServer newer = StubServer.start(0, dir);
        // The port is read back from the running server rather than assumed.
        String base = "http://127.0.0.1:" + newer.getAddress().getPort();
        OkGo.setHostRewrite("127.0.0.1", base);
        try {
            UaoanActivity a = home();
            waitFor(() -> dialogWith("发现新版本 1.0") != null && dialogWith("欢迎使用") != null, 10000);
            tap(dialogWith("发现新版本"), "下载").performClick();
            assertEquals(base + "/app/download", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            // Cleared in finally so that the second launch below, and later tests, reach the usual
            // server even when an assertion fails.
            OkGo.setHostRewrite("127.0.0.1", null);
            newer.stop(0);
        }
        // With the dialog record reset and the unchanged catalog served, a second launch must open
        // no dialog within 2 s. No newer version is offered, and the notice text was already
        // shown.
        ShadowDialog.reset();
        home();
        idle(2000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
