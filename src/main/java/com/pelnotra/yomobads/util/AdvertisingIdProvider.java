package com.pelnotra.yomobads.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks the device services' advertising-ID client for the advertising id. Blocks, so call it off the
 * main thread.
 */
public class AdvertisingIdProvider {

    private static AdvertisingIdProvider instance;

    private final Context context;

    private AdvertisingIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so the singleton holds no activity; the first caller's
     * context is used from then on.
     */
    public static AdvertisingIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Whatever the client throws reaches the caller, who must catch it.
     */
    public String getAdvertisingId() throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
