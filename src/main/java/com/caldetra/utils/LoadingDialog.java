/*
 * Untitled dialog that the user cannot cancel, shown on a transparent window. It plays a frame
 * animation from the ld_progressBar view's background.
 */
package com.caldetra.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.caldetra.R;

public class LoadingDialog extends Dialog {

    private AnimationDrawable animationDrawable;

    /**
     * The title feature must be requested before any content is set, so it happens here, before
     * onCreate calls setContentView.
     */
    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_dialog);

        setCancelable(false);
        // The background of ld_progressBar in alert_dialog must be an AnimationDrawable, or this
        // cast throws.
        animationDrawable = (AnimationDrawable) ((ImageView) findViewById(R.id.ld_progressBar)).getBackground();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The animation starts on focus changes rather than in onCreate, where an
        // AnimationDrawable may not run yet. Both gaining and losing focus call start again, which
        // has no effect while the animation is already running.
        super.onWindowFocusChanged(hasFocus);
        // start progress loader animation
        animationDrawable.start();
    }
}
