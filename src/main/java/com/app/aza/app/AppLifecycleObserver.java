package com.app.aza.app;

/**
 * Tells whether the app is in front: some activity of it is started, as ActivityManager keeps them.
 */
public class AppLifecycleObserver {

    public static boolean isAppInForeground() {
        ActivityManager manager = ActivityManager.getInstance();
        return manager != null && !manager.started.isEmpty();
    }
}
