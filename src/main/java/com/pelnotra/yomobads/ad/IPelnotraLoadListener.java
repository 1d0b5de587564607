/*
 * Result of loading an ad of the given type.
 */
package com.pelnotra.yomobads.ad;

public interface IPelnotraLoadListener {

    void onLoadSuccess(PelnotraAdType type);

    void onLoadFailed(PelnotraAdType type, String reason);
}
