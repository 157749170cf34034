/*
 * Entry screen offering sign-up, email login, skip, and Facebook or Google sign-in. Both social
 * flows build mUser from the provider's profile and try to log in first; when the server answers
 * with a credentials mismatch and the message "Log in failed", handleServerError registers mUser,
 * and a successful registration logs in again. mUser is shared state: whichever of facebookId or
 * googleId is set decides the tracking label and login payload the later callbacks use. Results
 * from the Google sign-in screen and from Facebook both arrive through onActivityResult. A
 * successful login stores the user and clears the task to open the screen picked by
 * ActivityHelper.afterLogin.
 */
package com.caldetra.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.TrackingHelper;

import java.util.Arrays;

import org.json.JSONObject;

public class StartActivity extends BaseLoginActivity {
	private CallbackManager callbackmanager;
	/**
	 * Starts as an empty User so its provider ids can be read before any sign-in has happened.
	 */
	private User mUser = new User();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initButtons();
		initSocialButtons();
	}

	private void initSocialButtons() {

		findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new callback manager is made on each click; it must exist before the login
				// screen returns, because onActivityResult forwards non-Google results to it.
				callbackmanager = CallbackManager.Factory.create();
				LoginManager
						.getInstance()
						.logInWithReadPermissions(
								StartActivity.this,
								Arrays.asList("email", "public_profile")
						);

				LoginManager.getInstance().registerCallback(callbackmanager,
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(final LoginResult loginResult) {
								showLoading();
								loginResult.getAccessToken().getUserId();

								// Fetches the profile for the current token, asking only for id,
								// name and email; the callback builds mUser from that JSON and
								// logs in, and any exception there stops loading and shows the
								// generic error.
								GraphRequest graphRequest = GraphRequest.newMeRequest(
										AccessToken.getCurrentAccessToken(),
										new GraphRequest.GraphJSONObjectCallback() {
											@Override
											public void onCompleted(JSONObject object, GraphResponse response) {
												try {
													mUser = User.forFaceBookRegister(object);
													login(mUser.forFaceBookLogin());
												} catch (Exception e) {
													stopLoading();
													e.printStackTrace();
													Toast.makeText(StartActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
												}
											}
										});
								Bundle parameters = new Bundle();
								parameters.putString("fields", "id,name,email");
								graphRequest.setParameters(parameters);
								graphRequest.executeAsync();
							}

							@Override
							public void onCancel() {
							}

							@Override
							public void onError(FacebookException e) {
								Toast.makeText(StartActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});

		findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(GOOGLE_SERVER_CLIENT_ID)
						.requestEmail()
						.requestProfile()
						.requestId()
						.build();

				// The result comes back in onActivityResult under GOOGLE_CALLBACK_ID.
				Intent signInIntent = GoogleSignIn.getClient(StartActivity.this, gso).getSignInIntent();
				startActivityForResult(signInIntent, GOOGLE_CALLBACK_ID);
			}
		});
	}

	public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
	public static final int GOOGLE_CALLBACK_ID = 100;

	/**
	 * getResult throws ApiException when the sign-in did not succeed, and that case is reported as
	 * a generic ResponseCode.ERROR.
	 */
	private void continueWithGoogle(@NonNull Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			mUser = User.forGoogleRegister(account);
			login(mUser.forGoogleLogin());
		} catch (ApiException e) {
			e.printStackTrace();
			handleServerError(ResponseCode.ERROR, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Google request code is checked first; any other code goes to Facebook only if a
		// Facebook login was started.
		if (requestCode == GOOGLE_CALLBACK_ID) {
			continueWithGoogle(data);
		} else if (callbackmanager != null) {
			callbackmanager.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initButtons() {
		findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityHelper.launch(StartActivity.this, SignUpActivity.class, getIntent().getExtras());
			}
		});

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityHelper.launch(StartActivity.this, LoginActivity.class, getIntent().getExtras());
			}
		});

		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the main list without signing in and removes this screen from the back
				// stack.
				ActivityHelper.launch(StartActivity.this, VenuesListActivity.class);
				finish();
			}
		});
	}

	private void register(User user) {
		showLoading();
		CaldetraRequest<User> request = new CaldetraRequest<>();
		request.data = user;
		UserService.register(1, request, new ServiceListener<User>() {
			@Override
			public void onSuccess(User data) {
				stopLoading();
				// Registration is reached from handleServerError during a social login and follows
				// up with a login through whichever provider id is set; if neither is set, loading
				// just stops.
				if (mUser.facebookId != null) {
					TrackingHelper.getInstance().trackRegisterEvent("facebook", data.email);
					login(mUser.forFaceBookLogin());
				} else if (mUser.googleId != null) {
					TrackingHelper.getInstance().trackRegisterEvent("google", data.email);
					login(mUser.forGoogleLogin());
				}
			}

			@Override
			public void onFail(int status, String errorMessage) {
				stopLoading();
				handleServerError(status, errorMessage);
			}
		});
	}

	private void login(final User user) {
		showLoading();
		CaldetraRequest<User> request = new CaldetraRequest<>();
		request.data = user;
		UserService.login(1, request, new ServiceListener<User>() {
			@Override
			public void onSuccess(User data) {
				// Copies the provider id from mUser onto the server's user before saving, so the
				// stored profile keeps it; loading is not stopped because the task is cleared
				// right after.
				if (mUser.facebookId != null) {
					TrackingHelper.getInstance().trackLoginEvent("facebook", data.email);
					data.facebookId = mUser.facebookId;
				} else if (mUser.googleId != null) {
					TrackingHelper.getInstance().trackLoginEvent("google", data.email);
					data.googleId = mUser.googleId;
				}

				Caldetra.preferenceHelper.saveUser(data);
				// Passing null extras and clearing the task starts the next screen fresh;
				// afterLogin picks that screen from this activity's intent.
				ActivityHelper.launch(StartActivity.this, ActivityHelper.afterLogin(getIntent()), null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			@Override
			public void onFail(int status, String errorMessage) {
				stopLoading();
				handleServerError(status, errorMessage);
			}
		});
	}


	@Override
	protected boolean needsToHandleError() {
		return true;
	}

	@Override
	public boolean handleServerError(int status, String message) {
		// The base class goes first, then the social-login codes. A credentials mismatch whose
		// message is exactly "Log in failed" is taken as an unknown account and starts
		// registration, while the same code with any other message gets the generic toast. Always
		// returns true.
		if (!super.handleServerError(status, message)) {
			if (status == ResponseCode.ERROR) {
				Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
			} else if (status == ResponseCode.ERROR_USER_SOMETHING_IS_UNVERIFIED) {
				// The unverified case receives the email taken from the social profile.
				handleUnverifiedError(message, mUser.email);
			} else if (status == ResponseCode.ERROR_USER_CREDENTIALS_MISMATCH && message.equals("Log in failed")) {
				register(mUser);
			} else if (status == ResponseCode.ERROR_USER_INVALID_EMAIL) {
				new AlertDialog.Builder(this, R.style.CaldetraAlertDialog)
						.setMessage(R.string.email_exists_other_provider)
						.setPositiveButton(R.string.OK, null)
						.show();
			} else {
				Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	@Override
	protected void onUpdatePhoneCompleted() {
		if (mUser.facebookId != null) {
			login(mUser.forFaceBookLogin());
		} else if (mUser.googleId != null) {
			login(mUser.forGoogleLogin());
		}
	}
}
