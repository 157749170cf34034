/*
 * Collects a payment card and billing address, validates it, and hands it back to the caller as a
 * CreditCard result without sending it anywhere. At creation, country codes load from a bundled
 * asset on a background thread, and tapping the country field opens a picker fed by that list.
 * Pressing add runs checkForm. Only a fully valid form shows a dialog whose Yes and No answers
 * both build the card through generateCard, differ only in the shouldSave flag, and finish with
 * RESULT_OK. Cancel just closes the dialog and leaves the form as it is.
 */
package com.caldetra.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.jansenfelipe.androidmask.MaskEditTextChangedListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.models.Country;
import com.caldetra.rest.models.CreditCard;
import com.caldetra.utils.Utils;
import com.caldetra.views.CountyListDialog;

import java.lang.reflect.Type;
import java.util.LinkedList;

import org.json.JSONArray;

public class CreditCardInputActivity extends CaldetraBaseActivity {

    private EditText mName;
    private EditText mCountry;
    private EditText mCity;
    private EditText mAddress;
    private EditText mPostalCode;
    private EditText mNumber;
    private EditText mExpDate;
    private EditText mCVV;

    /**
     * Starts empty and is replaced wholesale by the loader thread once the asset parses, so a
     * picker opened before that, or after a failed parse, receives this empty list.
     */
    private LinkedList<Country> mList = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mTransition = 1;
        setContentView(R.layout.activity_credit_card_input);
        actionBarInit(getString(R.string.Add_Card));

        initCountriesList();

        mName = (EditText) findViewById(R.id.name);
        mCountry = (EditText) findViewById(R.id.country);
        mCity = (EditText) findViewById(R.id.city);
        mAddress = (EditText) findViewById(R.id.address);
        mPostalCode = (EditText) findViewById(R.id.postal_code);

        mNumber = (EditText) findViewById(R.id.card_number);
        // The masks insert spaces and the slash while the user types, so the number arrives with
        // spaces that are stripped later and the expiry arrives as MM/YY. The number mask allows
        // up to 20 digits, which checkForm narrows to 12 to 19.
        mNumber.addTextChangedListener(new MaskEditTextChangedListener("#### #### #### #### ####", mNumber));
        mExpDate = (EditText) findViewById(R.id.card_expiration);
        mExpDate.addTextChangedListener(new MaskEditTextChangedListener("##/##", mExpDate));
        mCVV = (EditText) findViewById(R.id.card_cvv);
        mCVV.addTextChangedListener(new MaskEditTextChangedListener("####", mCVV));

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()){
                    showSaveCardDialog();
                }
            }
        });

        mCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The list goes into the fragment arguments as a Serializable, and it is whatever
                // list mList points to at the moment of the tap.
                bundle.putSerializable(CountyListDialog.ARG_LIST, mList);
                CountyListDialog dialog = new CountyListDialog();
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "CountyListDialog");
                dialog.setListener(new CountyListDialog.CountryListListener() {
                    @Override
                    public void onItemSelected(Country country) {
                        // Only the two-letter code is kept in the field, and generateCard copies
                        // it into card.country. Clearing the error removes an earlier
                        // empty-country warning.
                        mCountry.setText(country.alpha2Code);
                        mCountry.setError(null);
                    }
                });
            }
        });
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields show their
     * errors at once, and returns true only when none failed. Errors are set here but never
     * cleared here.
     */
    private boolean checkForm() {
        boolean cancel = false;
        // Length is measured with spaces removed. For example, "4111 1111 1111 1111" becomes 16
        // digits, which falls inside the 12 to 19 range.
        String number = mNumber.getText().toString().replace(" ","");
        if (TextUtils.isEmpty(mNumber.getText()) || number.length() < 12 || number.length() > 19){
            mNumber.setError(getString(R.string.error_credit_card_number));
            cancel = true;
        }

        if (TextUtils.isEmpty(mName.getText())){
            mName.setError(getString(R.string.error_credit_card_name));
            cancel = true;
        }

        // Exactly five characters means the mask filled MM/YY completely, for example "07/26".
        // generateCard relies on this length to cut the month and year at fixed positions.
        if (TextUtils.isEmpty(mExpDate.getText()) || mExpDate.getText().length() != 5){
            mExpDate.setError(getString(R.string.error_credit_card_date));
            cancel = true;
        }

        // Accepts three or four digits, and the mask caps input at four.
        if (TextUtils.isEmpty(mCVV.getText()) || mCVV.getText().length() < 3 || mCVV.getText().length() > 4){
            mCVV.setError(getString(R.string.error_credit_card_cvv));
            cancel = true;
        }

        if (TextUtils.isEmpty(mCountry.getText())){
            mCountry.setError(getString(R.string.error_credit_card_country));
            cancel = true;
        }

        if (TextUtils.isEmpty(mCity.getText())){
            mCity.setError(getString(R.string.error_credit_card_city));
            cancel = true;
        }

        if (TextUtils.isEmpty(mAddress.getText())){
            mAddress.setError(getString(R.string.error_credit_card_address));
            cancel = true;
        }

        if (TextUtils.isEmpty(mPostalCode.getText())){
            mPostalCode.setError(getString(R.string.error_credit_card_postal_code));
            cancel = true;
        }

        return !cancel;
    }

    private void showSaveCardDialog() {
        new AlertDialog.Builder(this, R.style.CaldetraAlertDialog_Destructive)
                .setMessage(R.string.Prompt_credit_card_add)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveCardAndProceed();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontSaveCardAndProceed();
                    }
                })
                .setNeutralButton(R.string.Cancel, null).show();
    }

    private void saveCardAndProceed() {
        CreditCard card = generateCard();
        // Yes and No share the same path, and only this flag tells the caller whether to keep the
        // card.
        card.shouldSave = true;
        Intent in = new Intent();
        in.putExtra(PaymentSelectionActivity.CARD_RESULT, card);
        // The card goes back to whichever activity started this one for a result, under
        // PaymentSelectionActivity's key.
        setResult(RESULT_OK, in);
        finish();
    }

    private void dontSaveCardAndProceed() {
        CreditCard card = generateCard();
        card.shouldSave = false;
        Intent in = new Intent();
        in.putExtra(PaymentSelectionActivity.CARD_RESULT, card);
        setResult(RESULT_OK, in);
        finish();
    }

    /**
     * Must run only after checkForm passes, because the expiry parse assumes "MM/YY". For "07/26",
     * the month is 7 and the year is 26, kept as two digits. The card is marked selected with id
     * -1. userId is set only when a stored profile exists; otherwise it keeps the model's default.
     */
    private CreditCard generateCard() {
        CreditCard card = new CreditCard();
        card.expireMonth = Integer.parseInt(mExpDate.getText().toString().substring(0,2));
        card.expireYear = Integer.parseInt(mExpDate.getText().toString().substring(3,5));
        card.holderName = mName.getText().toString();
        card.pan = mNumber.getText().toString().replace(" ", "");
        card.cvv = mCVV.getText().toString();
        card.country = mCountry.getText().toString();
        card.city = mCity.getText().toString();
        card.address = mAddress.getText().toString();
        card.postalCode = mPostalCode.getText().toString();
        card.isSelected = true;
        card.id = -1;
        if (Caldetra.preferenceHelper.getProfile() != null) {
            card.userId = Caldetra.preferenceHelper.getProfile().id;
        }
        return card;
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }

    /**
     * Reads and parses the asset off the main thread, and any failure, such as a missing file or
     * bad JSON, is printed and leaves mList unchanged. org.json parses the text first, and it is
     * turned back into a string for Gson to map into Country objects.
     */
    private void initCountriesList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = Utils.getFileFromAssets(CreditCardInputActivity.this, "alpha_codes.txt");
                    JSONArray list = new JSONArray(data);
                    Type listType = new TypeToken<LinkedList<Country>>() {
                    }.getType();
                    mList = new Gson().fromJson(list.toString(), listType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
