package com.caldetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.TrackingHelper;

/**
 * E-mail and password login, the counterpart of StartActivity's social login. The extras it was
 * started with (a pending checkout) decide where a successful login goes.
 */
public class LoginActivity extends BaseLoginActivity {
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until both fields pass; each failing field shows its own error.
                if (checkForm()) {
                    login();
                }
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reset needs only the e-mail, so the password field is not checked here.
                if (checkEmail()) {
                    forgotPassword();
                }
            }
        });
    }

    /**
     * SignUpActivity comes back here with clear-top and single-top; its extras replace the old
     * ones so a pending checkout still counts after the login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private boolean checkEmail() {
        // An empty field and a malformed address show the same error.
        if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
            mEmail.setError(getString(R.string.error_email));
            return false;
        }
        return true;
    }

    /**
     * Checks both fields, so both show their error at once; the password is only checked for
     * being empty, since older accounts may not follow the sign up pattern.
     */
    private boolean checkForm() {
        boolean isOk = checkEmail();
        if (TextUtils.isEmpty(mPassword.getText())) {
            mPassword.setError(getString(R.string.empty_field));
            isOk = false;
        }
        return isOk;
    }

    /**
     * Reads the fields at send time, so the login repeated after a phone verification sends the
     * same credentials.
     */
    private void login() {
        showLoading();
        CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = User.forLogin(mEmail.getText().toString(), mPassword.getText().toString());
        UserService.login(1, request, new ServiceListener<User>() {
            @Override
            public void onSuccess(User data) {
                // The event is tracked with the e-mail the server returned, not the one typed.
                TrackingHelper.getInstance().trackLoginEvent("Caldetra", data.email);
                // The password is kept on the stored user, since BaseService.refreshUser logs in
                // again with it when the session is refused.
                data.password = mPassword.getText().toString();
                Caldetra.preferenceHelper.saveUser(data);
                // Loading is not stopped on success because the task is cleared and this screen
                // goes away.
                ActivityHelper.launch(LoginActivity.this, ActivityHelper.afterLogin(getIntent()), null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            @Override
            public void onFail(int status, String errorMessage) {
                // Loading stops before the error is shown, whichever branch ends up handling it.
                stopLoading();
                handleServerError(status, errorMessage);
            }
        });
    }

    private void forgotPassword() {
        showLoading();
        CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = User.forPasswordReset(mEmail.getText().toString());
        UserService.forgotPassword(1, request, new ServiceListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                stopLoading();
                Toast.makeText(LoginActivity.this, R.string.password_reset_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(int status, String errorMessage) {
                stopLoading();
                handleServerError(status, errorMessage);
            }
        });
    }

    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    /**
     * With no stored profile the base class leaves -35 to this screen, which tells the user the
     * credentials were wrong.
     */
    @Override
    public boolean handleServerError(int status, String message) {
        // When super returns false, the status is left to the checks below.
        if (!super.handleServerError(status, message)) {
            if (status == ResponseCode.ERROR_USER_SOMETHING_IS_UNVERIFIED) {
                // The typed e-mail goes along as the account the verification is for.
                handleUnverifiedError(message, mEmail.getText().toString());
            } else if (status == ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH) {
                Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            }
        }
        // Every status counts as handled once it reaches this screen, here or in the base class.
        return true;
    }

    /**
     * With the phone verified, the login runs again with the fields as they now stand.
     */
    @Override
    protected void onUpdatePhoneCompleted() {
        login();
    }
}
