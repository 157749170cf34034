/*
 * Shows one reservation taken from the launching intent (QR image, reference code, venue, date,
 * time and cart contents) and offers at most one follow-up path, chosen by intent flags. With the
 * one-click flag, the main button rebooks the same reference for the next day through the cart
 * service and returns to the venue list. Otherwise a cancellable booking gets cancel and gift
 * buttons, and a non-cancellable one gets neither. Cancelling passes through a confirm dialog, the
 * booking service and a result dialog whose wording depends on the reservation's venueId. A
 * one-time biometric opt-in dialog may also appear, guarded by a flag kept in preferences.
 */
package com.caldetra.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.requests.IdRequest;
import com.caldetra.rest.models.requests.NextDayBookingRequest;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.TrackingHelper;
import com.caldetra.views.shoppingcartview.ShoppingCartView;
import com.thefinestartist.finestwebview.FinestWebView;

import me.grantland.widget.AutofitHelper;

import org.joda.time.DateTime;

public class BookingActivity extends CaldetraBaseActivity {
    public static final String EXTRA_RESERVATION = "EXTRA_RESERVATION";
    public static final String EXTRA_ONE_CLICK_BOOK = "EXTRA_ONE_CLICK_BOOK";
    public static final String EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID";
    public static final String EXTRA_CANCELLABLE = "EXTRA_CANCELLABLE";
    public static final String EXTRA_VENUE = "EXTRA_VENUE";
    public static final String EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP="EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP";
    /**
     * Request code for the gift screen; onActivityResult matches it to decide whether to close
     * this screen.
     */
    private static final int REQ_GIFT_BOOKING = 100;
    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    private Button btnAction;
    /**
     * Set once in onCreate from EXTRA_RESERVATION; fixUi and both dialogs read it without
     * reloading.
     */
    private ReservationAnalysis mReservationAnalysis;
    /**
     * Defaults to false when the extra is missing, as canCancel does; with both false, fixUi hides
     * both buttons.
     */
    private boolean mOneClickAvailable;
    private ShoppingCartView cartView;
    private Venue mVenue;
    private boolean canCancel;
    /**
     * Server id sent in the cancel request and the refund tracking event; getInt yields 0 when the
     * extra is absent.
     */
    private int bookingId;
    private Button btnCancel;
    private TextView tvVenueName;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvCode;
    private ImageView ivQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        cartView = findViewById(R.id.reservation_cartview);
        btnAction = findViewById(R.id.action);
        btnCancel = findViewById(R.id.cancel);
        tvVenueName = findViewById(R.id.venue_name);
        tvDate = findViewById(R.id.date);
        tvTime = findViewById(R.id.time);
        tvCode = findViewById(R.id.reservation_code);
        ivQr = findViewById(R.id.reservation_qr_iv);
        // Extras are read only here and every later step uses these fields, so fixUi must run
        // after them.
        mReservationAnalysis = (ReservationAnalysis) getIntent().getExtras().getSerializable(EXTRA_RESERVATION);
        mOneClickAvailable = getIntent().getExtras().getBoolean(EXTRA_ONE_CLICK_BOOK);
        mVenue = (Venue) getIntent().getExtras().getSerializable(EXTRA_VENUE);
        canCancel = getIntent().getExtras().getBoolean(EXTRA_CANCELLABLE);
        bookingId = getIntent().getExtras().getInt(EXTRA_BOOKING_ID);
        fixUi();
    }

    private void fixUi() {
        // Without a QR value the image view is removed from the layout instead of staying blank.
        if(mReservationAnalysis.qrCode != null){
            Glide.with(this).load(mReservationAnalysis.qrCode).into(ivQr);
        } else {
            ivQr.setVisibility(View.GONE);
        }
        tvCode.setText(mReservationAnalysis.referenceNumber);
        tvVenueName.setText(mReservationAnalysis.venueName);
        AutofitHelper.create(tvDate);

        tvDate.setText(new DateTime(mReservationAnalysis.eventDate).toString("EEEE, d MMMM YYYY") );
        // Keeps the first five characters of bookingTime, so a value such as 14:30:00 shows as
        // 14:30.
        tvTime.setText(mReservationAnalysis.bookingTime.substring(0, 5));
        cartView.setData(mReservationAnalysis);

        // The one-click flag takes priority: when it is set, the cancel and gift handling below is
        // skipped even for a cancellable booking.
        if (mOneClickAvailable) {

            btnAction.setText(R.string.bookTomorrow);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a saved profile the click does nothing and no loading indicator is
                    // shown.
                    if (Caldetra.preferenceHelper.getProfile() != null) {
                        showLoading();
                        CaldetraRequest<NextDayBookingRequest> request = new CaldetraRequest<>();
                        request.data = new NextDayBookingRequest();
                        request.data.referenceNumber = mReservationAnalysis.referenceNumber;


                        // The request carries only the reference number; the cart the server
                        // returns replaces the stored one before navigating.
                        CartService.addNextDayBookingResources(1, request, new ServiceListener<ShoppingCart>() {
                            @Override
                            public void onSuccess(ShoppingCart response) {
                                Caldetra.preferenceHelper.saveCart(response);

                                Bundle bundle = new Bundle();
                                bundle.putSerializable(VenuesListActivity.EXTRA_VENUE_FOR_ANALYSIS, mVenue);

                                // CLEAR_TOP with SINGLE_TOP reuses a venue list already in the
                                // back stack and drops the screens above it; loading is not
                                // stopped here because this screen finishes next.
                                ActivityHelper.launch(BookingActivity.this, VenuesListActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                finish();
                            }

                            @Override
                            public void onFail(int code, String errorMessage) {
                                stopLoading();
                                handleServerError(code, errorMessage);
                            }
                        });
                    }
                }
            });


        } else {
            // A cancellable booking swaps the main button for the cancel button and also reveals
            // the gift action.
            if (canCancel) {
                btnAction.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showCancelPromptDialog();

                    }
                });
                // A booking still ahead can also be given to someone else.
                findViewById(R.id.gift).setVisibility(View.VISIBLE);
                findViewById(R.id.gift).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putString(GiftBookingActivity.EXTRA_REFERENCE_NUMBER, mReservationAnalysis.referenceNumber);
                        // Started for a result so that a completed gift closes this screen through
                        // onActivityResult.
                        ActivityHelper.launchForResult(BookingActivity.this, GiftBookingActivity.class, b, REQ_GIFT_BOOKING);
                    }
                });
            } else {
                btnCancel.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
            }
        }

        // The pop-up appears at most once while the stored flag stays set: the flag is written
        // before the dialog is built, so leaving without answering still counts as shown.
        if (getIntent().getExtras().getBoolean(EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP, false) && !Caldetra.preferenceHelper.hasShownBiomtericPopUpOnce()) {
            Caldetra.preferenceHelper.setHasShownBiomtericPopUpOnce(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable by back or an outside touch, so the user must pick one of the two
            // buttons, and each button stores the biometric choice.
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.biometric_prompt_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Caldetra.preferenceHelper.setEnabledBiometric(true);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Caldetra.preferenceHelper.setEnabledBiometric(false);

                        }
                    });
            builder.create().show();
        }
    }

    /**
     * A booking given away is no longer the user's, so its screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the gift request closes the screen; an abandoned gift flow leaves it
        // open.
        if (requestCode == REQ_GIFT_BOOKING && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void showCancelPromptDialog() {
        // Does nothing if no reservation was loaded.
        if (mReservationAnalysis != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BookingActivity.this);
            String cancelMessage;
            // A venueId equal to Integer.MIN_VALUE selects the refund wording and adds a neutral
            // button that opens the terms page in the app language; any other id gets the plain
            // cancel wording.
            if (mReservationAnalysis.venueId == Integer.MIN_VALUE) {
                cancelMessage = getString(R.string.Cancel_Reservation_request_refund);
                builder.setNeutralButton(R.string.Refund_policy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        new FinestWebView.Builder(BookingActivity.this).show("https://bookings.example/Texts/Terms_" + Caldetra.preferenceHelper.getAppLanguage() + ".html");

                    }
                });
            } else {
                cancelMessage = getString(R.string.Cancel_Reservation);
            }
            builder.setMessage(cancelMessage)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showLoading();
                            CaldetraRequest<IdRequest> request = new CaldetraRequest<>();
                            // Cancels by the booking id from the intent, not by the reservation's
                            // reference number.
                            request.data = new IdRequest(bookingId);
                            BookingService.cancelBooking(1, request, new ServiceListener<Booking>() {
                                @Override
                                public void onSuccess(Booking response) {
                                    stopLoading();
                                    // On success the refund is tracked under the booking id, the
                                    // result dialog opens and the cancel button is hidden so the
                                    // same booking cannot be cancelled again from this screen.
                                    TrackingHelper.getInstance().trackRefund(String.valueOf(bookingId));
                                    showBookingCancelledDialog();
                                    btnCancel.setVisibility(View.GONE);

                                }

                                @Override
                                public void onFail(int code, String errorMessage) {
                                    stopLoading();
                                    handleServerError(code, errorMessage);

                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.No, null);
            builder.show();
        }
    }

    private void showBookingCancelledDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BookingActivity.this);
        String message;
        // Repeats the venueId test from the prompt: MIN_VALUE gets a plain cancelled message,
        // while other ids say the amount went to credits and add a button that opens the credits
        // screen.
        if (mReservationAnalysis.venueId == Integer.MIN_VALUE) {
            message = getString(R.string.Booking_cancelled);
        } else {
            message = getString(R.string.Booking_cancelled_transferred_to_credits);
            builder.setPositiveButton(R.string.View_Credits, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityHelper.launch(BookingActivity.this, CreditsActivity.class);
                }
            });
        }
        builder.setMessage(message)
                .setNegativeButton(R.string.OK, null);

        builder.show();
    }


}
