package com.lannebex.vdc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks whether the application has a started activity. The agent is initialised after the
 * app's activity is already running, so the state starts as foreground; it turns to background
 * when the last started activity stops, and back when one starts.
 */
final class Foreground implements Application.ActivityLifecycleCallbacks {

    private static volatile Foreground instance;

    /**
     * Activities started since init. One started before init is not in the set, so its stop alone
     * does not hide another activity that is still started.
     */
    private final Set<Activity> startedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private volatile boolean foreground = true;

    private Foreground() {
    }

    /**
     * Registers the callbacks on the first call only; later calls return the same instance.
     */
    static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException(Foreground.class.getSimpleName() +
                    " is not initialized, call init(..) method first.");
        }
        return instance;
    }

    boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        foreground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        foreground = !startedActivities.isEmpty();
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
