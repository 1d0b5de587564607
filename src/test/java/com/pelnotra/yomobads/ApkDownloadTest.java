package com.pelnotra.yomobads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.example.unity3d_jpush_demo.R;
import com.pelnotra.yomobads.ad.DownloadCallback;
import com.pelnotra.yomobads.ad.DownloadTask;
import com.pelnotra.yomobads.util.FileCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ApkDownloadTest extends AdTestSupport {

    private final byte[] apk = read(new File("stubs/adserver/data/advertised.apk"));

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void tapOnShownAdDownloadsAndInstallsTheApp() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        showInterstitial().getChildAt(0).findViewById(R.id.pelnotra_ad_image).performClick();

        assertTrue(callbacks.calls.contains("onAdClick"));
        assertEquals("Start Download", ShadowToast.getTextOfLatestToast());
        waitFor(() -> reported("download"));
        File file = new File(Environment.getExternalStorageDirectory(), "PelnotraApk/advertised.apk");
        assertArrayEquals(apk, read(file));
        Intent install = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")));
        waitFor(() -> reported("install"));
    }

    @Test
    public void throttledDownloadResumesWithARange() throws Exception {
        PelnotraAds.getInstance().downloadSpeedLimit = 4;
        final List<String> done = new ArrayList<>();
        DownloadTask task = new DownloadTask("", server.url() + "/files/advertised.apk", new DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                done.add(path);
            }

            @Override
            public void onFailure(String path, String failedReason) {
                done.add(failedReason);
            }
        });
        task.start();
        waitFor(() -> !done.isEmpty());
        assertEquals(task.getFilePath(), done.get(0));
        assertArrayEquals(apk, read(new File(task.getFilePath())));
        boolean resumed = false;
        for (String served : server.requests) {
            resumed |= served.startsWith("/files/advertised.apk bytes=");
        }
        assertTrue(resumed);
    }

    @Test
    public void clearOldCachesDeletesTheOldestBeyondTen() throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            File file = new File(FileCache.getCachePath("cached" + i + ".mp4"));
            assertTrue(file.createNewFile());
            FileCache.recordCache(file.getPath());
            files.add(file);
        }
        FileCache.clearOldCaches();
        for (int i = 0; i < 12; i++) {
            assertEquals(i >= 2, files.get(i).exists());
        }
    }
}
