package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenlalor.player.TestSupport.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.fragmenu.player.PlayerFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import xyz.doikki.videocontroller.UaoanVideoPlayer;
import xyz.doikki.videoplayer.exo.ExoMediaPlayer;
import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

/** The play page from a detail address as HomeListFragment builds it; the system player is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String M3U8 = BASE + "/media/hls/index.m3u8", MP4 = BASE + "/media/v.mp4";
    static final UaoanMMKV KV = new UaoanMMKV();
    /**
     * Controller of the activity opened last; leave() and the lifecycle calls act on it.
     */
    private ActivityController<PlayerActivity> c;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Every test starts with 100-second media. The end-of-episode test overrides this with 1
        // second.
        media(100000);
    }

    /** Page and play requests fail (nothing listens on port 9) until online(). */
    static void offline() {
        OkGo.setHostRewrite("127.0.0.1", "http://127.0.0.1:9");
    }

    @After
    public void online() {
        OkGo.setHostRewrite("127.0.0.1", null);
    }

    /** Tells Robolectric's MediaPlayer about the two media files: ms long, rendering at once. */
    static void media(int ms) {
        // Duration ms with no preparation delay. The info scheduled at offset 0 reports video
        // rendering start at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The same info is registered for both URLs, so whichever one the system player loads
        // reports ms as its length.
        for (String u : new String[]{M3U8, MP4}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), info);
    }

    static String detail(int id) {
        // Id 19 lives on site b and every other id on site a. For example, detail(1) ends in
        // /site/a/api.php/provide/vod/?ac=videolist&ids=1.
        return BASE + "/site/" + (id == 19 ? "b" : "a") + "/api.php/provide/vod/?ac=videolist&ids=" + id;
    }

    private PlayerActivity open(int id) {
        c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", detail(id))).setup();
        // Waiting until void_no is hidden, then idling 300, gives the detail and the episode lists
        // time to bind before the test reads them.
        until(() -> !c.get().findViewById(com.fenlalor.tools.R.id.void_no).isShown());
        TestSupport.idle(300);
        return c.get();
    }

    private void leave() {
        c.pause().stop().destroy();
    }

    static UaoanVideoPlayer player() {
        // The player comes from PlayerActivity's static getter, so it reflects the activity opened
        // last.
        return PlayerActivity.getVideoView();
    }

    /** Waits with the clock moving (players run on it). */
    static void until(BooleanSupplier cond) {
        // Each poll moves the main looper 10 ms before checking, so players and delayed posts make
        // progress while waiting. waitFor is given 15000 as its limit.
        TestSupport.waitFor(() -> {
            advance(10);
            return cond.getAsBoolean();
        }, 15000);
    }

    static void advance(int ms) {
        // idleFor runs every main-looper task that falls due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void plays(String url) {
        // Both the URL and STATE_PLAYING must match, so a playing state left over from the
        // previous URL does not pass.
        until(() -> url.equals(player().URL) && player().getCurrentPlayState() == BaseVideoView.STATE_PLAYING);
    }

    static void click(View root, String text) {
        // Waits until the text is shown under root before clicking, since episode lists fill
        // asynchronously.
        until(() -> TestSupport.tap(root, text) != null);
        press(TestSupport.tap(root, text));
    }

    static void press(View v) {
        v.performClick();
        // The idle after the click lets posted work run before the next assertion.
        TestSupport.idle(200);
    }

    private void button(int id) {
        press(player().findViewById(id));
    }

    private View page(int tab) {
        // tab indexes the fragment manager's list, which these tests use as one fragment per
        // source tab, in order.
        return c.get().getSupportFragmentManager().getFragments().get(tab).getView();
    }

    private String episodes(int tab) {
        return TestSupport.texts(page(tab).findViewById(R.id.byrecy));
    }

    /** Clicks text in the latest dialog once it shows. */
    static void tap(String text) {
        says(text);
        press(TestSupport.tap(dialog(), text));
    }

    private static void says(String text) {
        // Polls the latest dialog's texts with the clock moving, so the dialog can appear while
        // waiting.
        until(() -> TestSupport.texts(dialog()).contains(text));
    }

    @Test
    public void detailFillsAndIntroSheetCloses() {
        PlayerActivity a = open(1);
        String shown = "";
        // The texts of jishu, time and context are each followed by |, after the title and its own
        // |.
        for (int id : new int[]{R.id.jishu, R.id.time, R.id.context}) shown += ((TextView) a.findViewById(id)).getText() + "|";
        assertEquals("星河远航|HD|2023-07-01  英语|飞船穿过星河寻找新家园。 科幻,冒险 林一,周二|", title(a) + "|" + shown);
        press(a.findViewById(R.id.jianjie_view));
        View sheet = dialog();
        assertTrue(TestSupport.texts(sheet).startsWith("星河远航\n科幻,冒险\n林一,周二\n美国 英语 2023\n飞船"));
        // end is an id from the tv module, and pressing it must dismiss the sheet.
        press(sheet.findViewById(com.fenlalor.tv.R.id.end));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oneTabPerSourceWithItsEpisodes() {
        PlayerActivity a = open(12);
        // Detail 12 has two sources, and each one becomes a tab. Picking the second tab starts its
        // first episode, the MP4.
        assertEquals("线路一\n线路二\n", TestSupport.texts(a.findViewById(R.id.tablayout)));
        assertEquals("第1集\n第2集\n第3集\n", episodes(0));
        click(a.findViewById(R.id.tablayout), "线路二");
        plays(MP4);
        assertEquals("第1集\n第2集\n", episodes(1));
    }

    @Test
    public void firstEpisodePlaysThenSavedPlaceResumes() {
        open(1);
        plays(M3U8);
        // Moves to the second source's 花絮 episode and plays 3 seconds; leave() then saves.
        // Reopening detail 1 must restore tab 1, that title and a position of at least 3000 ms.
        click(c.get().findViewById(R.id.tablayout), "线路二");
        click(page(1), "花絮");
        plays(MP4);
        advance(3000);
        leave();
        PlayerActivity a = open(1);
        plays(MP4);
        assertEquals(1, PlayerActivity.getViewPager2().getCurrentItem());
        assertEquals("花絮", PlayerFragment.title);
        assertTrue(player().getCurrentPosition() >= 3000);
    }

    @Test
    public void playPagesAreParsedOrRefused() {
        // Detail 3 has a play page the player refuses, shown as a dialog. Its 备用 episode still
        // plays the M3U8.
        open(3);
        says("暂时不支持当前播放接口!");
        tap("知道了");
        click(page(0), "备用");
        plays(M3U8);
        leave();
        open(4);
        plays(MP4);
        // Going offline after detail 4 has loaded makes the next play-page request fail, which
        // must show the dead-interface message.
        offline();
        click(page(0), "正片");
        says("当前接口已失效");
    }

    @Test
    public void previousAndNextStopAtTheEnds() {
        open(13);
        plays(MP4);
        // On the first episode, previous only toasts. Next moves to the M3U8 episode, where next
        // toasts and previous goes back to the MP4.
        button(R.id.player_up);
        assertEquals("当前已是第一集", ShadowToast.getTextOfLatestToast());
        button(R.id.player_down);
        plays(M3U8);
        button(R.id.player_down);
        assertEquals("当前已是最后一集", ShadowToast.getTextOfLatestToast());
        button(R.id.player_up);
        plays(MP4);
    }

    @Test
    public void pickerAndSheetPlayTheChosenInEitherOrder() {
        open(12);
        View main = page(0);
        // px reverses the episode order, so the playing 第1集 now stands last.
        press(main.findViewById(R.id.px));
        assertEquals("第3集\n第2集\n第1集\n", episodes(0));
        // 第1集 plays and now stands last, so next has nowhere to go
        button(R.id.player_down);
        assertEquals("当前已是最后一集", ShadowToast.getTextOfLatestToast());
        // player_select opens an episode dialog from the controller, and choosing 第2集 plays the
        // MP4.
        button(R.id.player_select);
        tap("第2集");
        plays(MP4);
        // line1 opens the episode sheet, which has its own px. Picking an episode from the sheet
        // must also close it.
        press(main.findViewById(R.id.line1));
        View sheet = dialog();
        press(sheet.findViewById(R.id.px));
        assertTrue(TestSupport.texts(sheet).endsWith("第3集\n第2集\n第1集\n"));
        click(sheet, "第1集");
        plays(M3U8);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void endPlaysNextThenOffersReplay() {
        // With 1-second media the episodes end quickly. Detail 13 plays the MP4, moves on to the
        // M3U8, and at the end of the last episode a dialog offers replay or exit.
        media(1000);
        open(13);
        plays(MP4);
        plays(M3U8);
        tap("重新播放");
        plays(MP4);
        plays(M3U8);
        tap("退出");
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void kernelSettingPicksExoOrSystemPlayer() throws Exception {
        // Reads BaseVideoView's private mMediaPlayer to see which engine the 播放内核 setting chose:
        // true must give ExoMediaPlayer and false AndroidMediaPlayer.
        Field f = BaseVideoView.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        KV.setMMKV("播放内核", true);
        open(6);
        plays(M3U8);
        assertTrue(f.get(player()) instanceof ExoMediaPlayer);
        leave();
        KV.setMMKV("播放内核", false);
        open(6);
        plays(M3U8);
        assertTrue(f.get(player()) instanceof AndroidMediaPlayer);
    }

    @Test
    public void longPressPlaysAtTheSetSpeedUntilReleased() {
        KV.setMMKV("播放内核", true);
        KV.setMMKV("speed", 5);
        open(6);
        plays(M3U8);
        // The controller view is two parents above player_up, and the touches go to it.
        View controller = (View) player().findViewById(R.id.player_up).getParent().getParent();
        long t = SystemClock.uptimeMillis();
        controller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 9, 9, 0));
        // After 500 ms held down, the speed must equal the stored speed of 5. The lift restores 1.
        advance(500);
        assertEquals(5, player().getSpeed(), 0);
        controller.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 9, 9, 0));
        assertEquals(1, player().getSpeed(), 0);
    }

    @Test
    public void shortDramaGetsTallPlayer() {
        // Heights are compared in px after truncation. Detail 19 needs 550 dp and detail 13 needs
        // 200 dp, so at density 2.0 that is 1100 px and 400 px.
        float dp = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        for (int id : new int[]{19, 13}) {
            open(id);
            plays(MP4);
            assertEquals((int) ((id == 19 ? 550 : 200) * dp), c.get().findViewById(R.id.videolinear).getLayoutParams().height);
            leave();
        }
    }

    @Test
    public void favouriteToggles() {
        PlayerActivity a = open(5);
        // sc toggles the favourite. The sctx icon shows mipmap scs when the favourite is stored
        // and sc when it is not, and the list is checked after leave().
        a.findViewById(R.id.sc).performClick();
        leave();
        assertTrue(list("我的收藏").contains("海边的夏天"));
        a = open(5);
        assertEquals(R.mipmap.scs, shadowOf(((ImageView) a.findViewById(R.id.sctx)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.sc).performClick();
        leave();
        assertFalse(list("我的收藏").contains("海边的夏天"));
    }

    @Test
    public void favouriteIsOnlyTheSameAddress() {
        // Favouriting detail 12 must not mark detail 1, because the favourite is matched on the
        // exact address.
        open(12).findViewById(R.id.sc).performClick();
        leave();
        PlayerActivity a = open(1);
        assertEquals(R.mipmap.sc, shadowOf(((ImageView) a.findViewById(R.id.sctx)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.sc).performClick();
        leave();
        assertTrue(list("我的收藏").contains("星河远航"));
    }

    @Test
    public void historyKeepsTheEpisodeReached() {
        open(13);
        // One press of next moves to 第2集, which history records when the page is left.
        button(R.id.player_down);
        leave();
        assertTrue(list("播放历史").contains("都市之光\n上次看到: 第2集\n"));
    }

    /** The page's title (the player's controller has a view of the same id). */
    private static String title(PlayerActivity a) {
        // title is looked up beside jianjie_view, because a top-level lookup could find the
        // controller's view first.
        return ((TextView) ((View) a.findViewById(R.id.jianjie_view).getParent()).findViewById(R.id.title)).getText().toString();
    }

    private String list(String name) {
        // Builds a fresh ListActivity by name and returns the texts of its RecyclerView.
        ListActivity l = Robolectric.buildActivity(ListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("name", name)).setup().get();
        TestSupport.idle(300);
        return TestSupport.texts(l.findViewById(R.id.byrecy));
    }

    @Test
    public void shareCopiesPlayAddress() {
        PlayerActivity a = open(6);
        plays(M3U8);
        a.findViewById(R.id.fx).performClick();
        // The clipboard must hold the playing M3U8 address, not the detail address.
        assertEquals(M3U8, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void failingDetailShowsErrorAndTapRetries() {
        // Requests fail while the page opens, then online() restores them. The wifi error view
        // must show, a pause and resume must save no progress for the failed detail, and tapping
        // pressedlinear retries the load.
        offline();
        PlayerActivity a = open(1);
        online();
        assertTrue(a.findViewById(com.fenlalor.tools.R.id.void_wifi).isShown());
        c.pause().resume();
        assertFalse(KV.isContainsMMKVKey(detail(1) + " Progress"));
        a.findViewById(com.fenlalor.tools.R.id.pressedlinear).performClick();
        plays(M3U8);
        assertEquals("星河远航", title(a));
    }

    @Test
    public void sourcesSplitOnTheNoteLiterally() {
        // Each case is the input, then =, then the expected parts joined by |. For example, "$$$$"
        // splits on the first $$$ into "" and "$", so the separator is matched literally and not
        // as a regex. "a$$$" shows that a trailing empty part is kept.
        for (String k : new String[]{"a$$$b$$$c=a|b|c", "a$$$=a|", "$$$$=|$", "a$b=a$b"}) {
            String in = k.substring(0, k.indexOf('='));
            assertEquals(k, in + "=" + String.join("|", PlayerActivity.splitString(in, "$$$")));
        }
    }

    @Test
    public void singleUrlWithEmptyNoteIsOneEpisode() {
        // Detail 2 has one URL with an empty note: the tab must read mp4 and the single episode
        // 正片.
        PlayerActivity a = open(2);
        plays(MP4);
        assertEquals("mp4\n", TestSupport.texts(a.findViewById(R.id.tablayout)));
        assertEquals("正片\n", episodes(0));
    }
}
