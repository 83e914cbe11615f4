/*
 * Tests the download sheet of PlayerActivity. openSheet stores the mode under "down", builds the
 * play page for one vod id on stub site a, waits for its title, taps 下载 and keeps the dialog's
 * window. In built-in mode a tapped episode becomes a VideoTaskItem read back through
 * VideoDownloadListActivityTest.tasks, and the list activity opens the finished file; in IDM+ mode
 * the parsed address leaves as an ACTION_VIEW intent and no task is added. A play page that can be
 * parsed gives a task, and one that cannot gives a refusal dialog and no task.
 */
package com.fenlalor.player.fragmenu.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.fenlalor.videodownload.VideoDownloadListActivityTest.tasks;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.ui.PlayerActivity;
import com.fenlalor.videodownload.VideoDownloadListActivityTest;
import com.jeffmony.downloader.model.VideoTaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentDownloadTest {
    private static final String B = TestSupport.BASE;
    private PlayerActivity activity;
    /**
     * Window of the download dialog opened by the last openSheet.
     */
    private View sheet;

    /** Opens the play page of vod id (ExoPlayer, as MainActivity sets) in a download mode, then its 下载 sheet. */
    private void openSheet(String mode, int id) throws Exception {
        TestSupport.startServer();
        UaoanMMKV kv = new UaoanMMKV();
        kv.setMMKV("down", mode);
        kv.setMMKV("播放内核", true);
        activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", B + "/site/a/api.php/provide/vod/?ac=videolist&ids=" + id)).setup().get();
        TextView title = activity.findViewById(R.id.title);
        // A filled title means the details have loaded; the short idle after it lets the episode
        // list settle.
        TestSupport.waitFor(() -> title.length() > 0, 10000);
        TestSupport.idle(800);
        activity.findViewById(R.id.down).performClick();
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.idle(100);
    }

    /**
     * Depth-first search for the first TextView with exactly this text, shown or not; null when
     * none matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Texts of whichever dialog was shown last.
     */
    private static String lastDialog() {
        return TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void builtInAddsTheEpisodeMarksItAndTheListOpensIt() throws Exception {
        openSheet("内置", 1);
        find(sheet, "花絮").performClick();
        assertEquals("已添加到下载列表！", ShadowToast.getTextOfLatestToast());
        VideoTaskItem t = tasks().get(0);
        // The task carries the episode's address, the cover and a title of the form name-episode.
        assertEquals(B + "/media/v.mp4", t.getUrl());
        assertEquals(B + "/media/p1.png", t.getCoverUrl());
        assertEquals("星河远航-花絮", t.getTitle());
        TestSupport.idle(100);
        // The episode just added turns red; the others stay black.
        assertEquals(Color.RED, find(sheet, "花絮").getCurrentTextColor());
        assertEquals(Color.BLACK, find(sheet, "正片").getCurrentTextColor());

        find(sheet, "下载列表").performClick();
        // Row 0 of the list reaching "已完成" means the file is done; tapping it starts a player on
        // the local file.
        VideoDownloadListActivityTest.waitRow(TestSupport.nextActivity(5000), 0, "已完成").performClick();
        Intent open = TestSupport.nextActivity(5000).getIntent();
        assertEquals("星河远航-花絮", open.getStringExtra("name"));
        // The local file has the same 2718 bytes the stub serves.
        assertEquals(2718, new File(open.getStringExtra("url")).length());
    }

    @Test
    public void idmGetsTheParsedAddress() throws Exception {
        openSheet("IDM+", 4);
        find(sheet, "正片").performClick();
        Intent[] next = new Intent[1];
        // Polls the activity's own started intents until the IDM+ hand-off appears.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals(B + "/media/v.mp4", next[0].getDataString());
        assertEquals(new ComponentName("idm.internet.download.manager.plus", "idm.internet.download.manager.UrlHandlerDownloader"), next[0].getComponent());
        // Handing the address to IDM+ adds nothing to the built-in list.
        assertTrue(tasks().isEmpty());
    }

    @Test
    public void playPagesAreParsedOrRefused() throws Exception {
        openSheet("内置", 3);
        find(sheet, "备用").performClick();
        TestSupport.waitFor(() -> !tasks().isEmpty(), 10000);
        // The backup line of vod 3 is a page, parsed here to an m3u8 address.
        assertEquals(B + "/media/hls/index.m3u8", tasks().get(0).getUrl());
        assertEquals("雾中列车-备用", tasks().get(0).getTitle());
        find(sheet, "正片").performClick();
        TestSupport.waitFor(() -> lastDialog().contains("暂时不支持当前播放接口!"), 10000);
        // Vod 3's main line is refused with a dialog, so the task count stays at 1.
        assertEquals(1, tasks().size());
    }
}
