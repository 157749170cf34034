/*
 * Static helpers that start activities in three styles. Modal launches mark the extra
 * EXTRA_TRANSITION_ANIMATION as 1 and use the bottom animation pair. Side launches mark it as 2,
 * accept intent flags and use the side pair. Zap launches set no marker and turn both animations
 * off. Each shorter overload funnels into launchModalForResult, launchForResult, or the
 * four-argument zap, passing -1 to mean no request code or no flag. afterLogin picks the screen to
 * open after sign-in.
 */
package com.caldetra.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caldetra.R;
import com.caldetra.activities.VenueDetailsActivity;
import com.caldetra.activities.VenuesListActivity;

public class ActivityHelper {

    public static void launchModal(Activity act, Class<?> cls) {
        launchModalForResult(act, cls, -1, null);
    }

    public static void launchModal(Activity act, Class<?> cls, Bundle b) {
        launchModalForResult(act, cls, -1, b);
    }

    public static void launchModalForResult(Activity act, Class<?> cls, int request) {
        launchModalForResult(act, cls, request, null);
    }

    /**
     * A request code above zero makes this startActivityForResult; zero or below starts the
     * activity without a result. The marker 1 is put before the caller's bundle, so a bundle
     * holding the same key overrides it. overridePendingTransition must come right after the start
     * call to apply to this launch.
     */
    public static void launchModalForResult(Activity act, Class<?> cls, int request, Bundle b) {
        Intent i = new Intent(act, cls);
        i.putExtra("EXTRA_TRANSITION_ANIMATION", 1);
        if (b != null) {
            i.putExtras(b);
        }
        if (request > 0) {
            act.startActivityForResult(i, request);
        } else {
            act.startActivity(i);
        }
        act.overridePendingTransition(R.anim.open_next_bottom, R.anim.close_main_bottom);
    }

    public static void launchForResult(Activity act, Class<?> cls, Bundle b, int request, int flag) {
        Intent i = new Intent(act, cls);
        // Only positive values are added; the -1 passed by the shorter overloads means no flags.
        if (flag > 0) {
            i.addFlags(flag);
        }
        if (b != null) {
            i.putExtras(b);
        }
        // Set after the caller's bundle, so the value 2 always replaces any copy of this key in
        // the bundle.
        i.putExtra("EXTRA_TRANSITION_ANIMATION", 2);
        if (request > 0) {
            act.startActivityForResult(i, request);
        } else {
            act.startActivity(i);
        }
        act.overridePendingTransition(R.anim.open_next_side, R.anim.close_main_side);
    }

    public static void launchForResult(Activity act, Class<?> cls, Bundle b, int request) {
        launchForResult(act, cls, b, request, -1);
    }

    public static void launch(Activity act, Class<?> cls) {
        launchForResult(act, cls, null, -1, -1);
    }

    public static void launch(Activity act, Class<?> cls, Bundle b) {
        launchForResult(act, cls, b, -1, -1);
    }

    public static void launch(Activity act, Class<?> cls, Bundle b, int flag) {
        launchForResult(act, cls, b, -1, flag);
    }

    /**
     * Clears the activities above an existing instance of cls so it comes to the top, with no
     * extras and no transition animation.
     */
    public static void zapOnTop(Activity act, Class<?> cls) {
        Intent i = new Intent(act, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(i);
        act.overridePendingTransition(0, 0);
    }

    public static void zap(Activity act, Class<?> cls) {
        zap(act, cls, null, -1);
    }

    public static void zap(Activity act, Class<?> cls, Bundle b) {
        zap(act, cls, b, -1);
    }

    /**
     * Same as the side launch, but it puts no animation marker, never asks for a result, and
     * disables both transitions with (0, 0).
     */
    public static void zap(Activity act, Class<?> cls, Bundle b, int flag) {
        Intent i = new Intent(act, cls);
        if (flag > 0) {
            i.addFlags(flag);
        }
        if (b != null) {
            i.putExtras(b);
        }
        act.startActivity(i);
        act.overridePendingTransition(0, 0);
    }

    /**
     * Returns VenueDetailsActivity only when the intent's extras contain the CHECKOUT_PENDING key,
     * whatever its value. Otherwise it returns VenuesListActivity, including when the intent has
     * no extras at all.
     */
    public static Class<?> afterLogin(Intent intent) {
        if (intent.getExtras() == null || !intent.getExtras().containsKey(Constants.CHECKOUT_PENDING)) {
            return VenuesListActivity.class;
        } else {
            return VenueDetailsActivity.class;
        }
    }
}
