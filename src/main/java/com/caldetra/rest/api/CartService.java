/*
 * Wraps the cart, coupon and checkout endpoints of the shared network API as static calls. Each
 * call enqueues one asynchronous request and reports back through a ServiceListener. Every method
 * follows the same path. A missing body fails at once. A successful HTTP status with a positive
 * responseCode counts as success, and most calls also need non-null data. Anything else becomes
 * onFail. On AUTHORIZATION_ERROR or SECURITY_ERROR with retries left, refreshUser runs first, the
 * session from the preference helper is written into the same request object, and the method calls
 * itself with one fewer retry.
 */
package com.caldetra.rest.api;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.PaymentStep;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponse;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.ShoppingCartService;
import com.caldetra.rest.models.TimeRequest;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.CouponCodeRequest;
import com.caldetra.rest.models.requests.NextDayBookingRequest;
import com.caldetra.rest.models.requests.ShoppingCartBundleRequest;
import com.caldetra.rest.retrofit.CaldetraCallback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Has only static methods and no fields, so it keeps no state of its own. The mutable state it
 * touches is the session field of each caller's request object and the session held by
 * Caldetra.preferenceHelper.
 */
public class CartService extends BaseService {

    /**
     * Sends a checkout step and hands the resulting PaymentStep to the listener. retryTimes caps
     * how often an authorization or security error may trigger a user refresh and resend. With
     * retryTimes 2 there are at most three requests, and the third reports any error as it is,
     * because 0 is not above 0.
     */
    public static void stepCheckout(final int retryTimes, final CaldetraRequest<CheckoutRequest> request, final ServiceListener<PaymentStep> listener) {
        // The request is only enqueued, so this method returns at once and nothing is available
        // yet. The listener is called later, from the callback below.
        Caldetra.client.getNetworkApi().stepCheckout(request).enqueue(new CaldetraCallback<CaldetraResponse.PaymentStep>() {
            @Override
            public void onResponse(Call<CaldetraResponse.PaymentStep> call, Response<CaldetraResponse.PaymentStep> response) {
                // The inherited CaldetraCallback handling runs before this method inspects the
                // response. It therefore sees every response, including those that end in a retry.
                super.onResponse(call, response);
                // A missing body is reported as ResponseCode.ERROR with a null message. Every
                // later branch dereferences the body, so this check has to stay first.
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    // Reached when the HTTP status is not successful, data is null, or
                    // responseCode is zero or below. Only the two session-related codes are
                    // retried. Any other code, or these codes once retryTimes is 0, goes straight
                    // to the listener. A positive code with null data also lands here and is
                    // forwarded as it is.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        // The resend waits on refreshUser's own listener, so it happens only after
                        // the refresh reports success.
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                // The request object is reused, not rebuilt, so the caller's
                                // instance now carries the new session. Without this assignment
                                // the retry would send the same session that just produced the
                                // error.
                                request.session = Caldetra.preferenceHelper.getSession();
                                // Each pass through this branch lowers retryTimes by one, and the
                                // guard above stops retrying at 0, so the chain ends. The same
                                // listener is passed on, so the caller gets one callback for the
                                // whole chain.
                                stepCheckout(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                // A failed refresh ends the chain with the refresh's own code and
                                // message, not the authorization or security code that started it.
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        // Forwards the server's code and message unchanged.
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // Reached only when all three checks hold: a 2xx status, non-null data and a
                    // positive responseCode.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.PaymentStep> call, Throwable t) {
                // Transport errors end here, for example no connection or a body that cannot be
                // converted. The Throwable is dropped, and no retry is attempted even when retries
                // remain.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


    /**
     * Same flow as stepCheckout with the same CheckoutRequest payload type. It calls the checkout
     * endpoint instead and delivers a Booking on success.
     */
    public static void checkout(final int retryTimes, final CaldetraRequest<CheckoutRequest> request, final ServiceListener<Booking> listener) {
        Caldetra.client.getNetworkApi().checkout(request).enqueue(new CaldetraCallback<CaldetraResponse.Booking>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Booking> call, Response<CaldetraResponse.Booking> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    // Each retry reruns this callback from the top. A second error after a refresh
                    // is judged again against the lowered retryTimes.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                // Between attempts only the session field changes; the checkout
                                // payload is sent again as it was.
                                request.session = Caldetra.preferenceHelper.getSession();
                                checkout(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // The Booking handed over is the data field of the response body, which the
                    // check above has ensured is not null.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Booking> call, Throwable t) {
                // A transport failure during checkout is reported once, as ResponseCode.ERROR, and
                // is not retried.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Fetches the ReservationAnalysis for the current cart. The request has no payload. Only the
     * session and the shared fields of CaldetraRequest are sent.
     */
    public static void getCartAnalysis(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<ReservationAnalysis> listener) {
        // A successful response yields a ReservationAnalysis. SetCoupon and RemoveCoupon return
        // the same type.
        Caldetra.client.getNetworkApi().getCartAnalysis(request).enqueue(new CaldetraCallback<CaldetraResponse.Analysis>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Analysis> call, Response<CaldetraResponse.Analysis> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    // The null-body check comes before any access to responseCode, which would
                    // otherwise throw.
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // The retry keeps the Void payload and replaces only the session.
                                getCartAnalysis(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Analysis> call, Throwable t) {
                // The Throwable's message is not passed on, so the listener's message is null
                // here.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


    /**
     * Sets a time from a TimeRequest. Unlike most methods here, success does not require non-null
     * data; the Empty response is judged only by HTTP status and responseCode.
     */
    public static void setTime(final int retryTimes, final CaldetraRequest<TimeRequest> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().setTime(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().responseCode > 0)) {
                    // Because data is not checked, a successful status with a positive code always
                    // reaches onSuccess. This branch is entered only for a failed status or a code
                    // of zero or below.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                setTime(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // The listener is typed Void, so data can only be null here. The result
                    // matches cleanCart, which passes null directly.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Adds a service using a ShoppingCartService.Request and passes the ShoppingCart from the Cart
     * response to the listener.
     */
    public static void addService(final int retryTimes, final CaldetraRequest<ShoppingCartService.Request> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().addService(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            // The Cart response type is shared with removeService, getCart, the bundle calls and
            // addNextDayBookingResources, so all of them deliver a ShoppingCart.
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                addService(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        // Also reached when the refresh path is skipped because retryTimes is
                        // already 0.
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


    /**
     * Mirror of addService: same payload and result types, but it calls the removeService
     * endpoint.
     */
    public static void removeService(final int retryTimes, final CaldetraRequest<ShoppingCartService.Request> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().removeService(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // The retry calls removeService again, not addService, so a
                                // refreshed session never changes which operation is sent.
                                removeService(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                // As with the other calls, a transport failure does not touch retryTimes or
                // refreshUser.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Item calls take a ShoppingCartRequest and return an EventCart from the EventShoppingCart
     * response. This is a different type from the ShoppingCart returned by the service and bundle
     * calls.
     */
    public static void addItem(final int retryTimes, final CaldetraRequest<ShoppingCartRequest> request, final ServiceListener<EventCart> listener) {
        Caldetra.client.getNetworkApi().addItem(request).enqueue(new CaldetraCallback<CaldetraResponse.EventShoppingCart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.EventShoppingCart> call, Response<CaldetraResponse.EventShoppingCart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // Resends the same ShoppingCartRequest; only its session is
                                // replaced.
                                addItem(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.EventShoppingCart> call, Throwable t) {
                // The listener gets ResponseCode.ERROR with no message, the same as for a missing
                // body, so the two cases cannot be told apart by code alone.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


    /**
     * Mirror of addItem for removal, with the same request and EventCart result types.
     */
    public static void removeItem(final int retryTimes, final CaldetraRequest<ShoppingCartRequest> request, final ServiceListener<EventCart> listener) {
        Caldetra.client.getNetworkApi().removeItem(request).enqueue(new CaldetraCallback<CaldetraResponse.EventShoppingCart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.EventShoppingCart> call, Response<CaldetraResponse.EventShoppingCart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                removeItem(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // The EventCart delivered is the non-null data of the body.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.EventShoppingCart> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


    /**
     * The only method with a doSilentLogin flag. When it is false, an authorization or security
     * error is reported directly and refreshUser is never called, whatever retryTimes is.
     */
    public static void getCart(final int retryTimes, final boolean doSilentLogin, final CaldetraRequest<Void> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().getCart(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    // The flag sits in the same condition as the count. For example, retryTimes 3
                    // with doSilentLogin false fails on the first such error, and the server's
                    // code reaches the listener.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0 && doSilentLogin) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // doSilentLogin is passed on unchanged, so it applies to every
                                // attempt in the chain.
                                getCart(retryTimes - 1, doSilentLogin, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                // A transport failure is reported the same way whether or not silent login is
                // enabled.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Clears the cart. Like setTime, it checks no data, and the listener receives null on success.
     */
    public static void cleanCart(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().cleanCart(request).enqueue(new CaldetraCallback<CaldetraResponse.Empty>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().responseCode > 0)) {
                    // Only the status and responseCode decide this branch, since an Empty response
                    // has no data to validate.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                cleanCart(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // The listener is typed Void, so null is the only value it can take.
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Adds a bundle from a ShoppingCartBundleRequest and hands over the ShoppingCart from the
     * response.
     */
    public static void addShoppingCartBundle(final int retryTimes, final CaldetraRequest<ShoppingCartBundleRequest> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().addShoppingCartBundle(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // Each retry reuses the bundle request with the refreshed session
                                // written into it.
                                addShoppingCartBundle(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                // A transport failure while adding a bundle ends the call with ResponseCode.ERROR
                // and no message.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Mirror of addShoppingCartBundle, with the same request and ShoppingCart result types but the
     * removal endpoint.
     */
    public static void removeShoppingCartBundle(final int retryTimes, final CaldetraRequest<ShoppingCartBundleRequest> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().removeShoppingCartBundle(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                removeShoppingCartBundle(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                // A transport failure here is not retried either.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Asks whether next-day booking resources are available and hands a Boolean to the listener.
     * Data must be non-null to count as success, so a missing value becomes a failure rather than
     * a false answer.
     */
    public static void nextDayBookingResourcesAvailable(final int retryTimes, final CaldetraRequest<NextDayBookingRequest> request, final ServiceListener<Boolean> listener) {
        Caldetra.client.getNetworkApi().nextDayBookingResourcesAvailable(request).enqueue(new CaldetraCallback<CaldetraResponse.Bool>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Bool> call, Response<CaldetraResponse.Bool> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                nextDayBookingResourcesAvailable(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // data is a non-null Boolean at this point, so a listener can unbox it without
                    // a null check.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Bool> call, Throwable t) {
                // Network failure is reported as ResponseCode.ERROR, never as false, so false
                // always comes from the server.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Takes the same NextDayBookingRequest as the availability check but returns a ShoppingCart.
     * Nothing in this method requires the check to run first.
     */
    public static void addNextDayBookingResources(final int retryTimes, final CaldetraRequest<NextDayBookingRequest> request, final ServiceListener<ShoppingCart> listener) {
        Caldetra.client.getNetworkApi().addNextDayBookingResources(request).enqueue(new CaldetraCallback<CaldetraResponse.Cart>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Cart> call, Response<CaldetraResponse.Cart> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // The retry resends the same NextDayBookingRequest with the new
                                // session.
                                addNextDayBookingResources(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Cart> call, Throwable t) {
                // The remaining retry budget is unused when the transport fails.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }
    /**
     * Applies a coupon code from a CouponCodeRequest and delivers the ReservationAnalysis carried
     * in the response. The caller gets an analysis in the same round trip without calling
     * getCartAnalysis. The capitalised name matches the network API method it calls.
     */
    public static void SetCoupon(final int retryTimes, final CaldetraRequest<CouponCodeRequest> request, final ServiceListener<ReservationAnalysis> listener) {
        Caldetra.client.getNetworkApi().SetCoupon(request).enqueue(new CaldetraCallback<CaldetraResponse.Analysis>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Analysis> call, Response<CaldetraResponse.Analysis> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // The coupon code in the request payload is sent again unchanged
                                // on retry.
                                SetCoupon(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        // The server's code and message for a rejected coupon reach the listener
                        // unchanged.
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Analysis> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }
    /**
     * Takes a Void request like getCartAnalysis, since no coupon code is sent. It returns a
     * ReservationAnalysis, as SetCoupon does.
     */
    public static void RemoveCoupon(final int retryTimes, final CaldetraRequest<Void> request, final ServiceListener<ReservationAnalysis> listener) {
        Caldetra.client.getNetworkApi().RemoveCoupon(request).enqueue(new CaldetraCallback<CaldetraResponse.Analysis>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Analysis> call, Response<CaldetraResponse.Analysis> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                } else if (!(response.isSuccessful() && response.body().data != null && response.body().responseCode > 0)) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // Recursion keeps the Void request, updated only with the
                                // refreshed session.
                                RemoveCoupon(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int responseCode, String responseMsg) {
                                listener.onFail(responseCode, responseMsg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                } else {
                    // The ReservationAnalysis delivered has passed the same non-null and
                    // positive-code checks as every other data-returning call here.
                    listener.onSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Analysis> call, Throwable t) {
                // A transport failure ends the call at once, without using any remaining retries.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

}
