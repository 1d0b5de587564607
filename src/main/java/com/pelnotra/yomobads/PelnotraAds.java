package com.pelnotra.yomobads;

/**
 * Settings of the ad code that the game sets: the ad server's address and the download speed limit.
 */
public class PelnotraAds {

    private static PelnotraAds instance;

    /**
     * Address of the ad server, such as http://host:port; while it is unset every ad load fails.
     */
    public String serverUrl;

    /**
     * Download speed limit of advertised apps in KB/s; -1 means no limit.
     */
    public int downloadSpeedLimit = -1;

    /**
     * Created on first use; AdLoader reads serverUrl on each request, so set it before loading
     * ads.
     */
    public static PelnotraAds getInstance() {
        if (instance == null) {
            instance = new PelnotraAds();
        }
        return instance;
    }
}
