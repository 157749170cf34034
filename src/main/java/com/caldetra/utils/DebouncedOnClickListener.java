/*
 * Click listener base that drops repeated clicks on the same view within a minimum interval and
 * passes the rest to onDebouncedClick. Last-click times are kept per view in a WeakHashMap, so
 * tracked views can still be garbage-collected. The default interval is 1000 ms.
 */
package com.caldetra.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedOnClickListener implements View.OnClickListener {

    private final long minimumInterval;
    private Map<View, Long> lastClickMap;

    public DebouncedOnClickListener() {
        this(1000);
    }

    public DebouncedOnClickListener(long minimumIntervalMsec) {
        this.minimumInterval = minimumIntervalMsec;
        this.lastClickMap = new WeakHashMap<View, Long>();
    }

    abstract public void onDebouncedClick(View v);

    @Override
    public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        lastClickMap.put(clickedView, currentTimestamp);
        // The new time is stored before this check, so rapid taps keep extending the block. With
        // 1000 ms, taps at 0, 600 and 1200 ms fire only the first, because each gap is 600. A gap
        // of exactly the interval is also dropped.
        if (previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > minimumInterval)) {
            onDebouncedClick(clickedView);
        }
    }
}
