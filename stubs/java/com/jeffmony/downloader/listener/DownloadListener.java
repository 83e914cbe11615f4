// Replaces DownloadListener of com.jeffmony.downloader (VideoDownloader), which is not served here.
package com.jeffmony.downloader.listener;

import com.jeffmony.downloader.model.VideoTaskItem;

/**
 * Receives a task each time its state or progress changes, on the main thread. Does nothing unless
 * overridden.
 */
public class DownloadListener {
    public void onDownloadDefault(VideoTaskItem item) {
    }

    public void onDownloadPending(VideoTaskItem item) {
    }

    public void onDownloadPrepare(VideoTaskItem item) {
    }

    public void onDownloadStart(VideoTaskItem item) {
    }

    public void onDownloadProgress(VideoTaskItem item) {
    }

    public void onDownloadPause(VideoTaskItem item) {
    }

    public void onDownloadError(VideoTaskItem item) {
    }

    public void onDownloadSuccess(VideoTaskItem item) {
    }
}
