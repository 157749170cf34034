/*
 * Runs the final confirm-and-pay screen of a venue booking. onCreate loads the cart analysis and
 * then the user's cards, and fixUi plus updatePaymentMethodLabel draw the result. The coupon and
 * payment-selection screens report back through onActivityResult, which replaces
 * mReservationAnalysis or the card state. The action button leads through a confirm dialog either
 * to a PayPal redirect, whose browser result returns as a deep link in onNewIntent, or to
 * biometricAuthentication and doCardPayment, which adds a TDS web step when the venue's first
 * payment setting asks for one. Every successful checkout opens VenuesListActivity with the
 * booking and finishes this screen, and every failure goes through handleServerError.
 */
package com.caldetra.activities;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ResponseCode;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.CreditCard;
import com.caldetra.rest.models.PaymentSetting;
import com.caldetra.rest.models.PaymentStep;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.StepInputData;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.CreditCardRequest;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.TrackingHelper;
import com.caldetra.utils.Utils;
import com.caldetra.views.WebViewDialog;
import com.caldetra.views.shoppingcartview.ShoppingCartView;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.joda.time.DateTime;

public class ReservationActivity extends CaldetraBaseActivity {

    /**
     * Intent extra keys. EXTRA_VENUE must hold a serialized Venue because onCreate reads it
     * unconditionally, while EXTRA_COUPON_COMPLETE, IS_PAYPAL_RESULT and CARDS_RESULT are read
     * back from the result intents of the coupon and payment-selection screens.
     */
    public static final String EXTRA_VENUE = "EXTRA_VENUE";
    public static final String EXTRA_EVENT_DATE = "EXTRA_EVENT_DATE";
    public static final String EXTRA_COUPON_COMPLETE = "EXTRA_COUPON_COMPLETE";
    public static final String EXTRA_CLEAN_CART_ON_BACK = "EXTRA_CLEAN_CART_ON_BACK";
    public static final String IS_PAYPAL_RESULT = "IS_PAYPAL_RESULT";
    public static final String CARDS_RESULT = "PAYMENT_SELECTION_CARDS_RESULT";

    /**
     * Venue from the launching intent; its paymentSettings list supplies the gateway id for each
     * checkout and decides whether PayPal is offered and whether the TDS step runs.
     */
    private Venue mVenue;
    /**
     * Server-side cart summary, null until getCartAnalysis succeeds; the action and payment
     * buttons do nothing while it is null.
     */
    private ReservationAnalysis mReservationAnalysis;

    private ShoppingCartView cartView;
    private Button mAction;
    private TextView tvPaymentMethod;
    private Button btnPaymentMethod;
    private FrameLayout ltPaymentMethodParent;
    private Button btnCoupon;
    private TextView tvVenueName;
    private TextView tvDate;
    private TextView tvTime;

    /**
     * Card used for checkout, taken from isDefault on load or isSelected on return from payment
     * selection; null when PayPal is chosen or no card is flagged.
     */
    private CreditCard mSelectedCard;
    /**
     * Full card list, replaced wholesale by the payment-selection result and handed back to that
     * screen so its selection flags carry over.
     */
    private ArrayList<CreditCard> mCards;
    /**
     * True only after the payment-selection screen returned PayPal; it routes confirmation to
     * doPaypalPayment when something is charged.
     */
    private boolean isPaypal;

    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int REQ_CREDIT_CARD_PICK = 100;
    private static final int REQ_COUPON_RESULT = 200;

    /**
     * Set in biometricAuthentication for a new card being saved or a stored card when biometrics
     * are not yet turned on in preferences, then passed to VenuesListActivity; the PayPal path
     * never sets it.
     */
    private boolean shouldShowBiometricPopUpInNextScreen;

    @Override
    protected boolean needsToHandleError() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        cartView = findViewById(R.id.reservation_cartview);
        mAction = findViewById(R.id.action);
        tvPaymentMethod = findViewById(R.id.reservation_payment_method_tv);
        btnPaymentMethod = findViewById(R.id.reservation_choose_payment_method_btn);
        ltPaymentMethodParent = findViewById(R.id.reservation_payment_method_parent);
        btnCoupon = findViewById(R.id.reservation_coupon_tv);
        tvVenueName = findViewById(R.id.venue_name);
        tvDate = findViewById(R.id.date);
        tvTime = findViewById(R.id.time);
        // getExtras() is taken as non-null here, so a launch without extras throws before the
        // screen is built.
        mVenue = (Venue) getIntent().getExtras().getSerializable(EXTRA_VENUE);

        // Listeners are attached before any data arrives, which is why each one guards on
        // mReservationAnalysis; getCartAnalysis then chains into getUserCreditCards, which
        // performs the first fixUi.
        initButtons();
        actionBarInit(getString(R.string.Confirm));
        getCartAnalysis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From here on getIntent() returns this intent, so onBackPressed reads
        // EXTRA_CLEAN_CART_ON_BACK from it, while mVenue keeps the value read in onCreate.
        setIntent(intent);

        // Only a VIEW intent with scheme caldetra-checkout and host paypalresponse is handled here;
        // any other new intent is stored by setIntent and otherwise ignored. The "success"
        // parameter is read but never checked, so checkout is attempted whatever its value.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && "caldetra-checkout".equalsIgnoreCase(intent.getData().getScheme()) && "paypalresponse".equalsIgnoreCase(intent.getData().getHost())) {
            Uri uri = intent.getData();
            String success = uri.getQueryParameter("success");
            //After paypal login there is a payment ID, success status and token attached to this.
            String paymentId = uri.getQueryParameter("paymentId");
            String token = uri.getQueryParameter("token");
            String payerId = uri.getQueryParameter("PayerID");
            //Now after getting these details , it is time to call the checkout endpoint and complete the payment.
            StepInputData data = new StepInputData();
            data.PaymentId = paymentId;
            data.PaymentToken = token;
            data.PayerID = payerId;
            // This JSON is what completeTdsPayment finally places into stepInputData; the same
            // text set on checkoutRequest just below is overwritten there.
            String inputForCheckout = Caldetra.gson.toJson(data).trim().replace("\n", "");
            CaldetraRequest<CheckoutRequest> checkoutRequest = new CaldetraRequest<>();
            checkoutRequest.data = new CheckoutRequest();
            checkoutRequest.data.stepInputData = Caldetra.gson.toJson(data).trim().replace("\n", "");
            // Only a setting whose gatewayName is exactly PayPal supplies the id; without one,
            // paymentSettingId stays unset and the checkout is sent without it.
            for (PaymentSetting paymentSetting : mVenue.paymentSettings) {
                if ("PayPal".equals(paymentSetting.gatewayName)) {
                    checkoutRequest.data.paymentSettingId = paymentSetting.id;
                    break;
                }
            }

            // Reuses the TDS completion call, which clears any card from the request and finishes
            // the booking the same way card checkout does.
            completeTdsPayment(inputForCheckout, checkoutRequest);
        }

    }

    /**
     * The next day's cart that "book tomorrow" filled is emptied when the user leaves it unpaid.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_CLEAN_CART_ON_BACK, false)) {
            cleanCart();
        }
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A coupon result carries a freshly computed analysis, so the whole UI is redrawn from it.
        if (requestCode == REQ_COUPON_RESULT && resultCode == RESULT_OK) {
            mReservationAnalysis = (ReservationAnalysis) data.getExtras().getSerializable(ReservationActivity.EXTRA_COUPON_COMPLETE);
            fixUi();
        }

        if (requestCode == REQ_CREDIT_CARD_PICK && resultCode == RESULT_OK) {
            // The returned list replaces mCards; the first card flagged isSelected becomes the
            // payment card.
            isPaypal = data.getExtras().getBoolean(IS_PAYPAL_RESULT);
            mCards = (ArrayList<CreditCard>) data.getExtras().get(CARDS_RESULT);
            if (!isPaypal) {
                boolean hasSelectedCard = false;
                for (CreditCard card : mCards) {
                    if (card.isSelected) {
                        hasSelectedCard = true;
                        mSelectedCard = card;
                        break;
                    }
                }
                // Clears any card kept from before, so an unflagged list leaves no card and the
                // action button will ask for one when something is charged.
                if (!hasSelectedCard) {
                    mSelectedCard = null;
                }

                updatePaymentMethodLabel();

            } else {
                // PayPal drops the card so doCardPayment never attaches one; the label uses the
                // same prefix as updatePaymentMethodLabel but names PayPal in bold.
                mSelectedCard = null;
                StringBuffer paymentMethodSb = new StringBuffer();
                paymentMethodSb.append(getString(R.string.half_payment_method_in_reservation_activity));
                paymentMethodSb.append(" ");
                paymentMethodSb.append("<b>");
                paymentMethodSb.append(getString(R.string.Paypal));
                paymentMethodSb.append("</b>");
                tvPaymentMethod.setText(Html.fromHtml(paymentMethodSb.toString()));
            }
        }
    }

    private void initButtons() {
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the cart analysis has loaded.
                if (mReservationAnalysis == null)
                    return;
                // A card is required only when something is charged and PayPal is not chosen; with
                // amountCharged 0 the booking is confirmed with no payment method.
                if (mSelectedCard == null && !isPaypal && mReservationAnalysis.amountCharged != 0) {
                    new AlertDialog.Builder(ReservationActivity.this).setTitle(R.string.Info)
                            .setMessage(R.string.Add_one_Valid_CreditCard_to_continue)
                            .setPositiveButton(R.string.OK, null)
                            .show();
                } else {
                    showConfirmPurchaseDialog();
                }
            }
        });

        btnPaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReservationAnalysis == null)
                    return;
                Bundle b = new Bundle();
                // Passing the current list back, when it is known, lets the selection screen show
                // the cards and flags already set.
                if (mCards != null) {
                    b.putSerializable(PaymentSelectionActivity.EXTRA_CARDS, mCards);
                }
                boolean hasPaypal = false;
                for (PaymentSetting paymentSetting : mVenue.paymentSettings) {
                    // Any gateway name containing PayPal enables the option here, while the
                    // checkout code matches the exact name PayPal.
                    if (paymentSetting.gatewayName.contains("PayPal")) {
                        hasPaypal = true;
                        break;
                    }
                }
                if (hasPaypal) {
                    b.putBoolean(PaymentSelectionActivity.EXTRA_HAS_PAYPAL, true);
                }
                ActivityHelper.launchModalForResult(ReservationActivity.this, PaymentSelectionActivity.class, REQ_CREDIT_CARD_PICK, b);
            }
        });

        btnCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label holds the coupon state: fixUi shows Promo_coupon only
                // when no coupon is applied, so that label opens CouponActivity and any other
                // label removes the applied coupon.
                if (btnCoupon.getText().toString().equalsIgnoreCase(getString(R.string.Promo_coupon))) {
                    Bundle b = new Bundle();
                    ActivityHelper.launchForResult(ReservationActivity.this, CouponActivity.class, b, REQ_COUPON_RESULT);
                } else {
                    showLoading();
                    CaldetraRequest removeCouponRequest = new CaldetraRequest();
                    // A successful removal returns the recalculated analysis, which replaces the
                    // current one and is redrawn.
                    CartService.RemoveCoupon(1, removeCouponRequest, new ServiceListener<ReservationAnalysis>() {

                        @Override
                        public void onSuccess(ReservationAnalysis response) {
                            stopLoading();
                            mReservationAnalysis = response;
                            fixUi();
                        }

                        @Override
                        public void onFail(int responseCode, String errorCode) {
                            stopLoading();
                            // RESULT_OK is set for the launching screen before the error is shown.
                            setResult(RESULT_OK);
                            handleServerError(responseCode, errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Charging starts only from the positive button. PayPal is used only when chosen and something
     * is charged, so a free booking with PayPal selected goes through the biometric and card path,
     * which then sends no card.
     */
    public void showConfirmPurchaseDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.Confirm_payment_for_booking)
                .setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isPaypal && mReservationAnalysis.amountCharged != 0) {
                            doPaypalPayment();
                        } else {
                            biometricAuthentication();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();

    }

    /**
     * First half of PayPal checkout: stepCheckout with the PayPal setting id returns a
     * redirectLink opened outside the app, and the result comes back as a link with scheme
     * caldetra-checkout and host paypalresponse, handled in onNewIntent.
     */
    private void doPaypalPayment() {
        showLoading();
        CaldetraRequest<CheckoutRequest> paypalRequest = new CaldetraRequest<>();
        paypalRequest.data = new CheckoutRequest();
        for (PaymentSetting paymentSetting : mVenue.paymentSettings) {
            if ("PayPal".equals(paymentSetting.gatewayName)) {
                paypalRequest.data.paymentSettingId = paymentSetting.id;
                break;
            }
        }
        CartService.stepCheckout(1, paypalRequest, new ServiceListener<PaymentStep>() {
            @Override
            public void onSuccess(PaymentStep response) {
                stopLoading();
                // Any failure to parse or open the redirect, such as a missing link or no app to
                // handle it, becomes a generic toast instead of a crash.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.redirectLink));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(ReservationActivity.this, R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(int responseCode, String errorCode) {
                stopLoading();
                handleServerError(responseCode, errorCode);
            }
        });
    }

    /**
     * Every branch ends in doCardPayment; only the prompt branch makes it wait, and there payment
     * runs only on successful authentication, so an error or cancel leaves the booking unpaid with
     * no message from here.
     */
    private void biometricAuthentication() {
        if (!Utils.deviceNotSupportingBiometric(this)) {

            if (Utils.deviceHasBiometricEnabled(this)) {
                // The stored preference decides between prompting now and only flagging the next
                // screen to offer biometrics.
                if (Caldetra.preferenceHelper.hasEnabledBiometric()) {
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getString(R.string.app_name))
                            .setDescription(getString(R.string.biometric_description))
                            .setNegativeButtonText(getString(R.string.Cancel))
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            .build();


                    BiometricPrompt biometricPrompt = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            doCardPayment();
                        }
                    });
                    biometricPrompt.authenticate(promptInfo);
                } else {
                    // No card means nothing is charged, so no offer is flagged.
                    if (mSelectedCard == null) {
                        doCardPayment();
                    } else if (mSelectedCard.id == -1 && mSelectedCard.shouldSave) {
                        shouldShowBiometricPopUpInNextScreen = true;
                        doCardPayment();
                    } else if (mSelectedCard.id != -1 && mCards.size() > 0) {
                        shouldShowBiometricPopUpInNextScreen = true;
                        doCardPayment();
                    } else {
                        doCardPayment();
                    }
                }
            } else {
                doCardPayment();
            }
        } else {
            doCardPayment();
        }
    }


    /**
     * Builds one CheckoutRequest and sends it either to stepCheckout when a TDS step is needed or
     * straight to checkout.
     */
    private void doCardPayment() {
        showLoading();
        CaldetraRequest<CheckoutRequest> checkoutRequest = new CaldetraRequest<>();
        checkoutRequest.data = new CheckoutRequest();
        // Card details are attached only with a card and a nonzero charge, and the card's own
        // paymentSettingId is tried first.
        if (mSelectedCard != null && mReservationAnalysis.amountCharged != 0) {
            CreditCardRequest ccReq = new CreditCardRequest(mSelectedCard);
            ccReq.saveNewCC = mSelectedCard.shouldSave;
            checkoutRequest.data.creditCard = ccReq;
            checkoutRequest.data.paymentSettingId = mSelectedCard.paymentSettingId;
        }
        // Fallback when the card supplied no id: the loop has no break, so the last non-PayPal
        // setting wins; settings with ids 3, 5 named PayPal, and 7 give 7, and that id is copied
        // into the attached card too.
        if (checkoutRequest.data.paymentSettingId == null) {
            for (PaymentSetting paymentSetting : mVenue.paymentSettings) {
                if (!"PayPal".equals(paymentSetting.gatewayName)) {
                    checkoutRequest.data.paymentSettingId = paymentSetting.id;
                    // This condition matches the one that attached the card, so creditCard is set
                    // whenever this line runs.
                    if (mSelectedCard != null && mReservationAnalysis.amountCharged != 0)
                        checkoutRequest.data.creditCard.paymentSettingId = paymentSetting.id;

                }
            }
        }
        // Only the first setting's isTds flag is read, whichever setting was chosen above; a zero
        // charge always skips the web step.
        if (mVenue.paymentSettings.size() > 0 && mVenue.paymentSettings.get(0).isTds && mReservationAnalysis.amountCharged != 0) {
            CartService.stepCheckout(1, checkoutRequest, new ServiceListener<PaymentStep>() {
                @Override
                public void onSuccess(PaymentStep response) {
                    stopLoading();
                    TrackingHelper.getInstance().trackTDSWebViewEvent(mReservationAnalysis);
                    // The dialog renders the server's renderData; when it finishes, its serialized
                    // output becomes stepInputData and the same request, now without card details,
                    // completes the booking.
                    new WebViewDialog(ReservationActivity.this, null, response.renderData,
                            new WebViewDialog.WebViewDialogListener() {
                                @Override
                                public void onFinished(String serializedPaymentData, WebViewDialog dialog) {
                                    dialog.dismiss();
                                    completeTdsPayment(serializedPaymentData, checkoutRequest);

                                }
                            }).show();

                }

                @Override
                public void onFail(int responseCode, String errorCode) {
                    stopLoading();
                    handleServerError(responseCode, errorCode);
                }
            });
        } else {
            CartService.checkout(1, checkoutRequest, new ServiceListener<Booking>() {
                @Override
                public void onSuccess(Booking response) {
                    stopLoading();
                    TrackingHelper.getInstance().trackFinalPurchase(mReservationAnalysis);
                    // update reservationAnalysis with the generated reference number
                    mReservationAnalysis.referenceNumber = response.referenceNumber;
                    mReservationAnalysis.qrCode = response.qrCode;
                    // return to the venues list, passing the booking details along
                    Bundle b = new Bundle();
                    b.putSerializable(VenuesListActivity.EXTRA_VENUE_FOR_ANALYSIS, mVenue);
                    b.putSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS, mReservationAnalysis);
                    b.putInt(VenuesListActivity.EXTRA_BOOKING_ID, response.id);
                    b.putBoolean(VenuesListActivity.EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP, shouldShowBiometricPopUpInNextScreen);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing VenuesListActivity and
                    // removes the screens above it; finish() ends this screen as well.
                    ActivityHelper.launch(ReservationActivity.this, VenuesListActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    finish();
                }

                @Override
                public void onFail(int responseCode, String errorCode) {
                    stopLoading();
                    handleServerError(responseCode, errorCode);
                }
            });
        }
    }

    /**
     * First load step; on success it goes straight to the card list without stopping the loading
     * indicator, which getUserCreditCards then stops.
     */
    private void getCartAnalysis() {
        CaldetraRequest request = new CaldetraRequest<>();
        CartService.getCartAnalysis(1, request, new ServiceListener<ReservationAnalysis>() {
            @Override
            public void onSuccess(ReservationAnalysis response) {
                mReservationAnalysis = response;
                getUserCreditCards();
            }

            @Override
            public void onFail(int responseCode, String errorCode) {
                stopLoading();
                handleServerError(responseCode, errorCode);
            }
        });
    }

    private void getUserCreditCards() {
        CaldetraRequest request = new CaldetraRequest<>();
        UserService.getUserCreditCards(1, request, new ServiceListener<List<CreditCard>>() {

            @Override
            public void onSuccess(List<CreditCard> response) {
                stopLoading();
                // The response is copied into an ArrayList so it can later be put into a Bundle as
                // a Serializable.
                mCards = new ArrayList<>(response);
                if (mCards.size() > 0) {
                    // The first card flagged isDefault is preselected and marked isSelected so the
                    // selection screen sees the flag; with none, mSelectedCard stays null.
                    for (CreditCard card : mCards) {
                        if (card.isDefault) {
                            mSelectedCard = card;
                            mSelectedCard.isSelected = true;
                            break;
                        }
                    }
                }

                fixUi();
                updatePaymentMethodLabel();
            }

            @Override
            public void onFail(int responseCode, String errorCode) {
                stopLoading();
                handleServerError(responseCode, errorCode);
            }
        });
    }

    /**
     * Redraws everything from mReservationAnalysis, which must be non-null when this runs.
     */
    private void fixUi() {
        tvVenueName.setText(mReservationAnalysis.venueName);
        AutofitHelper.create(tvDate);
        tvDate.setText(new DateTime(mReservationAnalysis.eventDate).toString("EEEE, d MMMM YYYY"));
        // Keeps the first five characters, so 19:30:00 becomes 19:30; a bookingTime shorter than
        // five characters throws.
        tvTime.setText(mReservationAnalysis.bookingTime.substring(0, 5));
        // The label set here is what the coupon button compares against to choose between adding
        // and removing.
        if (mReservationAnalysis.coupon != null) {
            btnCoupon.setText(R.string.Promo_coupon_delete);
            btnCoupon.setTextColor(ContextCompat.getColor(this, R.color.pink));
            btnCoupon.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button_pink));
        } else {
            btnCoupon.setText(R.string.Promo_coupon);
            btnCoupon.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            btnCoupon.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_edittext_blue));
        }
        // The payment-method row shows only when amountCharged is positive.
        if (mReservationAnalysis.amountCharged > 0) {
            ltPaymentMethodParent.setVisibility(View.VISIBLE);
        } else {
            ltPaymentMethodParent.setVisibility(View.GONE);
        }

        cartView.setForReservation(true);
        cartView.setData(mReservationAnalysis);
    }

    /**
     * Built as HTML so Html.fromHtml renders the method name in bold; with no card it names NONE
     * even when nothing is charged.
     */
    private void updatePaymentMethodLabel() {
        StringBuffer paymentMethodSb = new StringBuffer();
        paymentMethodSb.append(getString(R.string.half_payment_method_in_reservation_activity));
        paymentMethodSb.append(" ");
        if (mSelectedCard != null) {
            paymentMethodSb.append("<b>");
            paymentMethodSb.append(getString(R.string.Credit_Card));
            paymentMethodSb.append(" (");
            paymentMethodSb.append(mSelectedCard.getNumber());
            paymentMethodSb.append(")");
            paymentMethodSb.append("</b>");
        } else {
            paymentMethodSb.append("<b>");
            paymentMethodSb.append(getString(R.string.NONE));
            paymentMethodSb.append("</b>");
        }

        tvPaymentMethod.setText(Html.fromHtml(paymentMethodSb.toString()));
    }

    @Override
    public boolean handleServerError(int responseCode, String errorCode) {
        stopLoading();
        if (super.handleServerError(responseCode, errorCode)) {
            // error handled by Baseactivity class
        } else {
            // Action-failed codes -650 and -654 share the invalid_cc message, -653 and -655 each
            // have their own, and anything else unmatched falls through to the generic failure
            // message.
            if (responseCode == ResponseCode.ERROR_ACTION_FAILED && errorCode.equalsIgnoreCase("-650")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.invalid_cc)
                        .setPositiveButton(R.string.OK, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (responseCode == ResponseCode.ERROR_ACTION_FAILED && errorCode.equalsIgnoreCase("-653")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.trns_declined)
                        .setPositiveButton(R.string.OK, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (responseCode == ResponseCode.ERROR_ACTION_FAILED && errorCode.equalsIgnoreCase("-654")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.invalid_cc)
                        .setPositiveButton(R.string.OK, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (responseCode == ResponseCode.ERROR_ACTION_FAILED && errorCode.equalsIgnoreCase("-655")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.cc_not_supported)
                        .setPositiveButton(R.string.OK, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (responseCode == ResponseCode.ERROR_CART_EXPIRED || (responseCode == ResponseCode.ERROR_ACTION_FAILED && errorCode.equals("-649"))) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.error_reservation_invalidated)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // we should not allow the user to navigate to the reservation PaymentStep again
                                // redirect him to the venue detail page to perform correct the booking details

                                Intent upIntent = new Intent(ReservationActivity.this, VenueDetailsActivity.class);
                                upIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                upIntent.putExtra(VenueDetailsActivity.EXTRA_VENUE_NAME, mVenue.name);
                                upIntent.putExtra(VenueDetailsActivity.EXTRA_VENUE_ID, mVenue.id);

                                // Rebuilds the back stack as VenuesListActivity then
                                // VenueDetailsActivity for this venue, so back from the details
                                // lands on the list, and finish() removes this screen.
                                TaskStackBuilder builder = TaskStackBuilder.create(ReservationActivity.this);
                                builder.addParentStack(VenuesListActivity.class);

                                builder.addNextIntentWithParentStack(new Intent(ReservationActivity.this, VenuesListActivity.class));
                                builder.addNextIntentWithParentStack(upIntent);

                                builder.startActivities();

                                finish();

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Info)
                        .setMessage(R.string.trns_failed_generic)
                        .setPositiveButton(R.string.OK, null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
        return true;
    }

    /**
     * Final checkout for both the TDS web step and the PayPal return: card details are removed and
     * stepInputData carries the serialized step result, so this must follow a finished step;
     * success is handled as in doCardPayment.
     */
    private void completeTdsPayment(String inputForCheckout, final CaldetraRequest<CheckoutRequest> checkoutRequest) {
        showLoading();
        checkoutRequest.data.creditCard = null;
        checkoutRequest.data.stepInputData = inputForCheckout;
        CartService.checkout(1, checkoutRequest, new ServiceListener<Booking>() {
            @Override
            public void onSuccess(Booking response) {
                stopLoading();
                TrackingHelper.getInstance().trackFinalPurchase(mReservationAnalysis);
                // update reservationAnalysis with the generated reference number
                mReservationAnalysis.referenceNumber = response.referenceNumber;
                mReservationAnalysis.qrCode = response.qrCode;
                // return to the venues list, passing the booking details along
                Bundle b = new Bundle();
                b.putSerializable(VenuesListActivity.EXTRA_VENUE_FOR_ANALYSIS, mVenue);
                b.putSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS, mReservationAnalysis);
                b.putInt(VenuesListActivity.EXTRA_BOOKING_ID, response.id);
                b.putBoolean(VenuesListActivity.EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP, shouldShowBiometricPopUpInNextScreen);
                ActivityHelper.launch(ReservationActivity.this, VenuesListActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finish();
            }

            @Override
            public void onFail(int responseCode, String errorCode) {
                stopLoading();
                handleServerError(responseCode, errorCode);
            }
        });
    }
}
