package com.pelnotra.yomobads.network;

import android.graphics.Bitmap;

public interface ImageCallback {

    void onLoaded(Bitmap bitmap);

    void onError(String reason);
}
