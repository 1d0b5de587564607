/*
 * Fetches one remote file into the file cache, for example the video of an AdInstance. start()
 * reuses a cached copy whose MD5 matches. Otherwise it asks NetworkManager for the content length
 * on a background thread, then on the main thread hands the task itself to
 * NetworkManager.download, with its url, path, lengths and pause flag open through the accessors.
 * A finished download is checked against the MD5, recorded in the cache and reported through the
 * callback.
 */
package com.pelnotra.yomobads.ad;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.yomobads.util.FileCache;
import com.pelnotra.yomobads.util.NetworkManager;

import java.io.File;

/**
 * Downloads one file into the cache, resumable through NetworkManager.download. The MD5 is the
 * file's expected digest; an empty one is not checked. The callback runs on the main thread.
 */
public class DownloadTask {

    private final String md5;
    private final String url;
    private final String filePath;
    private final DownloadCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    private volatile long downloadedLength = 0;
    private long totalLength = 0;
    private volatile boolean paused = false;

    public DownloadTask(String md5, String url, DownloadCallback callback) {
        this.md5 = md5;
        this.url = url;
        this.callback = callback;
        // The cache name is the URL's text after its last slash, query included: a URL ending in
        // /v/ad1.mp4 caches as ad1.mp4, and a URL with no slash is used whole.
        this.filePath = FileCache.getCachePath(url.substring(url.lastIndexOf('/') + 1));
    }

    /**
     * A file already cached with the expected MD5 is not downloaded again.
     */
    public void start() {
        // With an empty MD5 a cached copy is never reused, and the file is fetched every time. A
        // cache hit calls back at once, on the caller's thread.
        if (!TextUtils.isEmpty(md5) && FileCache.isFileValid(filePath, md5)) {
            callback.onSuccess(filePath);
            return;
        }

        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return NetworkManager.getInstance().getContentLength(url);
            }

            @Override
            protected void onPostExecute(Long length) {
                // A zero or negative length fails before any file is touched.
                if (length <= 0) {
                    callback.onFailure(filePath, "Can not get the length of " + url);
                    return;
                }
                totalLength = length;
                downloadedLength = 0;
                // The old file is deleted and the count is zeroed together, so the download starts
                // from an empty file rather than a stale partial one.
                new File(filePath).delete();
                NetworkManager.getInstance().download(DownloadTask.this, new NetworkManager.DownloadListener() {
                    @Override
                    public void onSuccess() {
                        onDownloaded();
                    }

                    @Override
                    public void onFailure() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(filePath, "Download failed: " + url);
                            }
                        });
                    }
                });
            }
        }.execute();
    }

    private void onDownloaded() {
        // A finished file that fails the MD5 check is reported as a failure and is not recorded in
        // the cache.
        if (!TextUtils.isEmpty(md5) && !FileCache.isFileValid(filePath, md5)) {
            callback.onFailure(filePath, "MD5 does not match: " + url);
            return;
        }
        FileCache.recordCache(filePath);
        FileCache.clearOldCaches();
        callback.onSuccess(filePath);
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
