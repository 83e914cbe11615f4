// Replaces VideoDownloadConfig of com.jeffmony.downloader (VideoDownloader), which is not served here.
package com.jeffmony.downloader;

/**
 * Settings built by VideoDownloadManager.Build: where tasks are kept, time-outs (ms) and how many
 * downloads run at once.
 */
public class VideoDownloadConfig {
    String cacheRoot;
    int readTimeOut, connTimeOut, concurrentCount = 1;
}
