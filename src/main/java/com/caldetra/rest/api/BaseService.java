/*
 * Shared helpers for the service classes: logging the stored user in again when a session has
 * lapsed, and keeping the server's copy of the push token and app language current. Service
 * classes extend BaseService and call refreshUser from their retry paths. Both methods read the
 * profile from Caldetra.preferenceHelper and write the user the server returns back to it.
 */
package com.caldetra.rest.api;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.caldetra.Caldetra;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.requests.UpdateUserRequest;

public class BaseService {
    /**
     * Synchronized on BaseService.class, so only one thread at a time runs this body; on success
     * the listener receives null.
     */
    public static synchronized void refreshUser(final ServiceListener<Void> listener) {
        User user = Caldetra.preferenceHelper.getProfile();
        if (user != null) {
            CaldetraRequest loginRequest = new CaldetraRequest<>();
            // A Facebook id wins over a Google id; only when neither is set does it fall back to
            // the stored email and password.
            if (user.facebookId != null) {
                loginRequest.data = user.forFaceBookLogin();
            } else if (user.googleId != null) {
                loginRequest.data = user.forGoogleLogin();
            } else {
                loginRequest.data = User.forLogin(user.email, user.password);
            }
            UserService.login(1, loginRequest, new ServiceListener<User>() {
                @Override
                public void onSuccess(User user) {
                    // The stored profile is replaced with the server's user; CaldetraCallback
                    // has already kept the new session that the callers read.
                    Caldetra.preferenceHelper.saveUser(user);
                    listener.onSuccess(null);
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    // Whatever code the login failed with, callers see
                    // ERROR_USER_CREDENTIALS_MISMATCH with "Log in failed", the same as when no
                    // profile is stored.
                    listener.onFail(ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH, "Log in failed");
                }
            });
        } else {
            listener.onFail(ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH, "Log in failed");
        }
    }


    public static void updateLanguageAndPushTokenIfNeeded() {

        // Without a profile there is no user to update, so no token lookup is made.
        if (Caldetra.preferenceHelper.getProfile() == null) {
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // An update is sent when the profile has no token, when its token differs
                        // from the current one, or when its language differs from the app's; the
                        // same token with a changed language still triggers it.
                        if (Caldetra.preferenceHelper.getProfile().firebaseId == null || (Caldetra.preferenceHelper.getProfile().firebaseId != null && !instanceIdResult.getToken().equals(Caldetra.preferenceHelper.getProfile().firebaseId)) || !Caldetra.preferenceHelper.getProfile().appLanguage.equals(Caldetra.preferenceHelper.getAppLanguage())) {

                            CaldetraRequest req = new CaldetraRequest<UpdateUserRequest>();
                            req.data = new UpdateUserRequest(instanceIdResult.getToken(), null, Caldetra.preferenceHelper.getAppLanguage());
                            UserService.updateUser(1, req, new ServiceListener<User>() {
                                @Override
                                public void onSuccess(User data) {
                                    // The saved user comes from the server, so the next check
                                    // compares against what the server stored; failures are
                                    // ignored, and the check runs again on the next call.
                                    Caldetra.preferenceHelper.saveUser(data);
                                }

                                @Override
                                public void onFail(int code, String msg) {

                                }

                            });
                        }
                    }
                });
    }

}
