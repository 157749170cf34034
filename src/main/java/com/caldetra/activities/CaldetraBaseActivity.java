/*
 * Base activity that locks every screen to portrait, reports each screen to the tracking helper on
 * resume and pause, owns a single loading dialog and maps server error codes to a shared reaction.
 * Subclasses call actionBarInit after setContentView and before setLeftAction or setRightAction,
 * because those methods use the toolbar image views it looks up. handleServerError returns true
 * when it has already reacted, and false to leave the code to the caller or an overriding
 * subclass; needsToHandleError decides whether unmatched codes get a generic toast.
 */
package com.caldetra.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.utils.LoadingDialog;
import com.caldetra.utils.TrackingHelper;

public abstract class CaldetraBaseActivity extends AnimationActivity {

    private LoadingDialog mLdDialog;
    private ImageView leftAction;
    private ImageView rightAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same name from getAnalyticsScreen is passed to trackScreen here and to onPageEnd in
        // onPause, so the start and end of a visit are paired.
        TrackingHelper.getInstance().trackScreen(this, getAnalyticsScreen());
    }

    @Override
    protected void onPause() {
        TrackingHelper.getInstance().onPageEnd(getAnalyticsScreen());
        super.onPause();
    }

    /**
     * The dialog is created on first use and reused on later calls until stopLoading drops it;
     * nothing is shown while the activity is finishing.
     */
    public void showLoading() {
        if (mLdDialog == null) {
            mLdDialog = new LoadingDialog(this);
        }

        if (!this.isFinishing()) {
            mLdDialog.show();
        }
    }

    /**
     * Clearing the reference makes the next showLoading build a fresh dialog; any exception from
     * dismiss is logged and not rethrown.
     */
    public void stopLoading() {
        try {
            if (mLdDialog != null) {
                mLdDialog.dismiss();
                mLdDialog = null;
            }
        } catch (Exception ignored) {
            Log.e("CaldetraBaseActivity", "hideLoadingDialog()");
        }
    }

    /**
     * Returning false makes handleServerError show a generic toast for codes it does not match;
     * returning true makes it return false so the subclass reacts itself.
     */
    protected abstract boolean needsToHandleError();

    protected void actionBarInit() {
        actionBarInit(null);
    }

    /**
     * Needs actionBarInit to have run, since leftAction is only assigned there.
     */
    protected void setLeftAction(int id, View.OnClickListener listener) {
        leftAction.setImageResource(id);
        leftAction.setOnClickListener(listener);
    }

    protected void setRightAction(int id, View.OnClickListener listener) {
        rightAction.setImageResource(id);
        rightAction.setOnClickListener(listener);
    }

    public void setRightAction(int id) {
        rightAction.setImageResource(id);
    }

    /**
     * The logo shows only when the title is null or empty; actionBarInit() passes null, so it
     * shows the logo and an empty title.
     */
    public void actionBarInit(CharSequence actionBarTitle) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        leftAction = (ImageView) findViewById(R.id.toolbar_left_action);
        rightAction = (ImageView) findViewById(R.id.toolbar_right_action);

        ImageView logo = findViewById(R.id.actionbar_logo);
        logo.setVisibility(TextUtils.isEmpty(actionBarTitle) ? View.VISIBLE : View.GONE);

        TextView title = (findViewById(R.id.actionbar_title));
        title.setText(actionBarTitle);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The default toolbar title is hidden because the title is drawn in the layout's own
            // TextView.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Defaults to the class name relative to the package; subclasses may override it to report
     * another name.
     */
    public String getAnalyticsScreen() {
        return getLocalClassName();
    }

    /**
     * Checks run in order and the first match wins. A credentials mismatch with no stored profile
     * returns false before the message is compared; with a profile and message "Multiple Devices"
     * it toasts, signs out to the splash screen and returns true.
     */
    public boolean handleServerError(int code, String msg) {
        if (code == ResponseCode.BAD_REQUEST || code == ResponseCode.SYSTEM_OFFLINE) {
            clearStackToLogin();
            return true;
        } else if (code == ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH && Caldetra.preferenceHelper.getProfile() == null) {
            return false;
        } else if (code == ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH && msg.equalsIgnoreCase("Log in failed")) {
            Toast.makeText(this, R.string.error_silent_login_login_failed, Toast.LENGTH_SHORT).show();
            clearStackToLogin();
            return true;
        } else if (code == ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH && msg.equalsIgnoreCase("Multiple Devices")) {
            Toast.makeText(this, R.string.error_silent_login_multiple_devices, Toast.LENGTH_SHORT).show();
            clearStackToLogin();
            return true;
        } else if (!needsToHandleError()) {
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Empties the session's cart, on the server and the copy kept here; the answer is not awaited.
     */
    protected void cleanCart() {
        CartService.cleanCart(1, new CaldetraRequest<Void>(), new ServiceListener<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
        // The local cart is deleted right after the call is sent, whatever the server later
        // answers.
        Caldetra.preferenceHelper.deleteCart();
    }

    /**
     * The stored user is deleted first so the splash screen starts signed out; the flags clear the
     * task so back cannot return to earlier screens.
     */
    private void clearStackToLogin() {
        Caldetra.preferenceHelper.deleteUser();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
