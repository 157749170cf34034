/*
 * Gifts credits to another user identified by email. Tapping the action button runs checkForm, and
 * only valid input is parsed and sent through UserService.giftCredits behind a loading state.
 * Success shows a confirmation toast and finishes without setting a result. Failure stops loading
 * and hands the code and message to the base class error handling.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.requests.GiftCreditsRequest;

public class GiftCreditsActivity extends CaldetraBaseActivity {

    private EditText mAmount;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_credit);
        actionBarInit(getString(R.string.Gift_Credits));

        mAmount = (EditText)findViewById(R.id.amount);
        mEmail = (EditText)findViewById(R.id.email);

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()){
                    showLoading();
                    CaldetraRequest<GiftCreditsRequest> request = new CaldetraRequest<>();
                    request.data = new GiftCreditsRequest();
                    request.data.email = mEmail.getText().toString();
                    // checkForm has already proven that this text parses, so the parse does not
                    // throw here.
                    request.data.creditsAmount = Float.parseFloat(mAmount.getText().toString());
                    UserService.giftCredits(1, request, new ServiceListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            stopLoading();
                            Toast.makeText(GiftCreditsActivity.this, R.string.credits_sent, Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            stopLoading();
                            handleServerError(code, msg);
                        }
                    });
                }
            }
        });


    }

    private boolean checkForm() {
        boolean cancel = false;

        // Each check runs even after an earlier one fails, so all errors show together.
        if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()){
            mEmail.setError(getString(R.string.error_email));
            cancel = true;
        }

        if (TextUtils.isEmpty(mAmount.getText())){
            mAmount.setError(getString(R.string.error_fill_form_data));
            cancel = true;
        }

        // Catches text such as "abc" or "1.2.3", while any text Float.parseFloat accepts, such as
        // "12.5", passes. An empty field fails both this check and the emptiness check above, and
        // gets the same message from each.
        try {
            Float.parseFloat(mAmount.getText().toString());
        } catch (NumberFormatException e){
            mAmount.setError(getString(R.string.error_fill_form_data));
            cancel = true;
        }

        return !cancel;
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}
