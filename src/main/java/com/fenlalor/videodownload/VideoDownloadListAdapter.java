/*
 * Binds each VideoTaskItem of the shared list to a down_item row showing title, URL, downloaded
 * and total size, a percent bar and a state label. A tap reads the task's state at tap time. A
 * finished task is opened, a paused or failed one resumed, and any other paused. Every manager
 * call names the task by its URL. Opening goes through the static DownItem callback set with
 * setDownloadCallback, or else starts FileVideoActivity by class name. Delete asks for
 * confirmation in a UaoanDialog first.
 */
package com.fenlalor.videodownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenlalor.player.dialog.UaoanDialog;
import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.model.VideoTaskItem;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the download list. A tap pauses a running task, resumes a paused or failed one and opens
 * a finished one through the callback; the delete button removes the task and its files.
 */
public class VideoDownloadListAdapter extends RecyclerView.Adapter<VideoDownloadListAdapter.Holder> {
    /**
     * Because the field is static, one callback serves every adapter and stays set after the
     * screen that installed it is gone.
     */
    private static DownItem downItem;
    private final Activity activity;
    private final List<VideoTaskItem> items;

    public interface DownItem {
        void onclick(String text, String url);
    }

    public static void setDownloadCallback(DownItem callback) {
        downItem = callback;
    }

    VideoDownloadListAdapter(Activity activity, List<VideoTaskItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.down_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        VideoTaskItem it = items.get(position);
        VideoDownloadManager manager = VideoDownloadManager.getInstance();
        h.title.setText(it.getTitle());
        h.url.setText(it.getUrl());
        // For example, 5242880 of 10485760 bytes reads 5.0MB / 10.0MB; with a total of 0, only
        // 5.0MB is shown.
        h.size.setText(mb(it.getDownloadSize()) + (it.getTotalSize() > 0 ? " / " + mb(it.getTotalSize()) : ""));
        // The bar gets the whole percent with the fraction cut off, while the label keeps one
        // decimal: 42.57 gives 42 and 42.6%.
        h.bar.setProgress((int) it.getPercent());
        h.progress.setText(String.format(Locale.US, "%.1f%%", it.getPercent()));
        h.state.setText(state(it.getTaskState()));
        Glide.with(activity).load(it.getCoverUrl()).into(h.cover);
        h.card.setOnClickListener(v -> {
            // The state is read at tap time, not at bind time, so a row that has not been redrawn
            // yet still acts on the current state.
            int s = it.getTaskState();
            if (s == VideoTaskItem.SUCCESS) {
                if (downItem != null) {
                    // The callback receives the title and the local file path, not the download
                    // URL.
                    downItem.onclick(it.getTitle(), it.getFilePath());
                } else {
                    // Opened from 我的 before any play page set the callback: the same screen, by name.
                    activity.startActivity(new Intent().setClassName(activity, "com.fenlalor.player.ui.FileVideoActivity")
                            .putExtra("name", it.getTitle()).putExtra("url", it.getFilePath()));
                }
            } else if (s == VideoTaskItem.PAUSE || s == VideoTaskItem.ERROR) {
                manager.resumeDownload(it.getUrl());
            } else {
                // Pending, preparing, starting, downloading and any unknown state all lead here
                // and pause the task.
                manager.pauseDownloadTask(it.getUrl());
            }
        });
        h.delete.setOnClickListener(v -> new UaoanDialog().Dialog(activity).setTitle("删除下载")
                .setMessage("删除“" + it.getTitle() + "”及其已下载的文件？")
                .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog dialog) {
                        // The manager reports the removal and the list activity reloads.
                        manager.deleteVideoTask(it.getUrl(), true);
                        dialog.dismiss();
                    }
                }).show());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static String mb(long bytes) {
        // One MB is 1048576 bytes; for example, 1572864 bytes gives 1.5MB.
        return String.format(Locale.US, "%.1fMB", bytes / 1048576f);
    }

    private static String state(int state) {
        switch (state) {
            case VideoTaskItem.PENDING: return "等待中";
            case VideoTaskItem.PREPARE: return "准备中";
            // START and DOWNLOADING share one label, and an unknown state shows empty text.
            case VideoTaskItem.START:
            case VideoTaskItem.DOWNLOADING: return "下载中";
            case VideoTaskItem.PAUSE: return "已暂停";
            case VideoTaskItem.ERROR: return "下载失败";
            case VideoTaskItem.SUCCESS: return "已完成";
            default: return "";
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View card, delete;
        final TextView title, url, size, progress, state;
        final ProgressBar bar;
        final ImageView cover;

        Holder(View v) {
            super(v);
            card = v.findViewById(R.id.card);
            // kp1 here is the delete button inside the row layout, unrelated to the close button
            // with the same id name in the list screen's layout.
            delete = v.findViewById(R.id.kp1);
            title = v.findViewById(R.id.title);
            url = v.findViewById(R.id.url);
            size = v.findViewById(R.id.size);
            progress = v.findViewById(R.id.progress);
            state = v.findViewById(R.id.zt);
            bar = v.findViewById(R.id.jdt1);
            cover = v.findViewById(R.id.tx1);
        }
    }
}
