/*
 * Plays a downloaded file through FileVideoActivity and checks full-screen landscape playback,
 * resuming from the saved position, and that unsupported controller buttons raise a toast. setUp
 * copies the stub media file into the app's files directory before each test. start() launches the
 * activity with that path and waits for playback. saved() plays on, tears the activity down and
 * reads the position stored under the path plus " Progress". Calls must alternate start() then
 * saved(), because saved() acts on the controller the latest start() created.
 */
package com.fenlalor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import xyz.doikki.videocontroller.UaoanVideoPlayer;

/** Local playback as the download list starts it: a downloaded file, played by ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class FileVideoActivityTest {
    private String path;
    private ActivityController<FileVideoActivity> c;

    @Before
    public void setUp() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.mp4");
        // Files.copy without a replace option throws if v.mp4 already exists in the files
        // directory.
        Files.copy(new File("stubs/server/media/v.mp4").toPath(), f.toPath());
        path = f.getPath();
        TestSupport.wifi();
    }

    private UaoanVideoPlayer start() {
        c = Robolectric.buildActivity(FileVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), FileVideoActivity.class)
                .putExtra("url", path).putExtra("name", "本地")).setup();
        UaoanVideoPlayer v = c.get().findViewById(R.id.play);
        // until moves the main looper clock in 10 ms steps while polling, so the player can
        // actually start before isPlaying is checked.
        PlayerActivityTest.until(v::isPlaying);
        return v;
    }

    /** Plays on to at least ms, then leaves; the saved position. */
    private int saved(int ms) {
        UaoanVideoPlayer v = c.get().findViewById(R.id.play);
        PlayerActivityTest.until(() -> v.getCurrentPosition() >= ms);
        // The full teardown comes before the read, because the test expects the position to be
        // stored once the activity is destroyed.
        c.pause().stop().destroy();
        return PlayerActivityTest.KV.getMMKVInt(path + " Progress");
    }

    @Test
    public void playsFileFullScreenLandscapeResumesAndSaves() {
        UaoanVideoPlayer v = start();
        assertEquals(path, v.URL);
        assertTrue(v.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
        int first = saved(500);
        assertTrue(first >= 500);
        // The second start() replaces c, so the next saved() tears down the resumed activity. If
        // first was, say, 620 ms, the resumed player must already stand at 620 or more, and the
        // next save must reach at least 1120.
        assertTrue(start().getCurrentPosition() >= first);
        assertTrue(saved(first + 500) >= first + 500);
    }

    @Test
    public void otherButtonsAreNotSupported() {
        start();
        int before = ShadowToast.shownToastCount();
        // Five buttons are pressed, so the toast count must grow by exactly five, one per press.
        for (int id : new int[]{R.id.player_up, R.id.player_down, R.id.player_select, R.id.player_window, R.id.player_screen}) {
            PlayerActivityTest.press(c.get().getWindow().getDecorView().findViewById(id));
        }
        assertEquals(before + 5, ShadowToast.shownToastCount());
        assertEquals("本地缓存模式暂不支持！", ShadowToast.getTextOfLatestToast());
    }
}
