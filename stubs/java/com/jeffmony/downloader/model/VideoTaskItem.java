// Replaces VideoTaskItem of com.jeffmony.downloader (VideoDownloader), which is not served here.
package com.jeffmony.downloader.model;

/**
 * One download task. VideoDownloadManager changes it on the main thread only.
 */
public class VideoTaskItem {
    public static final int DEFAULT = 0, PENDING = -1, PREPARE = 1, START = 2, DOWNLOADING = 3,
            SUCCESS = 5, ERROR = 6, PAUSE = 7;
    private final String url, coverUrl, title;
    private int taskState = DEFAULT;
    private float percent;
    private long downloadSize, totalSize;
    // The local file: the mp4, or the local playlist of an m3u8.
    private String filePath = "";

    public VideoTaskItem(String url, String coverUrl, String title) {
        this.url = url;
        this.coverUrl = coverUrl;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    /** 0 while unknown (an m3u8 until its last segment). */
    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
