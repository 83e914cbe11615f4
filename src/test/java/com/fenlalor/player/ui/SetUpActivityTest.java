/*
 * Checks that the settings screen saves each choice through UaoanMMKV and shows it again after a
 * rebuild. It also checks that the screen sizes and clears Glide's photo cache and that its link
 * rows start activities. One test walks through these steps in order on a single activity, then
 * builds a fresh activity to read back the saved values.
 */
package com.fenlalor.player.ui;

import static com.fenlalor.player.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetUpActivityTest {
    /**
     * Reads the same stored settings the activity writes, so the assertions see what was saved
     * rather than only what is on screen.
     */
    private final UaoanMMKV kv = new UaoanMMKV();
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the button of the dialog it shows. */
    private static void choose(Activity a, int row, String button) {
        // The row click must come first, because dialog() looks up the dialog that this click
        // shows.
        a.findViewById(row).performClick();
        tap(dialog(), button).performClick();
    }

    /**
     * Robolectric gives back started intents newest first and removes each one, so two calls give
     * the last intent and then the one before it.
     */
    private String next() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsPersistAndRowsOpenScreens() throws Exception {
        Glide.tearDown(); // Glide outlives the app of an earlier test, and its cache folder
        // Stored before the activity is built, so the switch must come up checked from the saved
        // value alone.
        kv.setMMKV("18+", true);
        File cached = new File(Glide.getPhotoCacheDir(app), "x");
        // 1572864 bytes is 1.5 × 1024 × 1024, which the cache row must show as 1.5MB.
        Files.write(cached.toPath(), new byte[1572864]);
        Activity a = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        Switch sex = a.findViewById(R.id.sex_switch);
        assertTrue(sex.isChecked());
        // Cleared before each toggle, so the assertion that follows shows that this toggle set
        // App.sex.
        App.sex = false;
        a.findViewById(R.id.sex).performClick();
        assertFalse(sex.isChecked() || kv.getMMKVBoolean("18+"));
        assertTrue(App.sex);
        App.sex = false;
        sex.performClick();
        assertTrue(kv.getMMKVBoolean("18+") && App.sex);

        choose(a, R.id.player_xr, "系统播放器");
        choose(a, R.id.player_speed, "5.0x");
        assertEquals(5, kv.getMMKVInt("speed"));
        choose(a, R.id.down_linear, "IDM+");
        // Because IDM+ is not installed, choosing it shows a notice instead, and the stored
        // download value stays empty.
        assertTrue(texts(dialog()).contains("您还未安装IDM+"));
        assertEquals("", kv.getMMKVString("down"));
        choose(a, R.id.down_linear, "内置");

        assertEquals("1.5MB", text(a, R.id.glide_text));
        a.findViewById(R.id.glide).performClick();
        assertEquals("0.0MB", text(a, R.id.glide_text));
        // The label drops to 0.0MB at once, but the file goes later, so the test polls for up to
        // 10 s.
        waitFor(() -> !cached.exists(), 10000);

        a.findViewById(R.id.link_setup).performClick();
        a.findViewById(R.id.url_link_setup).performClick();
        assertEquals(DataUrlActivity.class.getName() + LinkSetUpActivity.class.getName(), next() + next()); // last first

        // A fresh activity must show the values saved above: the switch on, the system player,
        // 5.0x and the built-in downloader.
        a = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        assertEquals("true 系统播放器 5.0x 内置", ((Switch) a.findViewById(R.id.sex_switch)).isChecked() + " "
                + text(a, R.id.player_xr_text) + " " + text(a, R.id.player_speed_text) + " " + text(a, R.id.down_text));
    }
}
