/*
 * Base activity that adds a verified phone number through a chain of dialogs. The country list is
 * parsed from an assets JSON file on a background thread; initSetPhoneLogic then shows country
 * choice, phone entry, the SMS send request, code entry and the verify request, and may refresh
 * the stored user before telling the listener. mEmail and mFullPhone are kept between these
 * asynchronous steps, and verifyPhoneRun tells the error handler whether a failure came from the
 * verify step, whose server message is shown as is.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.Country;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.SendVerificationSmsRequest;
import com.caldetra.rest.models.requests.VerifyPhoneRequest;
import com.caldetra.utils.Utils;
import com.caldetra.views.CountyListDialog;
import com.caldetra.views.EnterPhoneDialog;
import com.caldetra.views.VerifyPhoneDialog;

import java.lang.reflect.Type;
import java.util.LinkedList;

import org.json.JSONArray;

public abstract class PhoneVerificationBaseActivity extends CaldetraBaseActivity {

    private String mEmail;
    private String mFullPhone;
    /**
     * Set when a code is submitted and cleared only when verification succeeds.
     */
    private boolean verifyPhoneRun;

    public interface PhoneUpdateListener {
        public void onUpdateCompleted(String phoneNumber);
    }

    private PhoneUpdateListener listener;

    private LinkedList<Country> mCountryList = new LinkedList<>();

    public void setSmsVerificationListener(PhoneUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCountriesList();
    }

    /**
     * If reading or parsing fails, the stack trace is printed and the list stays as it was;
     * initSetPhoneLogic passes whatever list is held at the moment it runs.
     */
    private void initCountriesList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = Utils.getFileFromAssets(PhoneVerificationBaseActivity.this, "country_codes.txt");
                    JSONArray jsonArray = new JSONArray(data);

                    // A TypeToken carries the generic LinkedList<Country> type, which a plain
                    // class literal cannot express.
                    Type type = new TypeToken<LinkedList<Country>>() {
                    }.getType();
                    mCountryList = new Gson().fromJson(jsonArray.toString(), type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The email is kept for both the send-SMS and the verify request.
     */
    public void initSetPhoneLogic(String email) {
        this.mEmail = email;

        Bundle bundle = new Bundle();
        bundle.putSerializable(CountyListDialog.ARG_LIST, mCountryList);

        CountyListDialog countyListDialog = new CountyListDialog();
        countyListDialog.setArguments(bundle);
        countyListDialog.show(getSupportFragmentManager(), "CountyListDialog");
        countyListDialog.setListener(new CountyListDialog.CountryListListener() {
            @Override
            public void onItemSelected(Country country) {
                showEnterPhoneDialog(country.code);
            }
        });
    }

    private void showEnterPhoneDialog(final String code) {
        final EnterPhoneDialog enterPhoneDialog = new EnterPhoneDialog(code);
        enterPhoneDialog.show(getSupportFragmentManager(), "EnterPhoneDialog");
        enterPhoneDialog.setListener(new EnterPhoneDialog.EnterPhoneListener() {
            @Override
            public void onPhoneEntered(final String phone) {
                // The code is prefixed to the typed number with nothing between; for example "44"
                // and "7700" give "447700".
                mFullPhone = code + phone;
                triggerVerificationCodeLogic();
            }
        });
    }

    private void triggerVerificationCodeLogic() {
        // Both callbacks close the loading dialog; the resend button reuses this method for the
        // same stored number.
        showLoading();

        CaldetraRequest<SendVerificationSmsRequest> request = new CaldetraRequest<>();
        request.data = new SendVerificationSmsRequest(mEmail, mFullPhone);
        UserService.sendVerificationSMS(1, request, new ServiceListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                stopLoading();
                showSmsVerificationCodeDialog(mFullPhone);
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }

    @Override
    public boolean handleServerError(int code, String msg) {
        // The base class gets the code first; only codes it leaves unmatched reach these checks.
        if (!super.handleServerError(code, msg)) {
            // An action failure while sending the SMS gets its own message; any failure during
            // verification shows the server's text instead.
            if (code == ResponseCode.ERROR_ACTION_FAILED && !verifyPhoneRun) {
                Toast.makeText(this, R.string.action_failed_verification_sms, Toast.LENGTH_LONG).show();
                return true;
            } else if (verifyPhoneRun) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;
            } else if (!needsToHandleError()) {
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
                return true;
            }

            return false;
        }

        // True here means the base class already reacted.
        return true;
    }

    private void showSmsVerificationCodeDialog(final String fullPhone) {
        final VerifyPhoneDialog verifyPhoneDialog = new VerifyPhoneDialog();
        verifyPhoneDialog.show(getSupportFragmentManager(), "VerifyPhoneDialog");
        verifyPhoneDialog.setListener(new VerifyPhoneDialog.VerifyPhoneListener() {
            @Override
            public void onCodeEntered(String code) {
                showLoading();
                CaldetraRequest<VerifyPhoneRequest> verifyPhoneRequest = new CaldetraRequest<>();
                verifyPhoneRequest.data = new VerifyPhoneRequest(mEmail, code);

                // Set before the request so that an onFail reaching handleServerError is treated
                // as a verify error.
                verifyPhoneRun = true;
                UserService.verifyPhone(1, verifyPhoneRequest, new ServiceListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        verifyPhoneRun = false;
                        stopLoading();
                        verifyPhoneDialog.dismiss();

                        Toast.makeText(PhoneVerificationBaseActivity.this, R.string.sms_verification_success, Toast.LENGTH_SHORT).show();
                        // With a stored profile, the user data is refreshed before the listener is
                        // called; without one, the listener gets the number at once.
                        if (Caldetra.preferenceHelper.getProfile() != null) {
                            refreshUserData();
                        } else if (listener != null) {
                            listener.onUpdateCompleted(mFullPhone);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        stopLoading();
                        handleServerError(code, msg);
                    }
                });
            }

            @Override
            public void onResendClicked() {
                // Sends the SMS again to mFullPhone; on success another code dialog is shown.
                triggerVerificationCodeLogic();
            }
        });
    }

    private void refreshUserData() {
        showLoading();
        UserService.getUserInfo(1, new CaldetraRequest<>(), new ServiceListener<User>() {
            @Override
            public void onSuccess(User response) {
                stopLoading();
                Caldetra.preferenceHelper.saveUser(response);

                if (listener != null) {
                    listener.onUpdateCompleted(mFullPhone);
                }
                // Cleared only after a refresh; the branch that calls the listener directly keeps
                // the number.
                mFullPhone = null;
            }

            @Override
            public void onFail(int code, String msg) {
                stopLoading();
                handleServerError(code, msg);
            }
        });
    }
}
