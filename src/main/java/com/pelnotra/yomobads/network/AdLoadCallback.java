/*
 * Result of an ad request: failure text, or the parsed ads.
 */
package com.pelnotra.yomobads.network;

import com.pelnotra.yomobads.ad.AdInstance;

import java.util.List;

public interface AdLoadCallback {

    void onFailure(String info);

    void onSuccess(List<AdInstance> list);
}
