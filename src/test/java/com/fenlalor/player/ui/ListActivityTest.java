/*
 * Checks ListActivity for play history and favourites, fed directly from the "ls" and "sc" tables.
 * add() writes a row whose url is the stub /play/ address plus the id. open() builds the activity
 * by list name and returns its decor view, for text search and taps. The history test also covers
 * how the "18+" setting hides a restricted type, the last-watched line read from the url plus "
 * Name" key, opening the player, and both single and bulk deletion.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private static final String U = BASE + "/play/";
    private final UaoanMMKV kv = new UaoanMMKV();

    private static void add(String table, String id, String type) {
        DB.getTable(table).add(new DBData().set("url", U + id).set("name", "片" + id).set("imageUrl", "").set("type", type));
    }

    /** Opens the list as WodeFragment does. */
    private static View open(String name) {
        return Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("name", name)).setup().get().getWindow().getDecorView();
    }

    @Test
    public void historyNewestFirstOpensDeletesOneAndAll() {
        // With "18+" true, the 伦理片 row B must stay out of history. The favourites test below shows
        // such a row with the setting false.
        kv.setMMKV("18+", true);
        add("ls", "A", "电影");
        add("ls", "B", "伦理片");
        add("ls", "C", "电视剧");
        // The key is the item url plus " Name", and its value appears as the "上次看到" line under 片A.
        kv.setMMKV(U + "A Name", "第2集");
        View v = open("播放历史");
        String t = texts(v);
        // C was added last and must appear before A, so the newest row comes first.
        assertTrue(t, t.indexOf("片C") >= 0 && t.indexOf("片C") < t.indexOf("片A") && t.contains("上次看到: 第2集") && !t.contains("片B"));
        tap(v, "片C").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName() + " " + U + "C", next.getComponent().getClassName() + " " + next.getStringExtra("url"));

        // A long press must open the delete dialog and start no activity.
        LinkSetUpActivityTest.hold(tap(v, "片A"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(dialog(), "删除").performClick();
        idle(100);
        assertFalse(texts(v).contains("片A"));
        // Reopening checks that the deletion reached the table, not just the shown list.
        v = open("播放历史");
        t = texts(v);
        assertTrue(t, t.contains("片C") && !t.contains("片A"));

        // The page's own 删除 clears all rows after confirmation. The empty text must show now and
        // again after reopening.
        tap(v, "删除").performClick();
        tap(dialog(), "删除").performClick();
        assertTrue(texts(v).contains("暂无数据"));
        assertTrue(texts(open("播放历史")).contains("暂无数据"));
    }

    @Test
    public void favouritesShowRestrictedTypesWhen18IsOff() {
        kv.setMMKV("18+", false);
        add("sc", "B", "伦理片");
        String t = texts(open("我的收藏"));
        assertTrue(t, t.contains("我的收藏") && t.contains("片B"));
    }
}
