/*
 * Checks the download list screen against the stub download manager and the shared test server.
 * Rows must show each task's title, address, size, percent and state, and a tap pauses or resumes
 * a task. Failures must show, and deleting must remove a task's folder. Finished tasks and their
 * local playlist must come back after the application is created again. Rows are laid out by hand
 * so their text can be read between looper runs.
 */
package com.fenlalor.videodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlalor.player.TestSupport;
import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.model.VideoTaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadListActivityTest {
    /**
     * The media base on the test server; every task address below is built from it.
     */
    private static final String M = TestSupport.BASE + "/media/";
    private Activity list;

    private void open(String... urls) throws Exception {
        // Starts the server first, so tasks can begin downloading as soon as they are added.
        TestSupport.startServer();
        list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().get();
        for (String u : urls) VideoDownloadListActivity.addVideoTaskItem(M + u, M + "p1.png", u);
    }

    /** Row i of the list, laid out now (without running the looper). */
    static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.lb1);
        // Measuring and laying out at a fixed 720 by 2000 makes the RecyclerView bind its visible
        // rows now.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        // When row i is not bound yet, the whole list is returned, so text checks fail and waitRow
        // keeps polling.
        return h == null ? rv : h.itemView;
    }

    public static View waitRow(Activity a, int i, String text) {
        TestSupport.waitFor(() -> TestSupport.texts(row(a, i)).contains(text), 10000);
        return row(a, i);
    }

    private String text(int i) {
        return TestSupport.texts(row(list, i));
    }

    @Test
    public void listShowsEveryTaskAndPausesAndResumes() throws Exception {
        // v.mp4?2 is the same file under another address, so it becomes a separate task; none.mp4
        // is expected to fail.
        open("v.mp4", "hls/index.m3u8", "v.mp4?2", "none.mp4");
        assertTrue(text(0).startsWith("v.mp4\n" + M + "v.mp4\n0.0MB\n0.0%\n准备中"));
        assertTrue(text(2).contains("准备中"));
        // The fourth task waits while the others prepare, so the test relies on three downloads
        // running at once.
        assertTrue(text(3).contains("等待中"));
        row(list, 0).performClick();
        assertTrue(text(0).contains("已暂停"));
        // Pausing row 0 frees a slot, so the waiting none.mp4 starts. The paused task is not
        // started again until it is tapped.
        waitRow(list, 1, "已完成");
        waitRow(list, 2, "已完成");
        waitRow(list, 3, "下载失败");
        assertTrue(text(0).contains("已暂停"));
        row(list, 0).performClick();
        assertTrue(text(0).contains("准备中"));
        waitRow(list, 0, "已完成");
        assertTrue(text(0).contains("100.0%"));
        assertEquals(100, ((ProgressBar) row(list, 0).findViewById(R.id.jdt1)).getProgress());
    }

    @Test
    public void deleteRemovesFilesAndTheListOutlivesARestart() throws Exception {
        open("hls/index.m3u8", "v.mp4");
        waitRow(list, 0, "已完成");
        // kp1 opens a confirmation dialog, and the file must still exist until the dialog's ok
        // button is pressed.
        waitRow(list, 1, "已完成").findViewById(R.id.kp1).performClick();
        // Index 1 is v.mp4, because the task list keeps the order in which tasks were added.
        File mp4 = new File(tasks().get(1).getFilePath());
        assertTrue(mp4.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Deleting with files removes the task's whole folder, not just the video.
        assertFalse(mp4.getParentFile().exists());

        // The application's onCreate runs again, and the list is reopened with no new tasks, so
        // only what was saved can appear.
        RuntimeEnvironment.getApplication().onCreate();
        open();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lb1)).getAdapter().getItemCount());
        assertTrue(text(0).contains("hls/index.m3u8"));
        assertTrue(text(0).contains("已完成"));
        // The local playlist keeps its tag lines and replaces each segment with the path of its
        // downloaded copy.
        List<String> local = Files.readAllLines(new File(tasks().get(0).getFilePath()).toPath());
        int n = 0;
        for (String l : local) {
            if (!l.startsWith("#")) {
                assertArrayEquals(l, Files.readAllBytes(new File("stubs/server/media/hls/s" + n++ + ".ts").toPath()), Files.readAllBytes(new File(l).toPath()));
            }
        }
        // The playlist has three segments, s0.ts to s2.ts, and each one was matched byte for byte
        // above.
        assertEquals(3, n);
    }

    public static List<VideoTaskItem> tasks() {
        List<VideoTaskItem> out = new ArrayList<>();
        // The stub manager calls back before returning, so the list is already filled when it is
        // returned.
        VideoDownloadManager.getInstance().fetchDownloadItems(out::addAll);
        return out;
    }
}
