/*
 * Sends a booking, identified by its reference number, as a gift to an email address with a
 * message that may be empty. The reference number comes from the launching intent on first
 * creation and from saved state after recreation, and onSaveInstanceState stores it again. A valid
 * email triggers BookingService.GiftBooking with the button disabled. Success finishes with
 * RESULT_OK, and any error the base class does not handle shows a generic toast and finishes with
 * RESULT_CANCELED.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caldetra.R;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.requests.GiftBookingRequest;

public class GiftBookingActivity extends CaldetraBaseActivity {
    public static final String EXTRA_REFERENCE_NUMBER = "EXTRA_REFERENCE_NUMBER";
    private EditText mEmail;
    private EditText mMessageView;
    private Button mGiftButton;
    private String referenceNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_booking);

        // Saved state takes priority, so the value survives recreation; on first launch the intent
        // must carry extras holding the reference number.
        if (savedInstanceState != null){
            referenceNumber = (String) savedInstanceState.getSerializable(EXTRA_REFERENCE_NUMBER);
        } else {
            referenceNumber = getIntent().getExtras().getString(EXTRA_REFERENCE_NUMBER);
        }

        mGiftButton = (Button) findViewById(R.id.sendGiftButton);
        mEmail = (EditText) findViewById(R.id.email);
        mMessageView = (EditText) findViewById(R.id.message);

        mGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()){
                    showLoading();
                    // Disabling the button stops a second request from being sent while this one
                    // is pending.
                    mGiftButton.setEnabled(false);
                    CaldetraRequest<GiftBookingRequest> request = new CaldetraRequest<>();
                    request.data = new GiftBookingRequest();
                    request.data.referenceNumber = referenceNumber;
                    request.data.email = mEmail.getText().toString();
                    request.data.message = mMessageView.getText().toString();
                    BookingService.GiftBooking(1, request, new ServiceListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            stopLoading();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            stopLoading();
                            handleServerError(code, msg);
                        }
                    });
                }
        }});

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_REFERENCE_NUMBER, referenceNumber);
    }



    /**
     * Always reports the error as handled. When the base class declines it, the screen gives up
     * with a toast, RESULT_CANCELED and finish, so the caller learns the gift was not sent.
     */
    @Override
    public boolean handleServerError(int code, String msg) {
        if (!super.handleServerError(code, msg)){
            stopLoading();
            Toast.makeText(GiftBookingActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    private boolean checkForm() {
        boolean cancel = false;
        // Clears the previous error first, so a corrected address loses its warning before it is
        // rechecked.
        mEmail.setError(null);

        // Rejects empty text and anything that does not match Android's built-in email pattern.
        // The message field is not checked.
        if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()){
            mEmail.setError(getString(R.string.error_email));
            cancel = true;
        }

        return !cancel;
    }
}
