/*
 * Tests DataUrlActivity's list of data sources, opened through LinkSetUpActivityTest.open and
 * driven with its helpers for rows, switches, fill dialogs and toasts. clean() runs before and
 * after each test, adding an external sdcard dir and deleting bad.lao and the export file along
 * with any parent folders that come up empty. Sources are edited, added, deleted, exported to the
 * AES-sealed file that DataUrlActivity's FILE field names, and imported back; each step is checked
 * against the names shown, the list reopened and the App.LINK_ALL string in the store.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.ui.LinkSetUpActivityTest.click;
import static com.fenlalor.player.TestSupport.dialog;
import static com.fenlalor.player.ui.LinkSetUpActivityTest.fill;
import static com.fenlalor.player.ui.LinkSetUpActivityTest.names;
import static com.fenlalor.player.ui.LinkSetUpActivityTest.row;
import static com.fenlalor.player.ui.LinkSetUpActivityTest.sw;
import static com.fenlalor.player.ui.LinkSetUpActivityTest.toast;
import static com.fenlalor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.provider.Settings;

import com.fenlalor.player.R;
import com.fenlalor.player.TestSupport;
import com.fenlalor.player.app.AES;
import com.fenlalor.player.app.App;
import com.fenlalor.player.file.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataUrlActivityTest {
    /**
     * BAD lies beside the export file, so the import dialog lists it as "📄 bad.lao".
     */
    private static final File FILE = exportFile(), BAD = new File(FILE.getParent(), "bad.lao");

    /** The export path that DataUrlActivity names. */
    private static File exportFile() {
        try {
            java.lang.reflect.Field f = DataUrlActivity.class.getDeclaredField("FILE");
            f.setAccessible(true);
            // Read from a fresh instance, so the test follows whatever path the activity itself
            // uses.
            return new File((String) f.get(new DataUrlActivity()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    @After
    public void clean() {
        ShadowEnvironment.addExternalDir("sdcard");
        BAD.delete();
        // Walks up from the file, deleting each level; stops at the first one that can neither be
        // deleted nor is already gone, such as a folder still holding files.
        for (File f = FILE; f != null && (f.delete() || !f.exists()); ) f = f.getParentFile();
    }

    private static String data() {
        return LinkSetUpActivityTest.KV.getMMKVString(App.LINK_ALL);
    }

    /**
     * Decrypts the export file with the key AESTest uses; unreadable content yields "".
     */
    private static String saved() {
        return AES.decryptString16(FileUtil.readFile(FILE.getPath()), "YOUR_AES_KEY_16B");
    }

    private static Activity open(boolean first) throws Exception {
        return LinkSetUpActivityTest.open(R.id.url_link_setup, first);
    }

    private static void menu(Activity a, String item) {
        a.findViewById(R.id.set).performClick();
        click(dialog(), item);
    }

    /**
     * Tapping a row's switch asks for confirmation before deleting.
     */
    private static void delete(Activity a, String name) {
        sw(a, name).performClick();
        click(dialog(), "删除");
    }

    @Test
    public void dataSources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_DEFAULT leaves all-files access ungranted, so opening shows the 获取权限 prompt.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Activity a = open(true);
        assertTrue(TestSupport.texts(dialog()).contains("获取权限"));
        click(dialog(), "去获取");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        assertEquals("[甲站, 乙站]", names(a));
        row(a, "乙站").performClick();
        fill("修改", "乙二", "");
        // An empty data source is refused with this toast and the row keeps its old values.
        toast("数据源不能为空！");
        row(a, "乙站").performClick();
        fill("修改", "乙二", "127.0.0.1:8765/b2");
        a.findViewById(R.id.add).performClick();
        fill("添加", "丙站", "127.0.0.1:8765/c");
        // The new source goes to the top and the renamed one stays in place.
        assertEquals("[丙站, 甲站, 乙二]", names(a));
        sw(a, "甲站").performClick();
        click(dialog(), "取消");
        // Cancelling the switch dialog leaves the source on.
        assertTrue(sw(a, "甲站").isChecked());
        delete(a, "甲站");
        // Reopening shows what was stored, not just what the list held.
        a = open(false);
        assertEquals("[丙站, 乙二]", names(a));
        assertTrue(TestSupport.texts(row(a, "乙二")).contains("127.0.0.1:8765/b2"));

        menu(a, "导出数据源");
        toast("导出成功");
        String saved = saved();
        // The export decrypts to exactly the stored string.
        assertEquals(data(), saved);
        delete(a, "丙站");
        String left = data();
        // bad.lao holds the decrypted text rather than a sealed one, so importing it fails and
        // leaves names and stored data as they were.
        FileUtil.writeFile(BAD.getPath(), saved);
        menu(a, "导入数据源");
        click(dialog(), "📄 bad.lao");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导入失败"), 10000);
        ShadowToast.reset();
        assertEquals("[乙二]" + left, names(a) + data());
        menu(a, "导入数据源");
        click(dialog(), "📄 tv.lao");
        toast("导入成功");
        // Importing the earlier export brings 丙站 back, and a fresh open shows it.
        assertEquals("[丙站, 乙二]", names(open(false)));

        delete(a, "丙站");
        menu(a, "导出数据源");
        // Exporting over an existing file asks first whether to overwrite.
        assertTrue(TestSupport.texts(dialog()).contains("是否覆盖本地数据源？"));
        click(dialog(), "覆盖");
        assertEquals(data(), saved());
    }

    @Test
    public void deletesTheEditedRow() throws Exception {
        Activity a = open(true);
        row(a, "甲站").performClick();
        fill("修改", "甲二", "127.0.0.1:8765/a2");
        // Deletes by the edited name, so the entry changed just before is the one removed.
        delete(a, "甲二");
        assertEquals("[乙站]", names(a));
        assertEquals("[乙站]", names(open(false)));
    }

    @Test
    public void namingAnUnnamedSourceChangesOnlyIt() throws Exception {
        Activity a = open(true);
        a.findViewById(R.id.add).performClick();
        fill("添加", "", "127.0.0.1:8765/d");
        row(a, "").performClick();
        fill("修改", "丁站", "127.0.0.1:8765/d");
        // Only the unnamed row takes the new name; the other sources are untouched.
        assertEquals("[丁站, 甲站, 乙站]", names(open(false)));
    }

    @Test
    public void cancelClosesThePermissionPrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        open(true);
        click(dialog(), "取消");
        // Cancel dismisses the permission prompt instead of leaving it open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
