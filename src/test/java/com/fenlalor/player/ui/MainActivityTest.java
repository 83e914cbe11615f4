/*
 * Tests the launcher activity's first start and its failure path. launch() starts the stub server
 * and builds MainActivity from the package's launch intent. A first start must seed defaults and
 * store one link row for the config address. It then fetches that config, stores the first site's
 * API address and name plus the full site list, opens UaoanActivity and finishes. A second launch
 * goes straight on without adding a link row. When the config server is down or returns no API
 * data, the activity must toast, stay open and store no link keys.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fenlalor.player.app.App;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.kongzue.dbv3.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final UaoanMMKV kv = new UaoanMMKV();

    /** Starts the app through the launcher intent. */
    static MainActivity launch() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void firstStartSeedsFetchesConfigAndOpensHomeNextStartGoesStraight() throws Exception {
        MainActivity main = launch();
        assertEquals("内置", kv.getMMKVString("down"));
        assertTrue(kv.getMMKVBoolean("18+") && kv.getMMKVBoolean("播放内核") && kv.isContainsMMKVKey("context"));
        assertEquals("[{name=视频播放器, url=" + BASE + "/config}]", DB.getTable("link").find().toString());
        assertTrue(nextActivity(10000) instanceof UaoanActivity);
        assertTrue(main.isFinishing());
        assertTrue(kv.getMMKVString(App.LINK_ALL).contains("乙站"));
        assertEquals(BASE + "/site/a/api.php/provide/vod/", kv.getMMKVString(App.LINK));
        assertEquals("甲站", kv.getMMKVString(App.LINK_NAME));

        // The second launch reuses the seeded state, and the link table must still hold exactly
        // one row afterwards.
        assertEquals(UaoanActivity.class.getName(), shadowOf(launch().getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DB.getTable("link").find().size());
    }

    @Test
    public void deadServerOrConfigWithoutApiGivesToastAndStays() throws Exception {
        int port;
        // Binding port 0 picks a free port. Closing the socket when the try ends leaves nothing
        // listening there, so requests to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        for (String url : new String[]{"http://127.0.0.1:" + port + "/config", BASE + "/app/notice"}) {
            // App.url is the config address the start fetches. The second URL answers, but not
            // with a config that has an API.
            App.url = url;
            ShadowToast.reset();
            MainActivity main = launch();
            waitFor(() -> "配置错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertFalse(main.isFinishing());
            assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
            // Neither link key may be written when the config fails.
            assertFalse(kv.isContainsMMKVKey(App.LINK) || kv.isContainsMMKVKey(App.LINK_ALL));
        }
    }
}
