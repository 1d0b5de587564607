/*
 * Downloads an ad's package file, opens the system installer for it, and tells the ad when the
 * system reports that package as installed. startDownload records the ad in downloadingAds under
 * its package name. It registers installReceiver on the application context the first time, then
 * starts a DownloadTask whose success callback marks the ad downloaded and calls installApk. The
 * map is shared by the receiver and the callbacks, and an entry leaves it only when a download
 * fails, so a package that downloaded successfully is not downloaded again by this instance.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pelnotra.yomobads.ad.AdInstance;
import com.pelnotra.yomobads.ad.DownloadCallback;
import com.pelnotra.yomobads.ad.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkInstaller {

    /**
     * Created lazily by getInstance with no synchronization; the map and the receiver flag live on
     * this one object.
     */
    private static ApkInstaller instance;

    private Map<String, AdInstance> downloadingAds;

    /**
     * Set after the first registration so that later downloads reuse the same receiver instead of
     * registering it again.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // For a data URI such as package:com.example.app, the scheme-specific part is the
                // bare package name, which matches the keys put in downloadingAds.
                String packageName = intent.getData().getSchemeSpecificPart();
                // Only packages started through startDownload are reported; installs of any other
                // package are ignored.
                if (downloadingAds.containsKey(packageName)) {
                    AdInstance adInstance = downloadingAds.get(packageName);
                    if (adInstance != null) {
                        adInstance.onInstalled();
                    }
                }
            }
        }
    };

    public static ApkInstaller getInstance() {
        if (instance == null) {
            instance = new ApkInstaller();
        }
        return instance;
    }

    private void installApk(String path) {
        // The installer is started from the current activity; without one the downloaded file is
        // left where it is and nothing is shown.
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            return;
        }

        try {
            File file = new File(path);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 26 and later, if the app is not allowed to request package installs, it
                // returns without prompting, and the ad stays in downloadingAds.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !activity.getPackageManager().canRequestPackageInstalls()) {
                    return;
                }

                data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".pelnotra.fileprovider", file);
                // Grants the installer read access to the content URI for this one intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                data = Uri.fromFile(file);
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * downloadingAds is created on first use; a second call for a package that is already in the
     * map does nothing.
     */
    public void startDownload(final AdInstance adInstance) {

        if (downloadingAds == null) {
            downloadingAds = new HashMap<>(1);
        }

        if (!downloadingAds.containsKey(adInstance.getPackageName())) {

            // Returns before the ad is recorded, so a later call can still try again once an
            // application is tracked.
            Application app = ActivityTracker.getApplication();
            if (app == null) {
                return;
            }

            Toast.makeText(app, "Start Download", Toast.LENGTH_SHORT).show();

            downloadingAds.put(adInstance.getPackageName(), adInstance);

            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                app.registerReceiver(installReceiver, filter);
                receiverRegistered = true;
            }

            DownloadTask task = new DownloadTask("", adInstance.getDownloadUrl(), new DownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    adInstance.onDownloaded();
                    installApk(path);
                }

                @Override
                public void onFailure(String path, String failedReason) {
                    // Dropping the entry on failure lets a later startDownload retry the same
                    // package.
                    downloadingAds.remove(adInstance.getPackageName());
                }
            });
            task.start();
        }
    }
}
