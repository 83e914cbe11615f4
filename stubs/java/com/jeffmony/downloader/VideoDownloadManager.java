// Replaces VideoDownloadManager of com.jeffmony.downloader (VideoDownloader), which is not served
// here. Downloads over OkHttp: an mp4 as one file, an m3u8 as its segments plus a local playlist
// (never merged), each into <cacheRoot>/<md5(url)>/; the task list is kept in <cacheRoot>/tasks.json.
package com.jeffmony.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jeffmony.downloader.listener.DownloadListener;
import com.jeffmony.downloader.listener.IDownloadInfosCallback;
import com.jeffmony.downloader.model.VideoTaskItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloadManager {
    private static final VideoDownloadManager INSTANCE = new VideoDownloadManager();
    private static final Pattern URI = Pattern.compile("URI=\"([^\"]+)\"");
    private VideoDownloadConfig config;
    private OkHttpClient client;
    private DownloadListener listener = new DownloadListener();
    // Both maps are used on the main thread only; the workers post their results there.
    private final Map<String, VideoTaskItem> tasks = new LinkedHashMap<>();
    private final Map<String, Worker> running = new HashMap<>();

    public static VideoDownloadManager getInstance() {
        return INSTANCE;
    }

    public static class Build {
        private final VideoDownloadConfig config = new VideoDownloadConfig();

        public Build(Context context) {
        }

        public Build setCacheRoot(String cacheRoot) {
            config.cacheRoot = cacheRoot;
            return this;
        }

        public Build setTimeOut(int readTimeOut, int connTimeOut) {
            config.readTimeOut = readTimeOut;
            config.connTimeOut = connTimeOut;
            return this;
        }

        public Build setConcurrentCount(int count) {
            config.concurrentCount = count;
            return this;
        }

        /** Certificates are always checked here: only false is supported. */
        public Build setIgnoreCertErrors(boolean ignore) {
            // True throws in this stub, while the VideoDownloader library's builder accepts true.
            if (ignore) throw new UnsupportedOperationException("ignoreCertErrors");
            return this;
        }

        /** Segments are always left unmerged here: only false is supported. */
        public Build setShouldM3U8Merged(boolean merged) {
            // True throws in this stub, while the library's builder accepts true and merges the
            // segments.
            if (merged) throw new UnsupportedOperationException("shouldM3U8Merged");
            return this;
        }

        public VideoDownloadConfig buildConfig() {
            return config;
        }
    }

    /** Loads the saved tasks; those that were queued or running come back paused. */
    public void initConfig(VideoDownloadConfig config) {
        this.config = config;
        client = new OkHttpClient.Builder().connectTimeout(config.connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeOut, TimeUnit.MILLISECONDS).build();
        for (Worker w : running.values()) w.cancel();
        running.clear();
        tasks.clear();
        File file = new File(config.cacheRoot, "tasks.json");
        if (!file.exists()) return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] b = new byte[(int) file.length()];
            in.readFully(b);
            JSONArray a = new JSONArray(new String(b, "UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                VideoTaskItem it = new VideoTaskItem(o.getString("url"), o.optString("coverUrl"), o.optString("title"));
                int state = o.getInt("state");
                it.setTaskState(state == VideoTaskItem.SUCCESS || state == VideoTaskItem.ERROR ? state : VideoTaskItem.PAUSE);
                it.setPercent((float) o.getDouble("percent"));
                it.setDownloadSize(o.getLong("downloadSize"));
                it.setTotalSize(o.getLong("totalSize"));
                it.setFilePath(o.optString("filePath"));
                tasks.put(it.getUrl(), it);
            }
        } catch (Exception e) {
            Log.w("VideoDownloadManager", "task list unreadable", e);
        }
    }

    public void setGlobalDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void fetchDownloadItems(IDownloadInfosCallback callback) {
        callback.onDownloadInfos(new ArrayList<>(tasks.values()));
    }

    /** Queues a new task; a known address is resumed instead. */
    public void startDownload(VideoTaskItem item) {
        if (tasks.containsKey(item.getUrl())) {
            resumeDownload(item.getUrl());
            return;
        }
        tasks.put(item.getUrl(), item);
        update(item, VideoTaskItem.PENDING);
        schedule();
    }

    public void pauseDownloadTask(String url) {
        VideoTaskItem it = tasks.get(url);
        if (it == null || it.getTaskState() == VideoTaskItem.PAUSE || it.getTaskState() == VideoTaskItem.ERROR
                || it.getTaskState() == VideoTaskItem.SUCCESS) return;
        Worker w = running.remove(url);
        if (w != null) w.cancel();
        update(it, VideoTaskItem.PAUSE);
        schedule();
    }

    /** Queues a paused or failed task again; it goes on from what it already has. */
    public void resumeDownload(String url) {
        VideoTaskItem it = tasks.get(url);
        if (it != null && (it.getTaskState() == VideoTaskItem.PAUSE || it.getTaskState() == VideoTaskItem.ERROR)) {
            update(it, VideoTaskItem.PENDING);
            schedule();
        }
    }

    public void deleteVideoTask(String url, boolean deleteFiles) {
        Worker w = running.remove(url);
        if (w != null) w.cancel();
        VideoTaskItem it = tasks.remove(url);
        if (deleteFiles) delete(new File(config.cacheRoot, md5(url)));
        if (it != null) update(it, VideoTaskItem.DEFAULT);
        schedule();
    }

    /** Starts queued tasks, oldest first, while fewer than the concurrent count run. */
    private void schedule() {
        for (VideoTaskItem it : new ArrayList<>(tasks.values())) {
            if (running.size() >= config.concurrentCount) return;
            if (it.getTaskState() == VideoTaskItem.PENDING) {
                Worker w = new Worker(it);
                running.put(it.getUrl(), w);
                update(it, VideoTaskItem.PREPARE);
                new Thread(w).start();
            }
        }
    }

    /** Sets the state, tells the listener and saves the list (not on every progress step). */
    private void update(VideoTaskItem it, int state) {
        it.setTaskState(state);
        switch (state) {
            case VideoTaskItem.PENDING: listener.onDownloadPending(it); break;
            case VideoTaskItem.PREPARE: listener.onDownloadPrepare(it); break;
            case VideoTaskItem.START: listener.onDownloadStart(it); break;
            case VideoTaskItem.DOWNLOADING: listener.onDownloadProgress(it); return;
            case VideoTaskItem.PAUSE: listener.onDownloadPause(it); break;
            case VideoTaskItem.ERROR: listener.onDownloadError(it); break;
            case VideoTaskItem.SUCCESS: listener.onDownloadSuccess(it); break;
            default: listener.onDownloadDefault(it);
        }
        try {
            JSONArray a = new JSONArray();
            for (VideoTaskItem t : tasks.values()) {
                a.put(new JSONObject().put("url", t.getUrl()).put("coverUrl", t.getCoverUrl()).put("title", t.getTitle())
                        .put("state", t.getTaskState()).put("percent", t.getPercent()).put("downloadSize", t.getDownloadSize())
                        .put("totalSize", t.getTotalSize()).put("filePath", t.getFilePath()));
            }
            new File(config.cacheRoot).mkdirs();
            try (OutputStream out = new FileOutputStream(new File(config.cacheRoot, "tasks.json"))) {
                out.write(a.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("VideoDownloadManager", "task list not saved", e);
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) delete(c);
        file.delete();
    }

    /** Downloads one task on its own thread. */
    private class Worker implements Runnable {
        final VideoTaskItem item;
        volatile boolean stop;
        volatile Call call;
        long lastProgress;

        Worker(VideoTaskItem item) {
            this.item = item;
        }

        void cancel() {
            stop = true;
            Call c = call;
            if (c != null) c.cancel();
        }

        /** Runs r on the main thread unless the task was paused or deleted meanwhile. */
        void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running.get(item.getUrl()) == this) r.run();
            });
        }

        @Override
        public void run() {
            try {
                File dir = new File(config.cacheRoot, md5(item.getUrl()));
                dir.mkdirs();
                String path = item.getUrl().contains("m3u8") ? m3u8(dir) : file(dir);
                post(() -> {
                    running.remove(item.getUrl());
                    item.setFilePath(path);
                    update(item, VideoTaskItem.SUCCESS);
                    schedule();
                });
            } catch (Exception e) {
                if (stop) return;
                Log.w("VideoDownloadManager", item.getUrl(), e);
                post(() -> {
                    running.remove(item.getUrl());
                    update(item, VideoTaskItem.ERROR);
                    schedule();
                });
            }
        }

        /** One file, resumed with a Range request when part of it is there. */
        String file(File dir) throws IOException {
            File f = new File(dir, dir.getName() + ".mp4");
            long have = f.length();
            try (Response r = get(HttpUrl.get(item.getUrl()), have)) {
                if (r.code() != 206) have = 0;
                long length = r.body().contentLength();
                post(() -> update(item, VideoTaskItem.START));
                long done = copy(r.body().byteStream(), f, have > 0, have, length < 0 ? -1 : have + length);
                progress(done, done, 100, true);
            }
            return f.getAbsolutePath();
        }

        /** The playlist (first variant of a master one), every segment, key and init section, then local.m3u8. */
        String m3u8(File dir) throws IOException {
            HttpUrl base = HttpUrl.get(item.getUrl());
            String text = text(base);
            if (text.contains("#EXT-X-STREAM-INF")) {
                for (String l : text.split("\r?\n")) {
                    if (!l.trim().isEmpty() && !l.startsWith("#")) {
                        base = base.resolve(l.trim());
                        break;
                    }
                }
                text = text(base);
            }
            String[] lines = text.split("\r?\n");
            int count = 0;
            for (String l : lines) if (!l.trim().isEmpty() && !l.trim().startsWith("#")) count++;
            if (count == 0) throw new IOException("no segments");
            post(() -> update(item, VideoTaskItem.START));
            StringBuilder local = new StringBuilder();
            int n = 0, keys = 0;
            long bytes = 0;
            for (String l : lines) {
                l = l.trim();
                Matcher m = URI.matcher(l);
                if (l.startsWith("#") && m.find()) {
                    File k = fetch(base.resolve(m.group(1)), new File(dir, "key" + keys++));
                    l = l.substring(0, m.start(1)) + k.getAbsolutePath() + l.substring(m.end(1));
                } else if (!l.isEmpty() && !l.startsWith("#")) {
                    File f = fetch(base.resolve(l), new File(dir, n++ + ".ts"));
                    bytes += f.length();
                    progress(bytes, n == count ? bytes : 0, n * 100f / count, n == count);
                    l = f.getAbsolutePath();
                }
                local.append(l).append('\n');
            }
            File out = new File(dir, "local.m3u8");
            try (OutputStream o = new FileOutputStream(out)) {
                o.write(local.toString().getBytes("UTF-8"));
            }
            return out.getAbsolutePath();
        }

        String text(HttpUrl url) throws IOException {
            try (Response r = get(url, 0)) {
                String text = r.body().string();
                if (!text.trim().startsWith("#EXTM3U")) throw new IOException("not a playlist: " + url);
                return text;
            }
        }

        /** A segment or key; one already there (from before a pause) is kept. */
        File fetch(HttpUrl url, File f) throws IOException {
            if (f.exists()) return f;
            File tmp = new File(f.getParent(), "part");
            try (Response r = get(url, 0)) {
                copy(r.body().byteStream(), tmp, false, 0, 0);
            }
            if (!tmp.renameTo(f)) throw new IOException("cannot write " + f);
            return f;
        }

        Response get(HttpUrl url, long from) throws IOException {
            if (stop || url == null) throw new IOException("stopped or bad address");
            Request.Builder b = new Request.Builder().url(url);
            if (from > 0) b.header("Range", "bytes=" + from + "-");
            call = client.newCall(b.build());
            Response r = call.execute();
            if (!r.isSuccessful()) {
                r.close();
                throw new IOException("HTTP " + r.code() + " " + url);
            }
            return r;
        }

        /** Writes in to f; reports progress by bytes unless total is 0 (segments report by count). */
        long copy(InputStream in, File f, boolean append, long done, long total) throws IOException {
            try (OutputStream out = new FileOutputStream(f, append)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (stop) throw new IOException("stopped");
                    out.write(buf, 0, n);
                    done += n;
                    if (total != 0) progress(done, Math.max(total, 0), total > 0 ? done * 100f / total : 0, false);
                }
            }
            return done;
        }

        /** Posts progress at most every 300 ms, and always when forced. */
        void progress(long done, long total, float percent, boolean force) {
            long now = System.currentTimeMillis();
            if (!force && now - lastProgress < 300) return;
            lastProgress = now;
            post(() -> {
                item.setDownloadSize(done);
                item.setTotalSize(total);
                item.setPercent(percent);
                update(item, VideoTaskItem.DOWNLOADING);
            });
        }
    }
}
