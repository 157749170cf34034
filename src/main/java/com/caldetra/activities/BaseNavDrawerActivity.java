/*
 * Gives activities a side navigation drawer whose contents depend on whether
 * Caldetra.preferenceHelper holds a profile. Subclasses call initNavigationDrawer after their
 * layout is set, because it finds the drawer and its views by id. It sizes the drawer, shows
 * either login or logout along with the user's name and avatar, and wires up each menu entry. The
 * bookings, notifications, settings and credits entries need a stored profile; without one they
 * show a toast instead. Both logout and login clear the task and restart from a new activity.
 */
package com.caldetra.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.BookingsResponse;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.utils.ActivityHelper;
import com.thefinestartist.finestwebview.FinestWebView;

public class BaseNavDrawerActivity extends CaldetraBaseActivity {

    public DrawerLayout mDrawerLayout;
    public Location myLocation;

    @Override
    protected boolean needsToHandleError() {
        return false;
    }

    protected void initNavigationDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        final View login = mDrawerLayout.findViewById(R.id.login);
        final View logout = mDrawerLayout.findViewById(R.id.logout);

        View drawer = findViewById(R.id.left_drawer);
        // The drawer gets three quarters of the screen width in pixels. For example, 1080 px gives
        // 1080 * 3 / 4 = 810 px. Multiplying first leaves the integer truncation to the last step.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth * 3 / 4;

        // Set width to navigation bar
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
        lp.width = width;
        drawer.setLayoutParams(lp);

        // With no profile, the name and avatar views keep whatever their layout set.
        if (Caldetra.preferenceHelper.getProfile() != null) {
            logout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.name)).setText(Caldetra.preferenceHelper.getProfile().getFullName());
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            // Only profiles with a facebookId load a remote avatar, and the placeholder shows
            // while it loads. Otherwise the ImageView is left unchanged.
            if (Caldetra.preferenceHelper.getProfile().facebookId != null) {
                String avatarUrl = "http://graph.facebook.com/" + Caldetra.preferenceHelper.getProfile().facebookId + "/picture?type=square";
                Glide.with(this)
                        .load(avatarUrl)
                        .placeholder(R.drawable.profile_placeholder)
                        .into(imageView);
            }
        } else {
            logout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
        }

        mDrawerLayout.findViewById(R.id.nav_drawer_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed first, so it is shut even when goToBookings only shows a
                // toast or the request fails.
                mDrawerLayout.closeDrawers();
                goToBookings();
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                // The profile is checked on each tap, not when the drawer was built, so a login or
                // logout since then is taken into account.
                if (Caldetra.preferenceHelper.getProfile() == null) {
                    Toast.makeText(BaseNavDrawerActivity.this, R.string.Log_in_first_please, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityHelper.launch(BaseNavDrawerActivity.this, NotificationsActivity.class);
                mDrawerLayout.closeDrawers();
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                if (Caldetra.preferenceHelper.getProfile() == null) {
                    Toast.makeText(BaseNavDrawerActivity.this, R.string.Log_in_first_please, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityHelper.launch(BaseNavDrawerActivity.this, SettingsActivity.class);
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                if (Caldetra.preferenceHelper.getProfile() == null) {
                    Toast.makeText(BaseNavDrawerActivity.this, R.string.Log_in_first_please, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityHelper.launch(BaseNavDrawerActivity.this, CreditsActivity.class);
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_send_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                ActivityHelper.launch(BaseNavDrawerActivity.this, CommentActivity.class);
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                // The page name ends with the stored app language code. With "GR" stored, the path
                // ends in AppTerms_GR.html, and the privacy entry below works the same way.
                new FinestWebView.Builder(BaseNavDrawerActivity.this)
                        .show("https://bookingapp.example/Texts/AppTerms_" + Caldetra.preferenceHelper.getAppLanguage() + ".html");
            }
        });

        mDrawerLayout.findViewById(R.id.nav_drawer_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                new FinestWebView.Builder(BaseNavDrawerActivity.this)
                        .show("https://bookingapp.example/Texts/AppPrivacy_" + Caldetra.preferenceHelper.getAppLanguage() + ".html");
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Local user data is deleted only after the server confirms the logout. If the
                // call fails, the user stays logged in locally and the error goes to
                // handleServerError.
                showLoading();
                UserService.logout(1, new CaldetraRequest<>(), new ServiceListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        stopLoading();
                        Caldetra.preferenceHelper.deleteUser();
                        Intent intent = new Intent(BaseNavDrawerActivity.this, SplashActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task before
                        // SplashActivity starts, so Back cannot return to screens from the ended
                        // session.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFail(int code, String errorMsg) {
                        stopLoading();
                        handleServerError(code, errorMsg);
                    }
                });
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login makes no server call. It opens StartActivity on a cleared task in the same
                // way that logout opens SplashActivity.
                Intent intent = new Intent(BaseNavDrawerActivity.this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Checks for a profile, then fetches the bookings, and opens BookingsListActivity only on
     * success. The bookings list is passed under BookingsListActivity.ARG_LIST through
     * putSerializable, so its type has to be Serializable.
     */
    public void goToBookings() {
        if (Caldetra.preferenceHelper.getProfile() == null) {
            Toast.makeText(this, R.string.Log_in_first_please, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        BookingService.getBookings(1, new CaldetraRequest<>(), new ServiceListener<BookingsResponse>() {
            @Override
            public void onSuccess(BookingsResponse result) {
                stopLoading();
                Bundle bundle = new Bundle();
                bundle.putSerializable(BookingsListActivity.ARG_LIST, result.bookings);
                ActivityHelper.launch(BaseNavDrawerActivity.this, BookingsListActivity.class, bundle);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                stopLoading();
                handleServerError(code, errorMsg);
            }
        });
    }
}
