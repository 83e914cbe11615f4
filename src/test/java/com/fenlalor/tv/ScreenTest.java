/*
 * Covers casting end to end against a TvRenderer. The play page's cast button opens the device
 * list, and picking the stub TV starts the control screen. Its buttons and seek bar then pause,
 * seek, resume and stop the renderer. A second test starts with no renderer, checks that the
 * placeholder row starts nothing, then starts a renderer and searches again. Each test begins with
 * the shared test server started and ends by stopping any renderer it started.
 */
package com.fenlalor.tv;

import static com.fenlalor.player.TestSupport.texts;
import static com.fenlalor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenlalor.player.TestSupport;
import com.fenlalor.player.ui.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubrenderer.TvRenderer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Started inside each test at the point it is needed, and stopped in tearDown even when the
     * test fails.
     */
    private TvRenderer tv;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (tv != null) tv.stop();
    }

    private static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // A one-element array lets the lambda keep the intent it polled for.
        Intent[] n = new Intent[1];
        waitFor(() -> (n[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000);
        assertEquals(type.getName(), n[0].getComponent().getClassName());
        // Builds the activity from the very intent the app sent, so its extras arrive, and runs it
        // through setup.
        return Robolectric.buildActivity(type, n[0]).setup();
    }

    private static ListView found(ScreenActivity s, String text) {
        ListView list = s.findViewById(R.id.device_list_view);
        waitFor(() -> texts(list).contains(text), 10000);
        return list;
    }

    @Test
    public void castsTheEpisodeFromThePlayPageAndTheRemoteControlsTheTv() throws Exception {
        tv = TvRenderer.start(1900, 0);
        // Registers a 1000 ms clip for the HLS playlist with the shadow media player, so the
        // player can prepare that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.BASE + "/media/hls/index.m3u8"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlayerActivity.class).putExtra("url", TestSupport.BASE + "/site/a/api.php/provide/vod/?ac=videolist&ids=1")).setup().get();
        // Waits until the play page has resolved the episode to a media address, which the
        // renderer must later receive unchanged.
        waitFor(() -> PlayerActivity.getVideoView().URL.contains("/media/"), 15000);
        String url = PlayerActivity.getVideoView().URL;
        p.findViewById(com.fenlalor.player.R.id.tp).performClick();
        ListView list = found(next(ScreenActivity.class).get(), "Stub TV");
        // Row 0 is the stub TV, the only renderer running.
        list.performItemClick(null, 0, 0);
        ActivityController<ControlActivity> c = next(ControlActivity.class);
        waitFor(tv::isPlaying, 10000);
        assertEquals(url, tv.getUri());
        assertEquals("星河远航", tv.getTitle());
        ControlActivity a = c.get();
        // Polls until the control screen shows the duration as 00:10:00.
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("00:10:00"), 5000);
        assertTrue(texts(a.getWindow().getDecorView()).contains("星河远航"));

        a.findViewById(R.id.play).performClick();
        waitFor(() -> tv.getState().equals("PAUSED_PLAYBACK"), 5000);
        SeekBar bar = a.findViewById(R.id.seekBar);
        // Imitates a drag through the listener the activity set: start tracking, move to 300, then
        // release.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(300);
        l.onStopTrackingTouch(bar);
        // 300 s is five minutes, so both the renderer's position and the 00:05:00 label must
        // follow the seek.
        waitFor(() -> tv.getPosition() == 300 && texts(a.getWindow().getDecorView()).contains("00:05:00"), 5000);
        a.findViewById(R.id.play).performClick();
        waitFor(tv::isPlaying, 5000);

        a.findViewById(R.id.end).performClick();
        // After the end button, the controller is taken through pause, stop and destroy, and the
        // renderer must then report STOPPED.
        c.pause().stop().destroy();
        waitFor(() -> tv.getState().equals("STOPPED"), 5000);
    }

    @Test
    public void noDeviceFoundSaysSoAndSearchLooksAgain() throws Exception {
        // The cast flow starts from any activity here. With no renderer running, the list must say
        // that no device was found.
        new Screen().setStartActivity(Robolectric.setupActivity(Activity.class)).setName("n").setUrl("u").setImageUrl("").show();
        ScreenActivity s = next(ScreenActivity.class).get();
        ListView list = found(s, "未找到投屏设备");
        list.performItemClick(null, 0, 0);
        // Gives a click on the placeholder row time to start something, before asserting that
        // nothing started.
        TestSupport.idle(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tv = TvRenderer.start(1900, 0);
        s.findViewById(R.id.btnSearch).performClick();
        found(s, "Stub TV");
        // After the new search only the stub TV is listed, and the no-device row is gone.
        assertEquals(1, list.getAdapter().getCount());
    }
}
