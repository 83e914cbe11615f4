/*
 * Tests SearchActivity over the two stub sites, after config() has run a MainActivity start that
 * seeds links and sites. open() builds the activity with an initial query extra. tab() waits until
 * the ViewPager2 page fragment tagged "f" plus n lists the expected number of titles, then checks
 * the texts stay the same after more idling. The tests cover the empty-query toast, suggestion
 * cards, result tabs per site, opening the player, search history labels and their deletion, the
 * kept site selection, and filtering by the 18+ setting.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.dialog;
import static com.fenlalor.player.TestSupport.texts;
import static com.fenlalor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final UaoanMMKV mmkv = new UaoanMMKV();
    private ActivityController<SearchActivity> ctrl;
    private SearchActivity a;

    @Before
    public void config() throws Exception {
        TestSupport.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 seconds for MainActivity to start its next activity, which the
        // first-start test ties to a successful config fetch.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 10000);
    }

    private void open(String name) {
        ctrl = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("name", name)).setup();
        a = ctrl.get();
    }

    /** Clicks the view that handles clicks on the shown text under root. */
    private static void click(View root, String text) {
        // Idles before and after the click, so the text is laid out first and the click's work has
        // run afterwards.
        TestSupport.idle(300);
        TestSupport.tap(root, text).performClick();
        TestSupport.idle(300);
    }

    private View id(int id) {
        return a.findViewById(id);
    }

    /** The texts of tab n's page once it lists count titles (each title holds "之"). */
    private String tab(int n, int count) {
        // The one-element array lets the lambda keep the texts it matched.
        String[] t = new String[1];
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + n);
            // Counting 之 counts titles. split with limit -1 keeps trailing empty parts, so n
            // occurrences give n+1 parts; for example, "机器之心\n星之子" splits into 3, giving 2.
            return f != null && f.getView() != null && (t[0] = texts(f.getView())).split("之", -1).length - 1 == count;
        }, 10000);
        // After another second the page must still show the same texts, so late or duplicated
        // results fail the test.
        TestSupport.idle(1000);
        assertEquals(t[0], texts(a.getSupportFragmentManager().findFragmentByTag("f" + n).getView()));
        return t[0];
    }

    /** The tab picker (zk) moves to the named tab. */
    private void pick(String tab) {
        // zk opens the tab picker dialog, and the named entry is clicked in it.
        id(R.id.zk).performClick();
        click(dialog(), tab);
    }

    private static void has(String text, String... parts) {
        // Each part is checked on its own, so the order of results is not asserted. The whole text
        // is the failure message.
        for (String p : parts) assertTrue(text, text.contains(p));
    }

    private void edit(String q) {
        ((EditText) id(R.id.edit)).setText(q);
    }

    @Test
    public void searchShowsTabsAndOpensPlayer() {
        open("");
        // An empty query only toasts. card3 fills with site content by itself, and card1 reacts to
        // the typed text.
        id(R.id.search).performClick();
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
        waitFor(() -> texts(id(R.id.card3)).contains("闪婚总裁"), 10000);
        edit("之");
        waitFor(() -> texts(id(R.id.card1)).contains("星之子"), 10000);
        id(R.id.search).performClick();
        // The tabs are 全部 followed by one tab per selected site.
        assertEquals("全部\n甲站\n乙站\n", texts(id(R.id.tabbar)));
        has(tab(0, 5), "甲站\n机器之心", "乙站\n机器之心", "甲站\n都市之光", "乙站\n星之子", "乙站\n重生之逆袭");
        click(id(R.id.pager), "星之子");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries site b's detail address for id 18.
        assertTrue(play.getStringExtra("url").endsWith("/site/b/api.php/provide/vod/?ac=videolist&ids=18"));
        // coming back from the player lists each result once
        ctrl.pause().stop().restart().resume();
        TestSupport.idle(1500);
        tab(0, 5);
        pick("乙站");
        // 乙站 is pager item 2, after 全部 and 甲站.
        assertEquals(2, ((ViewPager2) id(R.id.pager)).getCurrentItem());
        has(tab(2, 3), "电影\n机器之心", "动漫\n星之子", "短剧\n重生之逆袭");
        // x returns to the history labels, which must hold only the query 之.
        id(R.id.x).performClick();
        assertEquals("之\n", texts(id(R.id.stackLabelView)));
    }

    @Test
    public void historyLabelsSearchAgainAndDelete() {
        // Opening with 星之 searches and records it. Searching 机器之 then puts that label first,
        // newest first.
        open("星之");
        edit("机器之");
        id(R.id.search).performClick();
        id(R.id.x).performClick();
        View labels = id(R.id.stackLabelView);
        assertEquals("机器之\n星之\n", texts(labels));
        click(labels, "星之");
        assertEquals("星之", ((EditText) id(R.id.edit)).getText().toString());
        has(tab(0, 1), "乙站\n星之子");
        id(R.id.x).performClick();
        // Searching 星之 again adds a new label in front, so the same query appears twice.
        assertEquals("星之\n机器之\n星之\n", texts(labels));
        // dele switches on delete mode, where each label ends in two spaces and ×. Clicking one
        // label removes only that label.
        id(R.id.dele).performClick();
        click(labels, "机器之  ×");
        assertEquals("星之  ×\n星之  ×\n", texts(labels));
        // A long press on dele asks to delete everything. Afterwards card2 stays hidden, also on a
        // fresh open.
        id(R.id.dele).performLongClick();
        click(dialog(), "删除");
        assertFalse(id(R.id.card2).isShown());
        open("");
        assertFalse(id(R.id.card2).isShown());
    }

    @Test
    public void siteSelectionIsKeptAndOrdersTheTabs() {
        open("");
        // set opens the site choice. Clicking 甲站 deselects it, and the choice must carry over to
        // the next open.
        id(R.id.set).performClick();
        click(dialog(), "甲站");
        open("之");
        assertEquals("全部\n乙站\n", texts(id(R.id.tabbar)));
        assertFalse(tab(0, 3).contains("甲站"));
        pick("乙站");
        has(tab(1, 3), "动漫\n星之子", "短剧\n重生之逆袭");
        id(R.id.set).performClick();
        // With no site selected, search only toasts. Reselecting 甲站, or all sites, gives the
        // matching tabs.
        click(dialog(), "全不选");
        id(R.id.search).performClick();
        assertEquals("当前没有选择接口", ShadowToast.getTextOfLatestToast());
        click(dialog(), "甲站");
        id(R.id.search).performClick();
        assertEquals("全部\n甲站\n", texts(id(R.id.tabbar)));
        click(dialog(), "全选");
        id(R.id.search).performClick();
        assertEquals("全部\n甲站\n乙站\n", texts(id(R.id.tabbar)));
    }

    @Test
    public void adultFilterHidesRestrictedTypes() {
        // With 18+ false, the 伦理片 title 禁忌之恋 appears, with 6 results in all and 3 on 甲站. Setting
        // 18+ true and searching again removes it, leaving 2 on 甲站.
        mmkv.setMMKV("18+", false);
        open("之");
        has(tab(0, 6), "甲站\n禁忌之恋");
        pick("甲站");
        has(tab(1, 3), "伦理片\n禁忌之恋");
        mmkv.setMMKV("18+", true);
        id(R.id.search).performClick();
        pick("甲站");
        assertFalse(tab(1, 2).contains("禁忌之恋"));
    }
}
