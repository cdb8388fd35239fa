// Stand-in for FireCrasher (com.osama.firecrasher.FireCrasher): remembers the current activity
// and, from a default uncaught-exception handler, hands the throwable and that activity to the
// CrashInterface, then passes the crash on to the handler that was installed before.
// Installed once per Application: a second install for the same Application is ignored; a new
// Application (e.g. a fresh Robolectric test) takes over the listener and activity tracking,
// and the default handler is never chained to itself.
package com.osama.firecrasher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FireCrasher {
    private static Application application;
    private static volatile CrashInterface listener;
    private static volatile Activity currentActivity;
    private static Thread.UncaughtExceptionHandler previousHandler;

    private static final Thread.UncaughtExceptionHandler HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            CrashInterface l = listener;
            if (l != null) {
                try {
                    l.onCrash(throwable, currentActivity);
                } catch (Throwable ignored) {
                    // the listener's own failure must not hide the crash
                }
            }
            Thread.UncaughtExceptionHandler previous = previousHandler;
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    };

    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { currentActivity = activity; }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) currentActivity = null;
        }
    };

    public static synchronized void install(Application app, CrashInterface crashInterface) {
        if (app == null || app == application) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(CALLBACKS);
        application = app;
        listener = crashInterface;
        currentActivity = null;
        app.registerActivityLifecycleCallbacks(CALLBACKS);
        Thread.UncaughtExceptionHandler now = Thread.getDefaultUncaughtExceptionHandler();
        if (now != HANDLER) {
            previousHandler = now;
            Thread.setDefaultUncaughtExceptionHandler(HANDLER);
        }
    }
}
