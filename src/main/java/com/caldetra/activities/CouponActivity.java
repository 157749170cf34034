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

/**
 * Lets the user enter a coupon code and returns the updated ReservationAnalysis to the caller as
 * "EXTRA_COUPON_COMPLETE" with RESULT_OK.
 */
public class CouponActivity extends CaldetraBaseActivity {
    private TextView mTextView;

    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        mTextView = findViewById(R.id.coupon_code);
        Button btnContinue = findViewById(R.id.action);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLoading();

                // The code is sent as typed, including an empty string; the server's error code
                // decides the message shown.
                String code = mTextView.getText().toString();
                CaldetraRequest request = new CaldetraRequest<>();
                request.data = new CouponCodeRequest(code);

                CartService.SetCoupon(1, request, new ServiceListener<ReservationAnalysis>() {
                    @Override
                    public void onSuccess(ReservationAnalysis response) {
                        stopLoading();
                        Intent intent = new Intent();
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

    /**
     * When the base class does not handle the error, the message is treated as a numeric coupon
     * error code, e.g. "-133" shows the used-coupon text; always returns true, so callers see the
     * error as handled.
     */
    @Override
    public boolean handleServerError(int type, String message){
        if (!super.handleServerError(type,message)){
            // parseInt throws NumberFormatException if the message is not an integer string.
            int code = Integer.parseInt(message);
            String errorText;

            // Variants of -136 and of -137 map to the same text as their base codes; any unlisted
            // code falls back to the generic error.
            errorText = code==-131? getResources().getString(R.string.no_items):
                    code==-132? getResources().getString(R.string.invalid_coupon_code):
                    code==-133? getResources().getString(R.string.used_coupon_code):
                    code==-134? getResources().getString(R.string.expired_coupon_code):
                    code==-135? getResources().getString(R.string.wrong_beach):
                    code==-136||code==-1361||code==-1362||code==-1363||code==-1364||code==-1365||code==-1366? getResources().getString(R.string.wrong_items_in_cart):
                    code==-137||code==-1371 ? getResources().getString(R.string.error_coupon_wrong_date):
                            getResources().getString(R.string.error_generic);

            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
