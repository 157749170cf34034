/*
 * Shows the user's credit balance and links to the gift-credits and redeem-code screens. On every
 * resume it shows the loading state and fetches the user through UserService. On success it caches
 * the user through preferenceHelper and writes the formatted credit into the text view. On failure
 * it stops loading and passes the code and message to the base class error handling.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.FormatHelper;

public class CreditsActivity extends CaldetraBaseActivity {

    private TextView mCreditsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);
        actionBarInit(getString(R.string.Credits));
        mCreditsView = (TextView)findViewById(R.id.credits);
        findViewById(R.id.gift_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched without waiting for a result, because the balance is refreshed on
                // return anyway.
                ActivityHelper.launch(CreditsActivity.this, GiftCreditsActivity.class);
            }
        });
        findViewById(R.id.redeem_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.launch(CreditsActivity.this, RedeemCodeActivity.class);
            }
        });
    }

    /**
     * The balance is fetched again whenever the screen shows, so a gift or a redeemed code made
     * from here is seen on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCredits();
    }

    private void getCredits() {
        showLoading();
        UserService.getUserInfo(1, new CaldetraRequest<>(), new ServiceListener<User>() {
            @Override
            public void onSuccess(User response) {
                stopLoading();
                // Saving the fetched user keeps the stored profile's credit in step with the value
                // shown.
                Caldetra.preferenceHelper.saveUser(response);
                mCreditsView.setText(FormatHelper.formatPrice(response.credit.doubleValue()));
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}
