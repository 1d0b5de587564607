/*
 * Static store of the application and the activity in front, fed by init() and by lifecycle
 * callbacks registered on the application. Code that needs the application or the showing
 * activity, such as AdParams and AdInstance.show, reads it from here, so init() must run before
 * them.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the application and the current activity. The launcher activity hands itself over at start;
 * from then on activity lifecycle callbacks follow the current activity.
 */
public class ActivityTracker {

    private static Application application;
    private static Activity currentActivity;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the current activity is cleared; destroying an activity in the background
            // leaves the current one alone.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    };

    public static void init(Activity activity) {
        // The callbacks are registered once per application, so repeated init calls with the same
        // app do not add them again.
        if (application != activity.getApplication()) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        currentActivity = activity;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Application getApplication() {
        return application;
    }
}
