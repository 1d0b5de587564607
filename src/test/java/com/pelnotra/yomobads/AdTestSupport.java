/*
 * Base for Robolectric tests of the ad code. Before each test it clears the static instance field
 * of the two ad managers and the installer, starts an AdServer on the stubs/adserver/data
 * directory, writes a fixed ANDROID_ID into the settings, launches the game's activity and points
 * PelnotraAds at the server. Tests then drive the managers, advance the main looper with waitFor,
 * check the server's recorded event requests with reported and read the listener calls gathered in
 * callbacks.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.example.unity3d_jpush_demo.UnityPluginActivity;
import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.ad.IPelnotraAdlistener;
import com.pelnotra.yomobads.ad.IPelnotraLoadListener;
import com.pelnotra.yomobads.ad.IPelnotraVideoListener;
import com.pelnotra.yomobads.ad.PelnotraAdType;
import com.pelnotra.yomobads.interstitial.InterstitialAdManager;
import com.pelnotra.yomobads.interstitialvideo.InterstitialVideoAdManager;
import com.pelnotra.yomobads.util.ApkInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Starts the ad server stand-in and the app through its launcher intent, with the server's address
 * set as the game sets it. The ad code's singletons outlive a test, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {

    /**
     * Fixed ANDROID_ID written into the settings before the app starts.
     */
    protected static final String ANDROID_ID = "a1b2c3d4e5f60718";

    protected AdServer server;
    protected Application app;
    protected ActivityController<UnityPluginActivity> game;
    protected Callbacks callbacks = new Callbacks(false);

    @Before
    public void startApp() throws Exception {
        // Reflection clears the static field named instance on each class; getDeclaredField throws
        // if a class has no such field.
        for (Class<?> singleton : new Class<?>[]{InterstitialAdManager.class, InterstitialVideoAdManager.class, ApkInstaller.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new AdServer(new File("stubs/adserver/data"));
        app = RuntimeEnvironment.getApplication();
        // A device answers Settings.System's ANDROID_ID from Settings.Secure; Robolectric keeps the two apart.
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, ANDROID_ID);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume.
        game = Robolectric.buildActivity(UnityPluginActivity.class, launch).setup();
        // PelnotraAds is not among the cleared singletons, so both of its fields are set again for
        // every test.
        PelnotraAds.getInstance().serverUrl = server.url();
        PelnotraAds.getInstance().downloadSpeedLimit = -1;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the host run (main looper and its clock, background threads) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds, each moving the main looper's clock 10 ms and sleeping 5 ms so that
        // background threads can run: about 30 s of looper time before the test fails.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("Timed out waiting");
    }

    /** Loads and shows the interstitial placement as the game does; gives the dialog's InterstitialLayout. */
    protected ViewGroup showInterstitial() throws InterruptedException {
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        manager.setAdListener(callbacks);
        manager.setLoadListener(callbacks);
        AdRequest request = new AdRequest("interstitial");
        manager.load(request);
        // The ad is shown only after isReady, and the show counts as done once the server has
        // logged a show event.
        waitFor(manager::isReady);
        manager.show(request);
        waitFor(() -> reported("show"));
        // The ad's view is the first child of the dialog's content frame.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    protected boolean reported(String event) {
        // Checks the event parameter of every recorded event request, whatever order they came in.
        for (Map<String, String> request : server.requestsTo("/event")) {
            if (event.equals(request.get("event"))) {
                return true;
            }
        }
        return false;
    }

    /** Records, and prints if asked, every listener callback, as the game's scripts receive them. */
    public static class Callbacks implements IPelnotraAdlistener, IPelnotraLoadListener, IPelnotraVideoListener {
        /**
         * Each call as text, with the ad type or reason appended, such as onLoadSuccess
         * INTERSTITIAL.
         */
        public final List<String> calls = new ArrayList<>();
        private final boolean print;

        public Callbacks(boolean print) {
            this.print = print;
        }

        private void record(String call) {
            calls.add(call);
            if (print) {
                System.out.println("callback: " + call);
            }
        }

        /**
         * Counts exact matches only, so onLoadFailed entries match only together with their type
         * and reason.
         */
        public int count(String call) {
            int count = 0;
            for (String c : calls) {
                count += c.equals(call) ? 1 : 0;
            }
            return count;
        }

        @Override
        public void onAdClick() {
            record("onAdClick");
        }

        @Override
        public void onAdClose() {
            record("onAdClose");
        }

        @Override
        public void onAdShow() {
            record("onAdShow");
        }

        @Override
        public void onAdShowFailed() {
            record("onAdShowFailed");
        }

        @Override
        public void onLoadSuccess(PelnotraAdType type) {
            record("onLoadSuccess " + type);
        }

        @Override
        public void onLoadFailed(PelnotraAdType type, String reason) {
            record("onLoadFailed " + type + ": " + reason);
        }

        @Override
        public void onPlayFailed(String reason) {
            record("onPlayFailed " + reason);
        }

        @Override
        public void onPlayFinish() {
            record("onPlayFinish");
        }
    }
}
