/*
 * Collects the values of one ad request into an ordered map, which AdLoader.load turns into URL
 * query parameters.
 */
package com.pelnotra.yomobads.ad;

import com.pelnotra.yomobads.util.ActivityTracker;
import com.pelnotra.yomobads.util.DeviceInfo;
import com.pelnotra.yomobads.util.ScreenSize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one ad request: the placement, the device facts and the screen size.
 */
public class AdParams {

    /**
     * LinkedHashMap keeps insertion order, so the parameters appear in the URL in the order
     * create() puts them.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public static AdParams create(AdRequest request) {
        // The application comes from ActivityTracker, which sets it only in its init.
        ScreenSize screenSize = new ScreenSize(ActivityTracker.getApplication());
        AdParams params = new AdParams();
        params.values.put("placement_id", request.placementId);
        params.values.put("android_id", DeviceInfo.getAndroidId());
        params.values.put("user_agent", DeviceInfo.getUserAgent());
        params.values.put("imei", DeviceInfo.getImei());
        params.values.put("advertising_id", DeviceInfo.getAdvertisingId());
        params.values.put("screen_width", String.valueOf(screenSize.getWidth()));
        params.values.put("screen_height", String.valueOf(screenSize.getHeight()));
        return params;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
