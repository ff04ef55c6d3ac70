package com.app.aza.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps the app's open activities, fed by the lifecycle callbacks that G registers.
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    /** One for each Application: G makes it and registers it. */
    static ActivityManager instance;
    private final ArrayList<Activity> open = new ArrayList<>();
    /** The activities on screen: started and not yet stopped. */
    final ArrayList<Activity> started = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    /** Whether an activity of that class is on screen (started and not yet stopped). */
    public boolean isActivityActive(Class<? extends Activity> type) {
        for (Activity activity : started)
            if (activity.getClass() == type) return true;
        return false;
    }

    public void closeAllActivities() {
        for (Activity activity : new ArrayList<>(open))
            activity.finish();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        open.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        open.remove(activity);
    }
}
