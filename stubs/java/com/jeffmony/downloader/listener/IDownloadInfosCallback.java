// Replaces IDownloadInfosCallback of com.jeffmony.downloader (VideoDownloader), which is not served here.
package com.jeffmony.downloader.listener;

import com.jeffmony.downloader.model.VideoTaskItem;

import java.util.List;

public interface IDownloadInfosCallback {
    /** All tasks, oldest first. */
    void onDownloadInfos(List<VideoTaskItem> items);
}
