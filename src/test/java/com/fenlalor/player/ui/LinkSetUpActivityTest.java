/*
 * Exercises the screen that manages API links: the built-in official entry, adding links through a
 * dialog, switching between links and deleting them. Static helpers walk the shown view tree
 * (views), click by visible label (click, fill), wait for toasts, index the RecyclerView rows by
 * their name text and simulate a real long press. Several of these helpers are reused by other
 * test classes in the package. The interfaces test needs both the shared stub server and a second
 * StubServer on port 8779. It opens the screen only after a first MainActivity start has seeded
 * the settings.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.dialog;
import static com.fenlalor.player.TestSupport.BASE;
import static com.fenlalor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.app.App;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LinkSetUpActivityTest {
    /**
     * Settings accessor the tests use to seed stored keys before a screen opens and to read what
     * the screen wrote.
     */
    static final UaoanMMKV KV = new UaoanMMKV();

    /** The first start (it seeds the settings), then the settings row that opens a screen. */
    static Activity open(int row, boolean first) throws Exception {
        // With first set, the stub server is started and MainActivity runs until it starts its
        // next activity, waiting up to 10 seconds. Later calls skip this and only reopen the
        // settings screen.
        if (first) {
            TestSupport.startServer();
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 10000);
        }
        // The row is clicked on a fresh SetUpActivity, and the activity it starts is returned,
        // waited for up to 5 seconds.
        Robolectric.buildActivity(SetUpActivity.class).setup().get().findViewById(row).performClick();
        return TestSupport.nextActivity(5000);
    }

    static List<TextView> views(View v, List<TextView> out) {
        // Depth-first, parent before children, so out holds shown TextViews in layout order.
        // Children of a hidden group are still walked, but none of them count as shown.
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Clicks the clickable view holding the first shown text label (a picker row: up to its date). */
    static void click(View root, String label) {
        for (TextView t : views(root, new ArrayList<>())) {
            // v starts at the label and climbs through parents until it reaches a view with a
            // click listener, which is the view clicked.
            View v = t;
            // Only the text before the first double space is compared, so a row reading "备用"
            // followed by two spaces and more text matches "备用".
            if (!t.getText().toString().split("  ")[0].equals(label)) continue;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            TestSupport.idle(30);
            return;
        }
        // Reached only when no shown text matches the label.
        throw new AssertionError("no " + label);
    }

    /** Types into the latest dialog's fields in order, then clicks ok. */
    static void fill(String ok, String... texts) {
        int i = 0;
        // EditTexts are filled in layout order from texts in sequence. More fields than texts
        // would throw ArrayIndexOutOfBoundsException.
        for (TextView t : views(dialog(), new ArrayList<>())) if (t instanceof EditText) t.setText(texts[i++]);
        click(dialog(), ok);
    }

    static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Resetting after a match makes the next toast() wait for a new toast, even when the same
        // text is expected twice in a row.
        ShadowToast.reset();
    }

    /** The list's rows by name, in order. */
    static Map<String, View> rows(Activity a) {
        // Only children currently attached to the RecyclerView are seen, so rows scrolled off
        // screen are missing from the map.
        TestSupport.idle(30);
        RecyclerView rv = a.findViewById(R.id.byrecy);
        Map<String, View> out = new LinkedHashMap<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView n = rv.getChildAt(i).findViewById(R.id.name);
            // Children without a name view are skipped. A repeated name keeps its first place in
            // the LinkedHashMap but maps to the later row.
            if (n != null) out.put(n.getText().toString(), rv.getChildAt(i));
        }
        return out;
    }

    static String names(Activity a) {
        return rows(a).keySet().toString();
    }

    static View row(Activity a, String name) {
        return rows(a).get(name);
    }

    static Switch sw(Activity a, String name) {
        return row(a, name).findViewById(R.id.switchs);
    }

    /** A finger held on v past the long-press time, then lifted. */
    static void hold(View v) {
        // Both events share the down time t. The main looper moves 1000 ms between them so the
        // long-press timeout passes before the finger lifts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PlayerActivityTest.advance(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        PlayerActivityTest.advance(100);
    }

    @Test
    public void interfaces() throws Exception {
        try {
            // A second stub server on 8779 serves the config for the good link. A BindException
            // means it is already up in this JVM.
            StubServer.start(8779, new File("stubs/server"));
        } catch (BindException e) {
            // started by an earlier test of this JVM
        }
        Activity a = open(R.id.link_setup, true);
        // official is the app-name row, api is the link stored by the seeding start, and good is
        // the reachable config that gets added.
        String official = a.getString(R.string.app_name), api = KV.getMMKVString(App.LINK), good = "http://127.0.0.1:8779/config";
        // "all" and App.sex get sentinel values, so the test can tell whether a successful switch
        // rewrote them.
        KV.setMMKV("all", "x");
        App.sex = false;
        assertTrue(sw(a, official).isChecked());
        row(a, official).performClick();
        assertTrue(TestSupport.texts(dialog()).contains("查看接口\n" + official + "\n" + App.url));
        click(dialog(), "关闭");
        // Three links are added: one reachable, one pointing at a path that is not a config, and
        // one at port 1, where nothing listens.
        for (String[] r : new String[][]{{"备用", good}, {"坏", BASE + "/app/notice"}, {"断", "http://127.0.0.1:1/config"}}) {
            a.findViewById(R.id.add).performClick();
            fill("添加", r);
        }
        assertEquals("[" + official + ", 备用, 坏, 断]", names(a));
        // Switching to either broken link must only toast. link, App.LINK, "all" and App.sex must
        // stay as they were, as the next two asserts check.
        for (String bad : new String[]{"坏", "断"}) {
            sw(a, bad).performClick();
            toast("接口错误");
        }
        assertEquals(App.url + api + "x", KV.getMMKVString("link") + KV.getMMKVString(App.LINK) + KV.getMMKVString("all"));
        assertFalse(App.sex);

        // Switching to the good link fetches its config. link becomes good, the first site's API
        // address and name are stored, the full site list is stored, "all" is removed and App.sex
        // turns on.
        sw(a, "备用").performClick();
        waitFor(() -> good.equals(KV.getMMKVString("link")), 10000);
        assertEquals("http://127.0.0.1:8779/site/a/api.php/provide/vod/甲站", KV.getMMKVString(App.LINK) + KV.getMMKVString(App.LINK_NAME));
        assertTrue(KV.getMMKVString(App.LINK_ALL).contains("8779/site/b/") && !KV.isContainsMMKVKey("all") && App.sex);
        assertFalse(sw(a, official).isChecked());

        // The official row refuses deletion with a toast. The added row is deleted after a real
        // long press through hold.
        row(a, official).performLongClick();
        click(dialog(), "删除");
        toast("暂不支持删除官方接口!");
        hold(row(a, "坏"));
        click(dialog(), "删除");
        // Reopening through the settings row, without seeding, shows that the deletion persisted
        // and that 备用 is still the checked link.
        a = open(R.id.link_setup, false);
        assertEquals("[" + official + ", 备用, 断]", names(a));
        assertTrue(sw(a, "备用").isChecked());
    }

    @Test
    public void emptyTableListsTheDefaultAndAddedLinks() {
        // With no rows in the link table, the screen still lists the app-name entry first,
        // followed by whatever is added.
        Activity a = Robolectric.buildActivity(LinkSetUpActivity.class).setup().get();
        a.findViewById(R.id.add).performClick();
        fill("添加", "备用", BASE + "/config");
        assertEquals("[" + a.getString(R.string.app_name) + ", 备用]", names(a));
    }

    @Test
    public void scrollingRebindsRowsWithoutConfiguring() {
        // Thirty stored links, with the last one marked current. Scrolling 40 times by 100 px
        // forces rows to be rebound, and the checked row coming back into view must open no
        // dialog.
        for (int i = 0; i < 30; i++) DB.getTable("link").add(new DBData().set("name", "n" + i).set("url", BASE + "/config?" + i));
        KV.setMMKV("link", BASE + "/config?29");
        Activity a = Robolectric.buildActivity(LinkSetUpActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.byrecy);
        for (int i = 0; i < 40; i++) {
            rv.scrollBy(0, 100);
            TestSupport.idle(10);
        }
        assertTrue(rows(a).containsKey("n29"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
