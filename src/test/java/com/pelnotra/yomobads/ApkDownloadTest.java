/*
 * Exercises the app-download path of ads against the test ad server. A tap on a shown interstitial
 * fetches the placement's APK into app storage and starts an installer intent, and a failed fetch
 * is repeated on later taps. Download failures reach a NetworkManager listener, a throttled
 * DownloadTask resumes with a Range request, and FileCache prunes old entries. Each test checks
 * what the app wrote or started against the bytes and requests the server recorded.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.example.unity3d_jpush_demo.R;
import com.pelnotra.yomobads.ad.DownloadCallback;
import com.pelnotra.yomobads.ad.DownloadTask;
import com.pelnotra.yomobads.util.FileCache;
import com.pelnotra.yomobads.util.NetworkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApkDownloadTest extends AdTestSupport {

    /**
     * Expected APK bytes, from the same file the server serves under /files/advertised.apk.
     */
    private final byte[] apk = read(new File("stubs/adserver/data/advertised.apk"));

    /**
     * Reads a whole file and gives an empty array on any failure, so a file that was never written
     * compares as empty instead of throwing.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void tapOnShownAdDownloadsAndInstallsTheApp() throws Exception {
        // Lets the package manager report install permission so that the tap goes on to the
        // installer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        showInterstitial().getChildAt(0).findViewById(R.id.pelnotra_ad_image).performClick();

        assertTrue(callbacks.calls.contains("onAdClick"));
        assertEquals("Start Download", ShadowToast.getTextOfLatestToast());
        // The file is checked byte for byte only after the "download" event has been reported.
        waitFor(() -> reported("download"));
        File file = new File(app.getFilesDir(), "PelnotraApk/advertised.apk");
        assertArrayEquals(apk, read(file));
        // The installer is started from the game activity with a content URI and the APK MIME
        // type, so the file is handed over through a provider URI and not as a plain path.
        Intent install = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Announces the advertised package as installed, which must lead to an "install" report.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")));
        waitFor(() -> reported("install"));
    }

    @Test
    public void failedDownloadIsStartedAgainOnTheNextTap() throws Exception {
        // The placement names a file that is not in the data folder, so the server answers every
        // fetch with 404.
        server.placements.setProperty("interstitial.download", "missing.apk");
        final View image = showInterstitial().getChildAt(0).findViewById(R.id.pelnotra_ad_image);
        // The condition taps again each time it is checked. It passes once the server has seen at
        // least two fetches of the missing file, that is, one new start after a failure.
        waitFor(() -> {
            image.performClick();
            return server.requestsTo("/files/missing.apk").size() >= 2;
        });
    }

    @Test
    public void downloadErrorsReachTheListener() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        NetworkManager.DownloadListener listener = new NetworkManager.DownloadListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onFailure() {
                heard.add("failure");
            }
        };
        // A 404 from the server must arrive as onFailure.
        NetworkManager.getInstance().download(new DownloadTask("", server.url() + "/files/missing.apk", null), listener);
        waitFor(() -> heard.size() == 1);
        DownloadTask unwritable = new DownloadTask("", server.url() + "/files/advertised.apk", null);
        // A directory at the target path makes the file unwritable; mkdirs returns false if
        // something already exists there, so the assert also proves the path was free.
        assertTrue(new File(unwritable.getFilePath()).mkdirs());
        NetworkManager.getInstance().download(unwritable, listener);
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("failure", "failure"), heard);
    }

    @Test
    public void throttledDownloadResumesWithARange() throws Exception {
        // A low speed limit makes the download pause before it completes, so it has to resume
        // later.
        PelnotraAds.getInstance().downloadSpeedLimit = 4;
        final List<String> done = new ArrayList<>();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                done.add(path);
            }

            @Override
            public void onFailure(String path, String failedReason) {
                done.add(failedReason);
            }
        };
        DownloadTask task = new DownloadTask("", server.url() + "/files/advertised.apk", callback);
        task.start();
        // A short download that ends while the throttled one waits to resume.
        new DownloadTask("", server.url() + "/files/portrait.png", callback).start();
        waitFor(() -> done.size() == 2);
        // Success callbacks add the file path and failure callbacks add the reason, so finding the
        // task's path means this download succeeded.
        assertTrue(done.contains(task.getFilePath()));
        assertArrayEquals(apk, read(new File(task.getFilePath())));
        boolean resumed = false;
        // A resumed fetch is recorded as the path, then a space, then its Range header.
        for (String served : server.requests) {
            resumed |= served.startsWith("/files/advertised.apk bytes=");
        }
        assertTrue(resumed);
    }

    @Test
    public void clearOldCachesDeletesTheOldestBeyondTen() throws Exception {
        List<File> files = new ArrayList<>();
        // Twelve files are recorded in order, two more than the ten that are kept.
        for (int i = 0; i < 12; i++) {
            File file = new File(FileCache.getCachePath("cached" + i + ".mp4"));
            assertTrue(file.createNewFile());
            FileCache.recordCache(file.getPath());
            files.add(file);
        }
        FileCache.clearOldCaches();
        for (int i = 0; i < 12; i++) {
            // 12 - 10 = 2, so only cached0 and cached1, the first two recorded, must be gone.
            assertEquals(i >= 2, files.get(i).exists());
        }
    }
}
