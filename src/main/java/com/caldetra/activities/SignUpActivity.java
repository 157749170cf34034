/*
 * Collects sign-up details, checks them locally, asks the user to accept the terms, then sends a
 * registration request and on success sends the user to login. A click on register runs checkForm,
 * and only when every field passes is a User built and handed to showAcceptTermDialog, whose
 * Accept button calls register. register reads the consent checkbox at that moment, not when the
 * form was checked. Server failures go through handleServerError, which turns some status codes
 * into field errors. Extras from the launching intent are passed on to login, and their checkout
 * marker changes the exit animation and the analytics screen name.
 */
package com.caldetra.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.Constants;
import com.caldetra.utils.TrackingHelper;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.regex.Pattern;

public class SignUpActivity extends CaldetraBaseActivity {
    /**
     * Password rule: 6 to 12 characters in total, with at least one uppercase letter, one
     * lowercase letter and one digit; for example "Abc123" matches, while "abc123" (no uppercase)
     * and "Abcdefgh" (no digit) do not.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{6,12}$");
    private EditText mPassword;
    private EditText mEmail;
    private EditText mFirstName;
    private EditText mLastName;

    private CheckBox mCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mFirstName = (EditText) findViewById(R.id.first_name);
        mLastName = (EditText) findViewById(R.id.last_name);

        mCheckBox= (CheckBox) findViewById(R.id.sign_up_checkbox);

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkForm()) {
                        showAcceptTermDialog(User.forRegister(mFirstName.getText().toString(), mLastName.getText().toString(), mEmail.getText().toString(), mPassword.getText().toString()));
                }
            }
        });

    }

    /**
     * Every check runs even after an earlier one fails, so all invalid fields show their error at
     * once; the result is true only when none failed.
     */
    private boolean checkForm() {
        boolean isOk = true;
        // An empty field is caught first; otherwise the whole text must match the platform email
        // pattern.
        if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
            mEmail.setError(getString(R.string.error_email));
            isOk = false;
        }
        if (TextUtils.isEmpty(mPassword.getText()) || !(PASSWORD_PATTERN.matcher(mPassword.getText()).matches())) {
            mPassword.setError(getString(R.string.error_password));
            isOk = false;
        }

        if (TextUtils.isEmpty(mFirstName.getText())) {
            mFirstName.setError(getString(R.string.error_first_name));
            isOk = false;
        }

        if (TextUtils.isEmpty(mLastName.getText())) {
            mLastName.setError(getString(R.string.error_last_name));
            isOk = false;
        }
        return isOk;
    }

    private void register(final User user) {
        showLoading();
        // Consent is read at submit time, after the terms dialog, so the box's state when Accept
        // is pressed is what gets sent.
        user.contactConsent = mCheckBox.isChecked();
        CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = user;
        // The first argument 1 is passed to the service as is; its meaning lives in UserService.
        UserService.register(1, request, new ServiceListener<User>() {
            @Override
            public void onSuccess(User data) {
                stopLoading();
                TrackingHelper.getInstance().trackRegisterEvent("Caldetra", data.email);
                new AlertDialog.Builder(SignUpActivity.this)
						.setTitle(R.string.Info)
                        .setMessage(R.string.Email_verify_prompt)
                        .setPositiveButton(R.string.Login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clear-top with single-top brings a LoginActivity already in the
                                // back stack to the front instead of stacking a new one, and the
                                // original extras, including any checkout marker, go with it.
                                ActivityHelper.launch(SignUpActivity.this, LoginActivity.class, getIntent().getExtras(), Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                finish();
                                // The slide-up animation is used only in the checkout flow, and it
                                // comes after finish so it replaces the transition of this screen
                                // closing.
                                if (isCheckoutPending()) {
                                    overridePendingTransition(R.anim.open_next_bottom, 0);
                                }
                            }
                        })
                        .show();
            }

            @Override
            public void onFail(int status, String errorMessage) {
                stopLoading();
                handleServerError(status, errorMessage);
            }
        });
    }

    /**
     * Receives the User already built from the form; Cancel sends nothing, and Terms opens a page
     * in an in-app web view whose address ends with the app language stored in preferences.
     */
    private void showAcceptTermDialog(final User data) {
        new AlertDialog.Builder(this, R.style.CaldetraAlertDialog_Destructive)
                .setMessage(R.string.terms_accept_prompt)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        register(data);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .setNeutralButton(R.string.Terms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						new FinestWebView.Builder(SignUpActivity.this).show("https://terms.example/Texts/Terms_" + Caldetra.preferenceHelper.getAppLanguage()+".html");

                    }
                })
                .show();
    }


    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    /**
     * The base class handles the status first, and only when it reports the error as not handled
     * are the sign-up codes applied; the method always returns true, so every error counts as
     * consumed.
     */
    @Override
    public boolean handleServerError(int status, String message) {
        if (!super.handleServerError(status, message)) {
            switch (status) {
                // An invalid email from the server only marks the email field, with no toast.
                case ResponseCode.ERROR_USER_INVALID_EMAIL:
                    mEmail.setError(getString(R.string.Invalid_email));
                    break;
                // A server-side pattern rejection marks the password field with the same message
                // the local check uses.
                case ResponseCode.ERROR_USER_PASSWORD_PATTERN:
                    mPassword.setError(getString(R.string.error_password));
                    // the generic toast is shown as well
                case ResponseCode.SERVER_ERROR:
                case ResponseCode.FB_ERROR:
                default:
                    Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public String getAnalyticsScreen() {
        // Adds a suffix so analytics can tell apart sign-ups started from checkout.
        if (isCheckoutPending()) {
            return super.getAnalyticsScreen() + " in CHECKOUT";
        } else {
            return super.getAnalyticsScreen();
        }
    }

    /**
     * True only when extras exist and contain the checkout key, whatever its value.
     */
    private boolean isCheckoutPending() {
        return getIntent().getExtras() != null && getIntent().getExtras().containsKey(Constants.CHECKOUT_PENDING);
    }
}
