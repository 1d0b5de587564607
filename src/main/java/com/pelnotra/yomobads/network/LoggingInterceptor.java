/*
 * Logs the method, URL, status and elapsed time of each request passing through an OkHttp client,
 * and optionally the body of the answer.
 */
package com.pelnotra.yomobads.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer under the tag; the answer's body too when logBody is set.
 */
public class LoggingInterceptor implements Interceptor {

    private final String tag;
    private final boolean logBody;

    public LoggingInterceptor(String tag, boolean logBody) {
        this.tag = tag;
        this.logBody = logBody;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d(tag, "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // Elapsed nanoseconds are divided by 1,000,000 with truncation, so 2,700,000 ns logs as 2
        // ms.
        Log.d(tag, "<-- " + response.code() + " " + request.url() + " (" + (System.nanoTime() - start) / 1000000 + " ms)");
        if (logBody) {
            // peekBody copies at most 64 KB and leaves the real body unread for the caller.
            Log.d(tag, response.peekBody(64 * 1024).string());
        }
        return response;
    }
}
