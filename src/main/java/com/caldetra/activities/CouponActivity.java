/*
 * Takes a coupon code, applies it to the cart through the cart service, and returns the updated
 * reservation analysis to the caller as an OK result before closing. Failures go to the base
 * handler first; when it does not handle them, the server message is parsed as a numeric code and
 * mapped to a toast text.
 */
package com.caldetra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetra.R;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.requests.CouponCodeRequest;

public class CouponActivity extends CaldetraBaseActivity {
    private TextView mCouponCode;

    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        mCouponCode = findViewById(R.id.coupon_code);
        Button btnContinue = findViewById(R.id.action);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLoading();

                // The code is sent as typed, even when empty; any checking is left to the server.
                String code = mCouponCode.getText().toString();
                CaldetraRequest request = new CaldetraRequest<>();
                request.data = new CouponCodeRequest(code);

                CartService.SetCoupon(1, request, new ServiceListener<ReservationAnalysis>() {
                    @Override
                    public void onSuccess(ReservationAnalysis response) {
                        stopLoading();
                        Intent intent = new Intent();
                        // The caller reads the new analysis under
                        // ReservationActivity.EXTRA_COUPON_COMPLETE.
                        intent.putExtra(ReservationActivity.EXTRA_COUPON_COMPLETE, response);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFail(int code, String errorMessage) {
                        stopLoading();
                        handleServerError(code, errorMessage);
                    }
                });
            }
        });

    }

    @Override
    public boolean handleServerError(int code, String message){
        if (!super.handleServerError(code,message)){
            // Expects the message to be the server's numeric error code rather than display text.
            int errorCode = Integer.parseInt(message);
            String errorText;

            // Codes -131 to -135 each map to their own text, -136 and its variants -1361 to -1366
            // share the wrong-items text, -137 and -1371 give the date error, and any other code
            // gives the generic error.
            errorText = errorCode==-131? getResources().getString(R.string.no_items):
                    errorCode==-132? getResources().getString(R.string.invalid_coupon_code):
                    errorCode==-133? getResources().getString(R.string.used_coupon_code):
                    errorCode==-134? getResources().getString(R.string.expired_coupon_code):
                    errorCode==-135? getResources().getString(R.string.wrong_beach):
                    errorCode==-136||errorCode==-1361||errorCode==-1362||errorCode==-1363||errorCode==-1364||errorCode==-1365||errorCode==-1366? getResources().getString(R.string.wrong_items_in_cart):
                    errorCode==-137||errorCode==-1371 ? getResources().getString(R.string.error_coupon_wrong_date):
                            getResources().getString(R.string.error_generic);

            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
