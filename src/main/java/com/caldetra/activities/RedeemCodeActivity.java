/*
 * Screen where the user types a code to redeem credits: a non-empty code is sent to the server,
 * success shows a toast and closes the screen, and failures go to the shared error handling of the
 * base activity.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;

public class RedeemCodeActivity extends CaldetraBaseActivity {

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_code);
        actionBarInit(getString(R.string.Redeem_Code));

        mCode = (EditText) findViewById(R.id.code);
        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when the field has text; the text goes out exactly as
                // typed.
                if (checkForm()) {
                    CaldetraRequest<RedeemCreditsRequest> request = new CaldetraRequest<>();
                    request.data = new RedeemCreditsRequest();
                    request.data.code = mCode.getText().toString();

                    UserService.redeemCredits(1, request, new ServiceListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Toast.makeText(RedeemCodeActivity.this, R.string.credits_redeem, Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            handleServerError(code, msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * TextUtils.isEmpty checks only length, so a code of spaces passes; an empty field gets an
     * inline error and returns false.
     */
    private boolean checkForm() {
        boolean status = true;
        if (TextUtils.isEmpty(mCode.getText())) {
            status = false;
            mCode.setError(getString(R.string.error_fill_form_data));
        }

        return status;
    }

    @Override
    protected boolean needsToHandleError() {
        // False lets the base class show its generic toast for codes it does not match.
        return false;
    }
}
