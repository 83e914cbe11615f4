/*
 * Shows every download task of VideoDownloadManager in a RecyclerView that shares its items list
 * with VideoDownloadListAdapter. reload fetches the full list from the manager, replaces items and
 * notifies the adapter. refresh redraws only the row of a reported task and falls back to reload
 * when that task is not in the list. The manager holds one global listener. This screen installs
 * its own in onResume and swaps in a plain DownloadListener in onPause. addVideoTaskItem is the
 * static entry point for queuing a new download.
 */
package com.fenlalor.videodownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.listener.DownloadListener;
import com.jeffmony.downloader.model.VideoTaskItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The download list: every task with its title, size, progress and state, kept up to date by the
 * download manager's listener while this screen is open.
 */
public class VideoDownloadListActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list object, so every change to it must be followed by a notify
     * call.
     */
    private final List<VideoTaskItem> items = new ArrayList<>();
    private VideoDownloadListAdapter adapter;
    private View empty;

    public void StartDownloadActivity(Activity activity) {
        activity.startActivity(new Intent(activity, VideoDownloadListActivity.class));
    }

    /** Adds a task and starts it (queued when the concurrent count is reached). */
    public static void addVideoTaskItem(String url, String coverUrl, String title) {
        // The URL given here is what the adapter later uses to pause, resume or delete the task.
        VideoDownloadManager.getInstance().startDownload(new VideoTaskItem(url, coverUrl, title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_m3u8);
        findViewById(R.id.kp1).setOnClickListener(v -> finish());
        empty = findViewById(R.id.ws);
        RecyclerView recyclerView = findViewById(R.id.lb1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoDownloadListAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    // Listens only while the screen is in front (another list screen may open over this one).
    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume because no events arrive while the screen is
        // paused.
        reload();
        VideoDownloadManager.getInstance().setGlobalDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadDefault(VideoTaskItem item) {
                // A task returning to its default state, for example after a delete, can change
                // the list's size, so the whole list is fetched again.
                reload();
            }

            @Override
            public void onDownloadPending(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadPrepare(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadStart(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadProgress(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadPause(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadError(VideoTaskItem item) {
                refresh(item);
            }

            @Override
            public void onDownloadSuccess(VideoTaskItem item) {
                refresh(item);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A listener that does nothing replaces this one, so the manager stops calling into a
        // screen that is not in front.
        VideoDownloadManager.getInstance().setGlobalDownloadListener(new DownloadListener());
    }

    private void reload() {
        VideoDownloadManager.getInstance().fetchDownloadItems(list -> {
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            // The empty view ws shows only when the manager returns no tasks.
            empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void refresh(VideoTaskItem item) {
        // indexOf relies on VideoTaskItem.equals to find the reported task's row; -1 means the
        // task is not in the list yet.
        int i = items.indexOf(item);
        if (i < 0) reload();
        else adapter.notifyItemChanged(i);
    }
}
