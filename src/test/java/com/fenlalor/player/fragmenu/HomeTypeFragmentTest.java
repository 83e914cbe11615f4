package com.fenlalor.player.fragmenu;

import static com.fenlalor.player.TestSupport.BASE;
import static com.fenlalor.player.TestSupport.texts;
import static com.fenlalor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.app.App;
import com.fenlalor.player.fragmenu.type.TypeListFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.ui.MainActivity;
import com.fenlalor.player.ui.PlayerActivity;
import com.fenlalor.player.ui.SearchActivity;
import com.fenlalor.player.ui.UaoanActivity;
import com.google.android.material.tabs.TabLayout;
import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import me.jingbin.library.ByRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class HomeTypeFragmentTest {
    /**
     * Timeout in milliseconds for every wait in this class.
     */
    private static final int T = 15000;
    /**
     * Writes the settings the app then reads: the 18+ flag and App.LINK.
     */
    private final UaoanMMKV mmkv = new UaoanMMKV();
    /**
     * Controller of the UaoanActivity from the last start(), used to replay lifecycle steps.
     */
    private ActivityController<UaoanActivity> c;

    /**
     * Vod API of one stub site, e.g. api("a") is BASE + "/site/a/api.php/provide/vod/".
     */
    private static String api(String site) {
        return BASE + "/site/" + site + "/api.php/provide/vod/";
    }

    /** The app's start: MainActivity fetches the config (LINK = site a) and opens UaoanActivity. */
    private UaoanActivity start(boolean adult) throws Exception {
        // Besides the server, this rewrites the outside hosts and reports Wi-Fi, so the app does
        // not stop to ask about mobile data.
        TestSupport.startServer();
        // Set before MainActivity is built, since the tab list depends on it: with false,
        // restrictedTypesShowOnlyWith18Off sees a fifth tab.
        mmkv.setMMKV("18+", adult);
        Robolectric.buildActivity(MainActivity.class).setup();
        // One-slot array lets the lambda hand back the intent it polled; each poll takes the
        // intent off the queue.
        Intent[] n = new Intent[1];
        waitFor(() -> (n[0] = next()) != null, T);
        // Robolectric does not launch started activities itself, so UaoanActivity is built here
        // from the intent MainActivity started.
        return (c = Robolectric.buildActivity(UaoanActivity.class, n[0]).setup()).get();
    }

    @After
    public void online() {
        // Drops the dead-port rewrite so a failing test does not leave later tests offline.
        OkGo.setHostRewrite("127.0.0.1", null);
    }

    /**
     * Takes the next started intent off the queue; null when none is waiting.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Tab captions joined by single spaces, e.g. "电影 电视剧 综艺 动漫"; empty until the types arrive.
     */
    private static String tabs(UaoanActivity a) {
        TabLayout t = a.findViewById(R.id.home_tab);
        String s = "";
        for (int i = 0; i < t.getTabCount(); i++) s += t.getTabAt(i).getText() + " ";
        return s.trim();
    }

    /**
     * Depth-first search for the first shown TextView whose text equals text exactly; null when
     * none matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Fails with "timed out" after T ms if the text never shows.
     */
    private static void shows(View v, String text) {
        waitFor(() -> texts(v).contains(text), T);
    }

    /**
     * The title's TextView sits in an item layout right under the list, so two getParent calls
     * reach the RecyclerView; a missing title throws here.
     */
    private static RecyclerView list(View v, String title) {
        return (RecyclerView) find(v, title).getParent().getParent();
    }

    /**
     * Scrolling to the last adapter position is what brings on the next page load in these tests.
     */
    private static void end(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
    }

    /** Taps option in filter row (0 style, 1 zone, 2 year, 3 order) of the category list. */
    private static void pick(View type, int row, String option) {
        ((View) find(((ViewGroup) type.findViewById(R.id.line1)).getChildAt(row), option).getParent()).performClick();
    }

    /**
     * TypeListFragment keeps its last request address in the private field url; the fragment is
     * found through its byrecy view.
     */
    private static String url(View type) throws Exception {
        Field f = TypeListFragment.class.getDeclaredField("url");
        f.setAccessible(true);
        return (String) f.get(FragmentManager.findFragment(type.findViewById(R.id.byrecy)));
    }

    private static View types(UaoanActivity a) {
        ((ViewGroup) a.findViewById(R.id.tabbar)).getChildAt(1).performClick();
        View type = a.findViewById(R.id.type_pager);
        // "山城旧事" is on the first page of the unfiltered movie list, so its showing means the
        // categories have loaded.
        shows(type, "山城旧事");
        return type;
    }

    @Test
    public void homeListsTheInterfacesCategoriesAndOpensATitle() throws Exception {
        UaoanActivity a = start(true);
        View pager = a.findViewById(R.id.home_pager);
        TabLayout tabs = a.findViewById(R.id.home_tab);
        // The tab list stays empty until the interface's categories arrive.
        waitFor(() -> !tabs(a).isEmpty(), T);
        assertEquals("电影 电视剧 综艺 动漫", tabs(a));
        shows(pager, "星河远航");
        RecyclerView rv = list(pager, "星河远航");
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        tabs.getTabAt(1).view.performClick();
        shows(pager, "大江南北");
        // Changing tab replaces the list instead of adding to it.
        assertFalse(texts(pager).contains("星河远航"));
        ((View) find(pager, "大江南北").getParent()).performClick();
        Intent i = next();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // A tap starts PlayerActivity with the videolist query for that title's id on the current
        // interface, here id 12 on site a.
        assertEquals(api("a") + "?ac=videolist&ids=12", i.getStringExtra("url"));
        // Going back to tab 0 installs a new adapter; waiting for the change keeps the checks off
        // the old list.
        Object old = rv.getAdapter();
        tabs.getTabAt(0).view.performClick();
        waitFor(() -> rv.getAdapter() != old, T);
        shows(pager, "星河远航");
        assertEquals(1, ((ByRecyclerView) rv).topCount());
        a.findViewById(R.id.home_search).performClick();
        // The search button opens a search with an empty name.
        assertEquals("", next().getStringExtra("name"));

        // With App.LINK on site b, App.sex true and a full pause-stop-restart cycle, the activity
        // reloads its tabs from the new interface.
        mmkv.setMMKV(App.LINK, api("b"));
        App.sex = true;
        c.pause().stop().restart().start().resume();
        waitFor(() -> tabs(a).equals("电影 电视剧 动漫 短剧"), T);
        shows(pager, "雪夜归人");
    }

    @Test
    public void homePagesToTheEndAndRetriesAfterAnError() throws Exception {
        UaoanActivity a = start(true);
        View pager = a.findViewById(R.id.home_pager);
        shows(pager, "星河远航");
        // "机器之心" only comes with a later page.
        assertFalse(texts(pager).contains("机器之心"));
        end(list(pager, "星河远航"));
        shows(pager, "冰原求生");
        end(list(pager, "冰原求生"));
        // Paging stops with this end row after the last page.
        shows(pager, "没有更多数据了");

        // Site x makes the tab's load fail; pointing back at site a before tapping the retry row
        // lets the retry succeed.
        mmkv.setMMKV(App.LINK, api("x"));
        ((TabLayout) a.findViewById(R.id.home_tab)).getTabAt(1).view.performClick();
        shows(pager, "加载失败，点击重试");
        mmkv.setMMKV(App.LINK, api("a"));
        ((View) find(pager, "加载失败，点击重试").getParent()).performClick();
        shows(pager, "大江南北");
    }

    @Test
    public void restrictedTypesShowOnlyWith18Off() throws Exception {
        UaoanActivity a = start(false);
        waitFor(() -> tabs(a).equals("电影 电视剧 综艺 动漫 伦理片"), T);
        ((TabLayout) a.findViewById(R.id.home_tab)).getTabAt(4).view.performClick();
        shows(a.findViewById(R.id.home_pager), "禁忌之恋");
    }

    @Test
    public void categoriesListFilterAndSearchATitle() throws Exception {
        View type = types(start(true));
        assertEquals(BASE + "/typelist?cat=movie", TypeFragment.url);
        String t = texts(type);
        // Five pieces from the split mean four "全部" options, one per filter row.
        assertEquals(5, t.split("全部").length);
        assertTrue(t.contains("美国") && t.contains("热门") && t.contains("2023\n星河远航"));
        ImageView pic = ((View) find(type, "星河远航").getParent()).findViewById(R.id.tx);
        // The cover image arrives asynchronously, after the text.
        waitFor(() -> pic.getDrawable() != null, T);
        pick(type, 1, "美国");
        waitFor(() -> !texts(type).contains("山城旧事"), T);
        shows(type, "机器之心");
        // two loads at once list each title once, and a resume keeps the pick
        pick(type, 1, "美国");
        pick(type, 1, "美国");
        TestSupport.idle(1000);
        String twice = texts(type);
        // Equal first and last index means the title is listed once.
        assertEquals(twice.indexOf("星河远航"), twice.lastIndexOf("星河远航"));
        c.pause().resume();
        TestSupport.idle(1000);
        // "山城旧事" staying hidden shows the zone pick 美国 still applies.
        assertFalse(texts(type).contains("山城旧事"));
        pick(type, 1, "全部");
        shows(type, "山城旧事");
        ((TabLayout) type.getRootView().findViewById(R.id.type_tab)).getTabAt(1).view.performClick();
        shows(type, "大江南北");
        // The tv tab switches the category address to cat=tv.
        assertEquals(BASE + "/typelist?cat=tv", TypeFragment.url);
        ((View) find(type, "大江南北").getParent()).performClick();
        Intent i = next();
        assertEquals("大江南北", i.getStringExtra("name"));
        // The tapped title's name rides on the intent, and a SearchActivity built from it lists
        // that title.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        shows(s.findViewById(R.id.pager), "大江南北");
    }

    @Test
    public void filterUrlKeepsThePicksAcrossPagesAndRestartsAtZero() throws Exception {
        View type = types(start(true));
        RecyclerView rv = list(type, "山城旧事");
        // the failed page 2 is asked for again, not page 3
        OkGo.setHostRewrite("127.0.0.1", "http://127.0.0.1:9");
        end(rv);
        shows(type, "加载失败，点击重试");
        online();
        find(type, "加载失败，点击重试").performClick();
        shows(type, "没有更多数据了");
        // start=25 with len=25 is the second page, the first being start=0; filters are still
        // empty.
        assertTrue(url(type).endsWith("&start=25&len=25&style=&zone=&year=&order="));
        // Back to the top, where the filter rows are.
        rv.scrollToPosition(0);
        shows(type, "美国");
        pick(type, 1, "美国");
        shows(type, "机器之心");
        pick(type, 2, "2023");
        // Adding year 2023 to zone 美国 drops "机器之心" and keeps "星河远航".
        waitFor(() -> !texts(type).contains("机器之心"), T);
        shows(type, "星河远航");
        end(rv);
        shows(type, "没有更多数据了");
        // Paging restarted at 0 after the picks, so reaching the end again asks for start=25, now
        // with both picks in the query.
        assertEquals(BASE + "/typelist?cat=movie&start=25&len=25&style=&zone=美国&year=2023&order=", url(type));
    }
}
