/*
 * Shows the stored app language and a biometric switch, and turns a language pick into a server
 * update. The language row opens LanguageSelectDialog, and its listener calls changeLanguage. On
 * success the returned user and the new code are stored, the locale is applied and the activity is
 * recreated, so onCreate runs again and reads the stored language back. The biometric switch
 * writes the preference helper directly on each toggle, with no server call.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.UpdateUserRequest;
import com.caldetra.utils.Utils;
import com.caldetra.views.LanguageSelectDialog;
import com.yariksoffice.lingver.Lingver;

/**
 * The app language, chosen in LanguageSelectDialog, and the biometric confirmation of payments,
 * offered only on devices with biometric hardware.
 */
public class SettingsActivity extends CaldetraBaseActivity {
    /**
     * Tag under which the dialog is added to the fragment manager; onCreate finds a restored
     * dialog by this same tag, so showing and lookup must use one string.
     */
    private static final String LANGUAGE_DIALOG_TAG = "LANGUAGE_DIALOG_TAG";

    private TextView mLanguageView;
    private SwitchCompat mBiometricSwitch;

    /**
     * Kept as a field so that one listener can be attached both to a fresh dialog and to one the
     * fragment manager restores after recreation.
     */
    private final LanguageSelectDialog.LanguageSelectListener mLanguageListener = new LanguageSelectDialog.LanguageSelectListener() {
        @Override
        public void onLanguageSelect(String code) {
            changeLanguage(code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        actionBarInit(getString(R.string.settings));

        mLanguageView = findViewById(R.id.settings_language);
        // Only "el" maps to Greek; any other stored value, null included, shows English. For
        // example "el" picks R.string.greek and "en" picks R.string.english.
        int language = "el".equals(Caldetra.preferenceHelper.getLocaleMatchedAppLanguage()) ? R.string.greek : R.string.english;
        mLanguageView.setText(getString(R.string.settings_language, getString(language)));
        mLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        // A dialog restored with the screen has lost its listener, which the dialog calls without
        // a null check.
        LanguageSelectDialog dialog = (LanguageSelectDialog) getSupportFragmentManager().findFragmentByTag(LANGUAGE_DIALOG_TAG);
        if (dialog != null) {
            dialog.setListener(mLanguageListener);
        }

        mBiometricSwitch = findViewById(R.id.settings_biometric);
        // On devices without biometric support the switch is hidden and gets no listener, so the
        // stored flag is left untouched.
        if (Utils.deviceNotSupportingBiometric(this)) {
            mBiometricSwitch.setVisibility(View.GONE);
        } else {
            // The stored value is set before the listener is attached, so loading it doesn't write
            // it straight back.
            mBiometricSwitch.setChecked(Caldetra.preferenceHelper.hasEnabledBiometric());
            mBiometricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Caldetra.preferenceHelper.setEnabledBiometric(isChecked);
                }
            });
        }
    }

    private void showLanguageDialog() {
        LanguageSelectDialog dialog = new LanguageSelectDialog();
        dialog.setListener(mLanguageListener);
        dialog.show(getSupportFragmentManager(), LANGUAGE_DIALOG_TAG);
    }

    /**
     * The dialog gives a locale code, "en" or "el", while the app language is stored and sent as
     * "EN" or "GR". Only the language is sent; the push token is left to
     * BaseService.updateLanguageAndPushTokenIfNeeded.
     */
    private void changeLanguage(String code) {
        // Any code other than "el" becomes "EN": "el" gives "GR", "en" gives "EN".
        final String appLanguage = "el".equals(code) ? "GR" : "EN";
        showLoading();
        CaldetraRequest<UpdateUserRequest> request = new CaldetraRequest<>();
        request.data = new UpdateUserRequest(null, null, appLanguage);
        UserService.updateUser(1, request, new ServiceListener<User>() {
            @Override
            public void onSuccess(User response) {
                stopLoading();
                // The user is saved first, then the language; the locale passed to Lingver is read
                // back through getLocaleMatchedAppLanguage, so it comes from the value just
                // stored.
                Caldetra.preferenceHelper.saveUser(response);
                Caldetra.preferenceHelper.setAppLanguage(appLanguage);
                Lingver.getInstance().setLocale(SettingsActivity.this, Caldetra.preferenceHelper.getLocaleMatchedAppLanguage());
                // Recreated, the screen shows in the new language.
                recreate();
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure nothing is stored and the screen stays in the old language.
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
