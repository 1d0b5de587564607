/*
 * Talks to the ad server over one shared OkHttp client. load() builds the ad URL from
 * PelnotraAds.serverUrl and the AdParams values, sends it asynchronously and turns the JSON
 * answer's ads array into AdInstance objects. report() sends one event for an ad id to the event
 * path and ignores the outcome. Every load outcome, including a missing server address, is posted
 * to the main thread through fail() or the handler, so a caller never hears back from inside
 * load().
 */
package com.pelnotra.yomobads.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.yomobads.PelnotraAds;
import com.pelnotra.yomobads.ad.AdInstance;
import com.pelnotra.yomobads.ad.AdParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the ad server for the ads of a placement and reports ad events to it. The load callback runs
 * on the main thread; it hears a failure, never an empty list.
 */
public class AdLoader {

    private static AdLoader instance;

    /**
     * Logs each call under the tag, without bodies.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor("TGSDK", false))
            .build();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest load call is kept, so cancel() stops that one and never a report call.
     */
    private Call call;

    public static AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    public void load(final String placementId, AdParams params, final AdLoadCallback callback) {
        HttpUrl url = serverUrl("ad");
        if (url == null) {
            fail(callback, "The ad server address is not set");
            return;
        }
        HttpUrl.Builder builder = url.newBuilder();
        // Each AdParams entry becomes a query parameter, in the map's order.
        for (Map.Entry<String, String> param : params.getValues().entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        call = client.newCall(new Request.Builder().url(builder.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null message becomes the text null through String.valueOf.
                fail(callback, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(callback, "Status is " + response.code());
                        return;
                    }
                    // A body without an ads array leaves array null; the loop then adds nothing,
                    // and the empty check below fails the load.
                    JSONArray array = new JSONObject(response.body().string()).optJSONArray("ads");
                    final List<AdInstance> ads = new ArrayList<>();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        ads.add(new AdInstance(array.getJSONObject(i)));
                    }
                    if (ads.isEmpty()) {
                        fail(callback, "No ad for placement " + placementId);
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(ads);
                        }
                    });
                } catch (Exception e) {
                    // Any parse error lands here, including an ad whose type valueOf does not
                    // know, so one bad ad fails the whole list.
                    fail(callback, "Bad answer: " + e.getMessage());
                } finally {
                    // finally closes the response on every path, the early returns included.
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Tells the ad server that an event (show, open, complete, download, install) happened to an ad.
     */
    public void report(String adId, String event) {
        HttpUrl url = serverUrl("event");
        if (url == null) {
            return;
        }
        url = url.newBuilder().addQueryParameter("ad", adId).addQueryParameter("event", event).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The answer is closed unread, to release the connection.
                response.close();
            }
        });
    }

    /**
     * Gives null for an empty or unparsable address; otherwise it adds one path segment, so an
     * address ending in /api becomes /api/ad or /api/event.
     */
    private HttpUrl serverUrl(String path) {
        String server = PelnotraAds.getInstance().serverUrl;
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(server);
        return url == null ? null : url.newBuilder().addPathSegment(path).build();
    }

    private void fail(final AdLoadCallback callback, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(info);
            }
        });
    }
}
