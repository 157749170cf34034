/*
 * Opening screen that clears notifications, stores data from a launching push, asks for fine
 * location, then queries the server's system status and routes the user. The status request is
 * sent only after the permission check: at once if permission is already granted, otherwise from
 * onRequestPermissionsResult whatever the user answers. The reply updates the stored image key and
 * base URL, then shows a maintenance or mandatory-update dialog, or opens the main app when a
 * profile is stored, or the start screen otherwise. A failed request always goes to the start
 * screen.
 */
package com.caldetra.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.fragments.MaintenanceDialogFragment;
import com.caldetra.fragments.UpdateDialogFragment;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.SystemStatus;
import com.caldetra.utils.Utils;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;

public class SplashActivity extends CaldetraBaseActivity {
    private static final String UPDATE_FRAGMENT_DIALOG_TAG = "UPDATE_FRAGMENT_DIALOG_TAG";
    private static final String MAINTENANCE_FRAGMENT_DIALOG_TAG = "MAINTENANCE_FRAGMENT_DIALOG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Removes every notification this app has posted as soon as it is opened.
        NotificationManagerCompat.from(this).cancelAll();
        if(getIntent().getExtras()!=null) {
            handlePush(getIntent().getExtras());
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        } else {
            getSystemStatus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any outcome, granted or denied, so startup never stops at the location prompt.
        getSystemStatus();
    }

    private void getSystemStatus() {
        CaldetraRequest<SystemStatus.Request> request = new CaldetraRequest<>();
        request.data = new SystemStatus.Request("2.3.5");

        UserService.systemStatus(1, request, new ServiceListener<SystemStatus>() {
            @Override
            public void onSuccess(SystemStatus data) {
                // Forces an image refresh when no key is stored yet or the stored key differs from
                // the server's: stored "a" with server "b" sets the flag and saves "b", while
                // equal keys change nothing.
                String key = Caldetra.preferenceHelper.getImagesUpdateKey();
                if (key != null) {
                    if (!key.equals(data.imagesUpdateKey)) {
                        Caldetra.preferenceHelper.setForceUpdateImages(true);
                        Caldetra.preferenceHelper.setImagesUpdateKey(data.imagesUpdateKey);
                    }
                } else {
                    Caldetra.preferenceHelper.setForceUpdateImages(true);
                    Caldetra.preferenceHelper.setImagesUpdateKey(data.imagesUpdateKey);
                }

                // Maintenance wins over a mandatory update; in both cases this screen stays open
                // and no navigation happens.
                if (data.inMaintenance) {
                    showMaintenanceDialog();
                } else if (data.mandatoryUpdate) {
                    showUpdateDialog();
                } else {
                    // An empty base URL leaves the previously stored one in place.
                    if (!TextUtils.isEmpty(data.imageBaseUrl)) {
                        Caldetra.preferenceHelper.setImageBaseUrl(data.imageBaseUrl);
                    }
                    if (Caldetra.preferenceHelper.getProfile() != null) {
                        goToApp();
					} else {
						goToStart();
					}
                }
            }

            @Override
            public void onFail(int code, String msg) {
                goToStart();
            }
        });

    }

    private void goToStart() {
        // Applies the stored language before leaving, so the next screen starts in that locale.
        Lingver.getInstance().setLocale(this, Caldetra.preferenceHelper.getLocaleMatchedAppLanguage());
        Intent intent = new Intent(this, StartActivity.class);
        // New task plus clear task leaves the start screen as the only activity in the task, so
        // back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void goToApp() {
        Lingver.getInstance().setLocale(this, Caldetra.preferenceHelper.getLocaleMatchedAppLanguage());
        Intent intent = new Intent(this, VenuesListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reuses a fragment already attached under the tag, so repeated calls show only one dialog; it
     * is made non-cancelable so the user cannot dismiss it and carry on.
     */
    private void showUpdateDialog() {
        UpdateDialogFragment fragment = (UpdateDialogFragment) getSupportFragmentManager().findFragmentByTag(UPDATE_FRAGMENT_DIALOG_TAG);
        if (fragment == null) {
            fragment = new UpdateDialogFragment();
            fragment.show(getSupportFragmentManager().beginTransaction(), UPDATE_FRAGMENT_DIALOG_TAG);
        }
        fragment.setCancelable(false);
    }

    private void showMaintenanceDialog() {
        // Reuses a maintenance dialog already attached under its own tag, so only one is shown.
        MaintenanceDialogFragment fragment = (MaintenanceDialogFragment) getSupportFragmentManager().findFragmentByTag(MAINTENANCE_FRAGMENT_DIALOG_TAG);
        if (fragment == null) {
            fragment = new MaintenanceDialogFragment();
            fragment.show(getSupportFragmentManager().beginTransaction(), MAINTENANCE_FRAGMENT_DIALOG_TAG);
        }
    }

    /**
     * Skips missing data and simple-type messages; any other message becomes the active push id
     * and is appended to the stored notification list, which is read, extended and written back.
     */
    private void handlePush(Bundle bundle) {
        PushMessage data = Utils.extractData(bundle);
        if (data != null && !data.type.equalsIgnoreCase(PushMessage.TYPE_SIMPLE)) {
            Caldetra.preferenceHelper.setActivePushId(data.id);
            ArrayList<PushMessage> notifications = Caldetra.preferenceHelper.getNotifications();
            notifications.add(data);
            Caldetra.preferenceHelper.setNotifications(notifications);
        }
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}
