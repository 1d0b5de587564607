/*
 * Reads device identifiers and the default user agent, keeping each in a static field so the
 * platform is queried only until a non-empty value is found. The Android ID, user agent and IMEI
 * are read synchronously and come back as an empty string when no application or activity is
 * available. The advertising ID is fetched on a background task, so the first call to
 * getAdvertisingId returns the empty value, and later calls see the result once onPostExecute has
 * stored it.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

public class DeviceInfo {

    private static String androidId;
    private static String userAgent;
    private static String imei;
    /**
     * Starts as an empty string rather than null, so getAdvertisingId returns "" until a fetch
     * completes.
     */
    private static String advertisingId = "";

    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        Application application = ActivityTracker.getApplication();
        if (application == null){
            return "";
        }

        // A null or empty result is stored, but the isEmpty check above makes the next call query
        // again.
        androidId = Settings.System.getString(application.getContentResolver(), Settings.System.ANDROID_ID);

        return androidId;
    }

    public static String getUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }

        Application application = ActivityTracker.getApplication();
        if (application == null){
            return "";
        }

        String ua = "";
        // WebSettings.getDefaultUserAgent exists from API 17; older systems, or a failing call,
        // fall back to the http.agent system property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                ua = WebSettings.getDefaultUserAgent(application);
            }catch (Exception e){
                ua = System.getProperty("http.agent");
            }
        } else {
            ua = System.getProperty("http.agent");
        }

        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            for (int i = 0, length = ua.length(); i < length; i++) {
                char c = ua.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        } catch (Exception e) {

        }

        // If ua is null, the loop throws, the catch swallows it and sb is still empty, so "" is
        // returned and the next call tries again.
        userAgent = (sb != null) ? sb.toString() : "";

        return userAgent;
    }

    public static String getImei() {
        if(!TextUtils.isEmpty(imei)){
            return imei;
        }

        // Without a current activity the call below throws, and the outer catch turns that into an
        // empty result.
        Activity activity = ActivityTracker.getCurrentActivity();
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before API 21 a single device ID is read; a null result is returned as "" and is
                // re-queried on the next call.
                imei = tm.getDeviceId();
                return imei != null ? imei : "";
            } else if (tm != null)
            {
                try
                {
                    // getImei(int) is looked up by reflection and asked for slots 0 and 1; the
                    // first non-empty value is cached, and if both are empty the method falls
                    // through to "".
                    Method getImei = tm.getClass().getDeclaredMethod("getImei", int.class);

                    String simOne = (String) getImei.invoke(tm, 0);
                    String simTwo = (String) getImei.invoke(tm, 1);
                    if (!TextUtils.isEmpty(simOne))
                    {
                        imei = simOne;
                        return simOne;
                    } else if (!TextUtils.isEmpty(simTwo))
                    {
                        imei = simTwo;
                        return simTwo;
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception e)
                {

                }
            }
        } catch (SecurityException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each call made while the value is still empty starts another background fetch, so calls made
     * before the first one finishes may launch several tasks.
     */
    public static String getAdvertisingId(){
        if (TextUtils.isEmpty(advertisingId)) {
            fetchAdvertisingId();
        }
        return advertisingId;
    }

    private static void fetchAdvertisingId(){
        try {
            final Activity activity = ActivityTracker.getCurrentActivity();
            if(activity == null){
                return;
            }

            // doInBackground runs off the main thread; onPostExecute runs on the main thread and
            // stores the result. A failing helper stores "", which allows a later retry.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        AdvertisingIdProvider helper = AdvertisingIdProvider.getInstance(activity.getApplicationContext());
                        return helper.getAdvertisingId();
                    } catch (Exception e) {
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    advertisingId = s;
                }
            }.execute();
        }catch (Exception e){

            e.printStackTrace();
        }
    }
}
