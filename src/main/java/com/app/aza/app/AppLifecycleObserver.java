package com.app.aza.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in front: some activity of it is started. Fed by the lifecycle callbacks
 * that G registers.
 */
public class AppLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    /** One for each Application: G makes it and registers it. */
    static AppLifecycleObserver current;
    private int started;

    public static boolean isAppInForeground() {
        return current != null && current.started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
