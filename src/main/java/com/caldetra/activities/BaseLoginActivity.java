/*
 * Handles login failures that are caused by the account's state, for activities that also run
 * phone verification. handleUnverifiedError compares the server message, ignoring case, with three
 * fixed texts. An unverified email offers to resend the verification email, and a banned user gets
 * a short toast. An unverified phone starts the phone-setting flow, and its completion is
 * forwarded to the subclass's onUpdatePhoneCompleted. Any other message is ignored.
 */
package com.caldetra.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.requests.SendVerificationEmailRequest;

public abstract class BaseLoginActivity extends PhoneVerificationBaseActivity {

    /**
     * serverMessage must be non-null, because equalsIgnoreCase is called on it.
     */
    protected void handleUnverifiedError(String serverMessage, String email) {
        if (serverMessage.equalsIgnoreCase("Unverified User Email")) {
            showResendVerificationEmail(email);
        } else if (serverMessage.equalsIgnoreCase("Banned User")) {
            Toast.makeText(this, R.string.baned_user, Toast.LENGTH_SHORT).show();
        } else if (serverMessage.equalsIgnoreCase("Unverified User Phone")) {
            // The listener is set before initSetPhoneLogic starts the flow. The phone number it
            // reports is dropped, and subclasses are only told that the update finished.
            setSmsVerificationListener(new PhoneUpdateListener() {
                @Override
                public void onUpdateCompleted(String phoneNumber) {
                    onUpdatePhoneCompleted();
                }
            });
            initSetPhoneLogic(email);
        }
    }

    protected abstract void onUpdatePhoneCompleted();

    /**
     * Asks the user to confirm first; Cancel only closes the dialog. On Yes, the email is wrapped
     * in a CaldetraRequest, and the loading indicator is stopped on both success and failure
     * before the result or error is shown.
     */
    private void showResendVerificationEmail(final String email) {
        new AlertDialog.Builder(this, R.style.CaldetraAlertDialog)
                .setMessage(R.string.error_email_verify)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        CaldetraRequest<SendVerificationEmailRequest> request = new CaldetraRequest<>();
                        request.data = new SendVerificationEmailRequest(email);
                        UserService.sendVerificationEmail(1, request, new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                stopLoading();
                                Toast.makeText(BaseLoginActivity.this, R.string.verification_mail_send, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFail(int code, String errorMsg) {
                                stopLoading();
                                handleServerError(code, errorMsg);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.Cancel, null).show();
    }
}
