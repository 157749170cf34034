/*
 * Detects when the app returns to the foreground by watching every activity's resume and pause
 * events. It calls the subclass's didBecomeActive when no activity was visible and the last pause
 * was more than 4000 ms ago. Both fields are static, so this state is shared across the process.
 */
package com.caldetra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import java.util.Date;

public abstract class StateAwareApplication extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks {
    // Whether an activity of the app is currently resumed
    private static boolean activityVisible;
    private static Date lastActiveAt = new Date();

    @Override
    public void onCreate() {
        super.onCreate();
        // Zeroing the time makes the first resume after launch pass the 4000 ms test, so
        // didBecomeActive fires once at startup.
        lastActiveAt.setTime(0);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // only fire when the app was paused for more than 4 seconds
        if (!activityVisible && new Date().getTime() - lastActiveAt.getTime() > 4000) {
            didBecomeActive();
        }
        activityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Switching screens pauses one activity and resumes the next almost at once, so the gap
        // stays under 4000 ms.
        lastActiveAt = new Date();
        activityVisible = false;
    }

    public abstract void didBecomeActive();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
