/*
 * Booking calls to the backend, each wrapping one NetworkApi endpoint: list bookings, cancel one,
 * fetch its analysis, and gift one. Every method enqueues its request with a CaldetraCallback and
 * maps the reply to the caller's ServiceListener in a fixed order. A reply with no body fails with
 * ResponseCode.ERROR. A positive responseCode with data succeeds. An authorization or security
 * error with retries left triggers refreshUser and a resend. Anything else fails with the server's
 * code and message. Network failures reach onFailure and are reported as ResponseCode.ERROR with
 * no message.
 */
package com.caldetra.rest.api;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.BookingsResponse;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponse;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.requests.GiftBookingRequest;
import com.caldetra.rest.models.requests.IdRequest;
import com.caldetra.rest.retrofit.CaldetraCallback;

import retrofit2.Call;
import retrofit2.Response;

public class BookingService extends BaseService {
    /**
     * retryTimes limits how many times a lapsed session is refreshed and the call resent; with 1,
     * one refresh is tried, and a second authorization error on the resend is reported as a
     * failure.
     */
    public static void getBookings(final int retryTimes, final CaldetraRequest<Void> req, final ServiceListener<BookingsResponse> listener) {
        Caldetra.client.getNetworkApi().getBookings(req)
                .enqueue(new CaldetraCallback<CaldetraResponse.BookingsResponse>() {
                    @Override
                    public void onResponse(Call<CaldetraResponse.BookingsResponse> call, Response<CaldetraResponse.BookingsResponse> response) {
                        // The parent handler runs first, before any branch reads the body or calls
                        // the listener.
                        super.onResponse(call, response);
                        // Retrofit leaves body() null for a non-2xx status or an empty reply, so
                        // both end here, and errorBody is not read.
                        if (response.body() == null) {
                            listener.onFail(ResponseCode.ERROR, null);
                        } else if (response.isSuccessful() && response.body().data != null && response.body().responseCode > 0) {
                            listener.onSuccess(response.body().data);
                        } else if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                            refreshUser(new ServiceListener<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    // The resent request takes the session saved in preferences
                                    // after the login, so the expired session is not sent again;
                                    // the same req object is changed in place and reused.
                                    req.session = Caldetra.preferenceHelper.getSession();
                                    getBookings(retryTimes - 1, req, listener);
                                }

                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    // A failed refresh reports refreshUser's code,
                                    // ERROR_USER_CREDENTIALS_MISMATCH, not the original
                                    // authorization error.
                                    listener.onFail(errorCode, errorMessage);
                                }
                            });
                        } else {
                            // Reached for other server errors and when retries are used up, e.g.
                            // retryTimes 0 with AUTHORIZATION_ERROR.
                            listener.onFail(response.body().responseCode, response.body().responseMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaldetraResponse.BookingsResponse> call, Throwable t) {
                        listener.onFail(ResponseCode.ERROR, null);
                    }
                });

    }

    /**
     * Cancels the booking named by the IdRequest and delivers the Booking the server returns; the
     * branching matches getBookings.
     */
    public static void cancelBooking(final int retryTimes, final CaldetraRequest<IdRequest> req, final ServiceListener<Booking> listener) {
        Caldetra.client.getNetworkApi().cancelBooking(req)
                .enqueue(new CaldetraCallback<CaldetraResponse.Booking>() {
                    @Override
                    public void onResponse(Call<CaldetraResponse.Booking> call, Response<CaldetraResponse.Booking> response) {
                        super.onResponse(call, response);
                        if (response.body() == null) {
                            listener.onFail(ResponseCode.ERROR, null);
                        } else if (response.isSuccessful() && response.body().data != null && response.body().responseCode > 0) {
                            listener.onSuccess(response.body().data);
                        } else if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                            refreshUser(new ServiceListener<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    req.session = Caldetra.preferenceHelper.getSession();
                                    // Passing retryTimes - 1 is what ends the loop: each refresh
                                    // uses up one retry.
                                    cancelBooking(retryTimes - 1, req, listener);
                                }

                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    listener.onFail(errorCode, errorMessage);
                                }
                            });
                        } else {
                            listener.onFail(response.body().responseCode, response.body().responseMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaldetraResponse.Booking> call, Throwable t) {
                        listener.onFail(ResponseCode.ERROR, null);
                    }
                });
    }

    /**
     * Fetches the ReservationAnalysis for the booking id in the request, with the same retry on
     * session errors.
     */
    public static void getBookingAnalysis(final int retryTimes, final CaldetraRequest<IdRequest> req, final ServiceListener<ReservationAnalysis> listener) {
        Caldetra.client.getNetworkApi().getBookingAnalysis(req)
                .enqueue(new CaldetraCallback<CaldetraResponse.Analysis>() {
                    @Override
                    public void onResponse(Call<CaldetraResponse.Analysis> call, Response<CaldetraResponse.Analysis> response) {
                        super.onResponse(call, response);
                        if (response.body() == null) {
                            listener.onFail(ResponseCode.ERROR, null);
                        } else if (response.isSuccessful() && response.body().data != null && response.body().responseCode > 0) {
                            listener.onSuccess(response.body().data);
                        } else if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                            refreshUser(new ServiceListener<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    req.session = Caldetra.preferenceHelper.getSession();
                                    // The resend reuses the same request and listener, so the
                                    // caller's listener receives the outcome of the resend.
                                    getBookingAnalysis(retryTimes - 1, req, listener);
                                }

                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    listener.onFail(errorCode, errorMessage);
                                }
                            });
                        } else {
                            listener.onFail(response.body().responseCode, response.body().responseMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaldetraResponse.Analysis> call, Throwable t) {
                        // A transport error, such as hitting one of the 30-second OkHttp limits,
                        // is not retried; only session errors that the server reports are.
                        listener.onFail(ResponseCode.ERROR, null);
                    }
                });
    }

    /**
     * Gifts a booking as described by the GiftBookingRequest; the listener's type is Void.
     */
    public static void GiftBooking(final int retryTimes, final CaldetraRequest<GiftBookingRequest> req, final ServiceListener<Void> listener) {
        Caldetra.client.getNetworkApi().GiftBooking(req)
                .enqueue(new CaldetraCallback<CaldetraResponse.Empty>() {
                    @Override
                    public void onResponse(Call<CaldetraResponse.Empty> call, Response<CaldetraResponse.Empty> response) {
                        super.onResponse(call, response);
                        if (response.body() == null) {
                            listener.onFail(ResponseCode.ERROR, null);
                        } else if (response.isSuccessful() && response.body().responseCode > 0) {
                            listener.onSuccess(response.body().data);
                        } else if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                            refreshUser(new ServiceListener<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    req.session = Caldetra.preferenceHelper.getSession();
                                    GiftBooking(retryTimes - 1, req, listener);
                                }

                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    listener.onFail(errorCode, errorMessage);
                                }
                            });
                        } else {
                            listener.onFail(response.body().responseCode, response.body().responseMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaldetraResponse.Empty> call, Throwable t) {
                        listener.onFail(ResponseCode.ERROR, null);
                    }
                });
    }

}
