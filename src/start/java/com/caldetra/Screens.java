package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric as Android would: starts the screens the app asks for,
 * answers permission requests and lets the main thread run while the backend answers.
 */
public class Screens {

    private static final long TIMEOUT_MS = 15000;

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the main thread until the condition holds; fails after the timeout.
     */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                // Runs the main-looper tasks that are due, among them the backend answers posted
                // there.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The condition is checked once more after the last idle before the timeout is
                // raised, so a run can exceed 15 s by one idle.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for the app");
                }
                // Gives the backend threads time to answer without a busy spin.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown unwrapped, so the timeout message stays on top.
            throw e;
        } catch (Exception e) {
            // Exceptions from the condition, and interruption, become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the screen that the given one asked for last, as the system would, or returns null
     * when it asked for none.
     */
    public static Activity next(Activity from) {
        // Each call removes the intent it returns, so a started screen is followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Screens of the system or of other apps (permission requests, a browser) are passed by.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            // The component must name an Activity class of this app; otherwise the test fails.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is handed on, so the new screen reads its extras.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app run until the given screen starts another, which is then started; returns
     * null when it starts none within the given time.
     */
    public static Activity nextWithin(Activity from, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // With millis of 0 or less, nothing runs and null is returned at once.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity next = next(from);
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Answers the screen's last permission request as the user would.
     */
    public static void answerPermission(Activity activity, boolean grant) {
        // Only the last request is answered; null means the screen asked for none.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // One result per requested permission, in the same order, as onRequestPermissionsResult
        // expects.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
