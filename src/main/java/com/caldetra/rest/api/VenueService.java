/*
 * Fetches venue details, venue maps, promoted venues and venue services asynchronously and hands
 * each unwrapped payload to a ServiceListener. Each of the four methods enqueues its call on the
 * shared client's NetworkApi and applies the same checks. No body or a transport failure gives
 * ResponseCode.ERROR; a non-2xx status, missing data or a responseCode of zero or below gives
 * onFail. Authorization and security errors are retried once the inherited refreshUser succeeds:
 * the stored session is copied into the request and the method calls itself with retryTimes
 * reduced by one, so retryTimes limits the number of resends.
 */
package com.caldetra.rest.api;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.EventServiceData;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponse;
import com.caldetra.rest.models.CaldetraResponseList;
import com.caldetra.rest.models.PromotedVenuesList;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.retrofit.CaldetraCallback;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class VenueService extends BaseService {

    /**
     * Delivers the Venue held in the data field of a CaldetraResponse.Venue envelope. The request
     * and listener are final because the anonymous callbacks capture them for a possible retry.
     */
    public static void getVenue(final int retryTimes, final CaldetraRequest<SimpleRequest> request, final ServiceListener<Venue> listener) {
        Caldetra.client.getNetworkApi().getVenue(request).enqueue(new CaldetraCallback<CaldetraResponse.Venue>() {
            @Override
            public void onResponse(Call<CaldetraResponse.Venue> call, Response<CaldetraResponse.Venue> response) {
                super.onResponse(call, response);
                // Retrofit gives a null body for every non-2xx status, so an HTTP error reaches
                // the listener as the generic ERROR with a null message rather than as a server
                // code.
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                    return;
                }
                // Any responseCode of zero or below fails even when data is present. For example,
                // SYSTEM_OFFLINE (-1) takes the else branch and is reported as onFail(-1, msg).
                if (!response.isSuccessful() || response.body().data == null || response.body().responseCode <= 0) {
                    // Only codes -30 and -20 start a refresh, and only while retryTimes is above
                    // zero; at zero they are reported like any other failure.
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                // The resend reuses this request object, so its session field is
                                // overwritten in place with the one stored after the refresh.
                                request.session = Caldetra.preferenceHelper.getSession();
                                getVenue(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                // If the refresh fails, its own code and message are reported and
                                // the venue call is not resent.
                                listener.onFail(code, msg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                    return;
                }
                listener.onSuccess(response.body().data);
            }

            @Override
            public void onFailure(Call<CaldetraResponse.Venue> call, Throwable t) {
                // Transport and parsing failures reach the listener as ERROR with a null message.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Parses the reply as a BeachMap envelope, whose data field is delivered as a VenueMap; the
     * checks and retry path match getVenue.
     */
    public static void getVenueMap(final int retryTimes, final CaldetraRequest<SimpleRequest> request, final ServiceListener<VenueMap> listener) {
        Caldetra.client.getNetworkApi().getVenueMap(request).enqueue(new CaldetraCallback<CaldetraResponse.BeachMap>() {
            @Override
            public void onResponse(Call<CaldetraResponse.BeachMap> call, Response<CaldetraResponse.BeachMap> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                    return;
                }
                if (!response.isSuccessful() || response.body().data == null || response.body().responseCode <= 0) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                getVenueMap(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                listener.onFail(code, msg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                    return;
                }
                listener.onSuccess(response.body().data);
            }

            @Override
            public void onFailure(Call<CaldetraResponse.BeachMap> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Returns the PromotedVenuesList held by a PromotedVenuesResponse envelope; the endpoint path
     * is GetVenuesPromotionMobile, which NetworkApi binds to getVenuesPromotion.
     */
    public static void getVenuesPromotion(final int retryTimes, final CaldetraRequest<SimpleRequest> request, final ServiceListener<PromotedVenuesList> listener) {
        Caldetra.client.getNetworkApi().getVenuesPromotion(request).enqueue(new CaldetraCallback<CaldetraResponse.PromotedVenuesResponse>() {
            @Override
            public void onResponse(Call<CaldetraResponse.PromotedVenuesResponse> call, Response<CaldetraResponse.PromotedVenuesResponse> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                    return;
                }
                if (!response.isSuccessful() || response.body().data == null || response.body().responseCode <= 0) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                // Each recursive call asks NetworkApi for a new Call, because a
                                // Retrofit Call that has already been enqueued cannot be enqueued
                                // again.
                                getVenuesPromotion(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                listener.onFail(code, msg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                    return;
                }
                listener.onSuccess(response.body().data);
            }

            @Override
            public void onFailure(Call<CaldetraResponse.PromotedVenuesResponse> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Delivers the list of EventServiceData held by an EventServices list envelope. An empty list
     * with a positive code counts as success, because only a null data field fails.
     */
    public static void getVenueServices(final int retryTimes, final CaldetraRequest<SimpleRequest> request, final ServiceListener<List<EventServiceData>> listener) {
        Caldetra.client.getNetworkApi().getVenueServices(request).enqueue(new CaldetraCallback<CaldetraResponseList.EventServices>() {
            @Override
            public void onResponse(Call<CaldetraResponseList.EventServices> call, Response<CaldetraResponseList.EventServices> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                    return;
                }
                if (!response.isSuccessful() || response.body().data == null || response.body().responseCode <= 0) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                request.session = Caldetra.preferenceHelper.getSession();
                                getVenueServices(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                listener.onFail(code, msg);
                            }
                        });
                    } else {
                        listener.onFail(response.body().responseCode, response.body().responseMsg);
                    }
                    return;
                }
                listener.onSuccess(response.body().data);
            }

            @Override
            public void onFailure(Call<CaldetraResponseList.EventServices> call, Throwable t) {
                // A transport failure reports ERROR without the Throwable, so a timeout and a
                // parse error reach the listener with the same code.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }


}
