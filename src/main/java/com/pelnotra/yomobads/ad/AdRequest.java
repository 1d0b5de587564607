package com.pelnotra.yomobads.ad;

/**
 * The game's request for an ad of one placement.
 */
public class AdRequest {

    /**
     * Sent to the server as the "placement_id" query parameter.
     */
    public String placementId;

    public AdRequest(String placementId) {
        this.placementId = placementId;
    }
}
