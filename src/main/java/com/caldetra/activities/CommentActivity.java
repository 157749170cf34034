/*
 * Collects a feedback message with name, surname and email, prefilled from the saved profile, and
 * sends it to the user service after validation and a consent dialog. The message body starts with
 * three blank lines followed by a device summary (device name, SDK level and a fixed app version),
 * leaving room above it for the user's text. Sending flows from the button through dataAreValid
 * and the consent dialog to onDialogAccepted, which posts the request and shows a toast on
 * success.
 */
package com.caldetra.activities;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.FeedbackRequest;

public class CommentActivity extends CaldetraBaseActivity {
    @Override
    protected boolean needsToHandleError() {
        return false;
    }

    Button mButton;
    EditText mBody;
    EditText mName;
    EditText mSurname;
    EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);


        mButton = findViewById(R.id.comments_send);
        mBody = findViewById(R.id.comments_message);
        mName = findViewById(R.id.comments_first_name);
        mSurname = findViewById(R.id.comments_last_name);
        mEmail = findViewById(R.id.comments_email);

        StringBuffer bodyText = new StringBuffer();
        bodyText.append("\n\n\n");
        bodyText.append(getPresetMessage());
        mBody.setText(bodyText.toString());

        // The fields stay empty when no profile is saved.
        writteUserInfoToForm();


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendCommentClicked();
            }
        });

    }

    /**
     * Avoids repeating the maker when the model already begins with it: manufacturer "maker" with
     * model "maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1". The startsWith
     * check is case sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter after the start or after any whitespace; non-letters do not
     * clear the flag, so "x 2nd go" becomes "X 2Nd Go". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }


    private void onSendCommentClicked() {

        if (dataAreValid()) {
            showAcceptTermDialog();
        }
    }


    /**
     * Every check runs even after a failure, so all invalid fields show their errors at once; the
     * message body is not checked.
     */
    private boolean dataAreValid() {
        boolean isValid = true;
        // The email must be non-empty and match the platform's email address pattern.
        if (TextUtils.isEmpty(mEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
            mEmail.setError(getString(R.string.error_email));
            isValid = false;
        }
        if (TextUtils.isEmpty(mName.getText())) {
            mName.setError(getString(R.string.error_first_name));
            isValid = false;
        }
        if (TextUtils.isEmpty(mSurname.getText())) {
            mSurname.setError(getString(R.string.error_last_name));
            isValid = false;
        }

        return isValid;
    }

    private void showAcceptTermDialog() {
        new AlertDialog.Builder(this, R.style.CaldetraAlertDialog_Destructive)
                .setMessage(R.string.Contact_concent_promt_dialog)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogAccepted();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private String getPresetMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("Device Name: ");
        builder.append(getDeviceName());
        builder.append("\nAndroid Version: ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("\nApp Version: ");
        // The app version text and build number are fixed literals rather than values read at
        // runtime.
        builder.append("2.3.5");
        builder.append(" ");
        builder.append("(");
        builder.append(30008);
        builder.append(")");

        return builder.toString();
    }

    private void onDialogAccepted() {
        showLoading();
        // Sends the whole body text as it stands, including the device summary.
        FeedbackRequest body = new FeedbackRequest(mEmail.getText().toString(), mName.getText().toString(), mSurname.getText().toString(), mBody.getText().toString());
        CaldetraRequest caldetraRequest = new CaldetraRequest();
        caldetraRequest.data=body;


        UserService.sendFeedback(1, caldetraRequest, new ServiceListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                stopLoading();
                // Success only shows a toast; the screen stays open with the form as entered.
                Toast.makeText(CommentActivity.this, R.string.Comment_sent_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(int code, String errorMessage) {
                stopLoading();
                handleServerError(code, errorMessage);

            }
        });
    }

    private void writteUserInfoToForm() {
        User user = Caldetra.preferenceHelper.getProfile();
        if (user != null) {
            mName.setText(user.firstName);
            mSurname.setText(user.lastName);
            mEmail.setText(user.email);
        }
    }
}
