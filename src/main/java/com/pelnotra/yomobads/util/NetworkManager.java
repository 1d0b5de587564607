/*
 * Runs the ad HTTP work on one shared OkHttp client: size probes, image loading, and resumable
 * file downloads with an optional speed limit. download writes the response body into the task's
 * file, starting at the task's downloaded length. When PelnotraAds.downloadSpeedLimit is not -1
 * and the threshold is reached within the first second of a response, download cancels the call,
 * marks the task paused and posts a message to the main-thread handler. After the rest of that
 * second the handler calls download again with the listener saved under the task URL, which
 * resumes with a Range request. Network callbacks run on OkHttp's threads; only the success
 * callback is posted to the main thread.
 */
package com.pelnotra.yomobads.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelnotra.yomobads.PelnotraAds;
import com.pelnotra.yomobads.ad.DownloadTask;
import com.pelnotra.yomobads.network.ImageCallback;
import com.pelnotra.yomobads.network.LoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkManager {

    /**
     * compareAndSet lets concurrent first callers agree on one instance; a thread that loses the
     * race discards the object it built.
     */
    private static final AtomicReference<NetworkManager> instance = new AtomicReference<>();
    /**
     * Bound to the main looper; a message with what == 1 carries a paused DownloadTask to be
     * resumed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                DownloadTask task = (DownloadTask) msg.obj;
                // The message carries only the task, so the listener is looked up by URL; this is
                // why download stores it in listeners before starting.
                download(task, listeners.get(task.getUrl()));
            }
            super.handleMessage(msg);
        }
    };

    public static NetworkManager getInstance() {
        while (true) {
            NetworkManager current = instance.get();
            if (current != null) {
                return current;
            }
            current = new NetworkManager();
            if (instance.compareAndSet(null, current)) {
                return current;
            }
        }
    }

    /**
     * Three-minute connect, read and write timeouts allow for large files on slow networks.
     */
    private final OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .addInterceptor(new LoggingInterceptor("TGSDK", false))
            .connectTimeout(3, TimeUnit.MINUTES)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
            .build();

    private HashMap<String, Call> calls = new HashMap<>(1);

    private HashMap<String, DownloadListener> listeners = new HashMap<>();

    private NetworkManager() {

    }



    /**
     * Uses a fresh default client and blocks the calling thread, so it cannot run on Android's
     * main thread. It returns 0 on a non-success status or an exception, and OkHttp reports -1
     * when the server gives no length.
     */
    public long getContentLength(String url){
        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()){
                long ct = response.body().contentLength();
                response.body().close();
                return ct;
            } else if (response != null) {
                response.close();
            }
        }catch (Exception e){

        }
        return 0;
    }


    public interface DownloadListener {
        void onSuccess();
        void onFailure();
    }

    public void download(final DownloadTask task, final DownloadListener listener) {
        // A URL that does not start with "http" (which also covers https) fails at once without
        // any request.
        if (TextUtils.isEmpty(task.getUrl()) || !task.getUrl().startsWith("http")){
            if (listener != null){
                listener.onFailure();
            }
            return;
        }
        // Cleared so that a resumed task counts as active again; the paused flag decides whether a
        // later exception is reported as a failure.
        task.setPaused(false);
        listeners.put(task.getUrl(), listener);
        Request.Builder builder = new Request.Builder();

        // Example: 5000 bytes downloaded of 20000 gives "bytes=5000-20000"; with nothing
        // downloaded the header is omitted and the whole body is requested.
        if (task.getDownloadedLength() != 0){
            builder.addHeader("Range", "bytes=" + task.getDownloadedLength() + "-" + task.getTotalLength());
        }
        Request request = builder.url(task.getUrl()).build();
        final Call call = client.newCall(request);
        calls.put(task.getUrl(), call);
        call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // Download failed
                        if (listener != null){
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        RandomAccessFile randomFile = null;
                        try {
                            if (!response.isSuccessful()) {
                                throw new IOException("Status is " + response.code());
                            }
                            is = response.body().byteStream();

                            long  sum = task.getDownloadedLength();

                            File file = new File(task.getFilePath());
                            // Mode "rwd" writes file content synchronously to storage, and seeking
                            // to the downloaded length makes a resumed response continue exactly
                            // where the last one stopped.
                            randomFile = new RandomAccessFile(file, "rwd");
                            randomFile.seek(task.getDownloadedLength());

                            long startTime = System.currentTimeMillis();
                            long downloadedBytes = 0;

                            while ((len = is.read(buf)) != -1) {
                                sum += len;
                                randomFile.write(buf, 0, len);
                                // Progress is saved after every chunk so that a pause resumes from
                                // the exact byte count.
                                task.setDownloadedLength(sum);

                                // Read on every chunk, so a change to the limit takes effect in
                                // the middle of a download; the value is in kilobytes per second.
                                int limitSpeed = PelnotraAds.getInstance().downloadSpeedLimit;
                                if (limitSpeed != -1) {
                                    downloadedBytes += len;
                                    long endTime = System.currentTimeMillis();
                                    final long spentMs = endTime - startTime;

                                    // Over the limit within the first second: cancel and resume once the second is over
                                    if(downloadedBytes > 1024 * limitSpeed && !task.isPaused()){
                                        Log.d("sudu", "download() called with: bytes = [" + downloadedBytes + "], time = [" + spentMs +
                                                "]");
                                        // Example: a limit of 100 gives a threshold of 102400
                                        // bytes; reached after 400 ms, the call is cancelled and
                                        // resumed 600 ms later. Once a second has passed, this
                                        // check never pauses again for the rest of the current
                                        // response.
                                        if (spentMs < 1000) {

                                            // Cancelling makes the next read throw, which ends
                                            // this loop and leads to the catch below.
                                            call.cancel();
                                            task.setPaused(true);
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = task;
                                            handler.sendMessageDelayed(msg, 1000 - spentMs);
                                        }
                                    }
                                }
                            }
                            // Reached only when the stream ends normally; success is posted to the
                            // main thread 10 ms later, and the listener and any pending resume
                            // message for this task are cleared first.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listeners.remove(task.getUrl());
                                    // Removes only what == 1 messages whose obj is this exact task
                                    // object.
                                    handler.removeMessages(1, task);
                                    if (listener != null){
                                        listener.onSuccess();
                                    }
                                }
                            }, 10);
                        } catch (Exception e) {
                            // A download paused by the speed limit is cancelled on purpose and resumes later.
                            if (!task.isPaused() && listener != null) {
                                listener.onFailure();
                            }
                        } finally {
                            // Runs on success, failure and cancellation alike, closing the body,
                            // the stream and the file.
                            try {
                                response.body().close();
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                            }
                            try {
                                if (randomFile != null) {
                                    randomFile.close();
                                }
                            } catch (IOException e) {
                            }
                        }

                    }
                }
        );
    }

    /**
     * Decodes the whole body into a Bitmap on an OkHttp thread and reports through the callback
     * from that thread. If decoding throws, the exception is only printed and the callback is not
     * called.
     */
    public void loadImage(String url, final ImageCallback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback != null){
                            callback.onError(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A successful response with a null body reaches neither onLoaded nor
                        // onError.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                InputStream is = null;
                                try {
                                    is = response.body().byteStream();
                                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                                    if (callback != null) {
                                        if (bitmap != null){
                                            callback.onLoaded(bitmap);
                                        } else {
                                            callback.onError("Bitmap  is null");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (is != null){
                                        is.close();
                                    }
                                }
                            }
                        } else {
                            response.close();
                            if (callback != null) {
                                callback.onError("Status is " + response.code());
                            }
                        }
                    }
                }
        );
    }
}
