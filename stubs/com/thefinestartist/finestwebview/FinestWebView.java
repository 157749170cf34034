package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the FinestWebView library, which no registry here serves: Builder.show(url) opens
 * FinestWebViewActivity, a screen with a WebView showing that url.
 */
public class FinestWebView {

    public static class Builder {
        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(mActivity, FinestWebViewActivity.class);
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            mActivity.startActivity(intent);
        }
    }
}
