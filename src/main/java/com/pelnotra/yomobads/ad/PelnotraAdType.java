/*
 * Ad kinds; AdInstance parses them from the server's type field by exact name.
 */
package com.pelnotra.yomobads.ad;

public enum PelnotraAdType {
    INTERSTITIAL,
    INTERSTITIALVIDEO
}
