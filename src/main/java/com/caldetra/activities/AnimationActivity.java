package com.caldetra.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.caldetra.R;

/**
 * Closes each screen with the animation that matches how ActivityHelper opened it: 1 for the
 * bottom modal launch, 2 for the side launch, anything else for none.
 */
public abstract class AnimationActivity extends AppCompatActivity {

    protected int mTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches that don't set the extra get 0 and close with no custom animation.
        mTransition = getIntent().getIntExtra("EXTRA_TRANSITION_ANIMATION", 0);
    }

    @Override
    public void finish() {
        // overridePendingTransition takes effect only right after finish(), so super.finish()
        // comes first.
        super.finish();
        if (mTransition == 1) {
            overridePendingTransition(R.anim.open_main_bottom, R.anim.close_next_bottom);
        } else if (mTransition == 2) {
            overridePendingTransition(R.anim.open_main_side, R.anim.close_next_side);
        }
    }
}
