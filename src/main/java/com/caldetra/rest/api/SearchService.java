/*
 * Runs the two search endpoints asynchronously and passes each reply's list payload to a listener
 * callback. Both methods enqueue their call on the shared client and report ResponseCode.ERROR
 * when there is no body or the transport fails. Otherwise they check the HTTP status, the data
 * field and the responseCode. On an authorization or security error with retries left, the
 * inherited refreshUser runs first, the request's session is replaced with the stored one, and the
 * same method is called again with one fewer retry.
 */
package com.caldetra.rest.api;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.Facility;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CaldetraResponseList;
import com.caldetra.rest.models.SearchResultObject;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.requests.SearchRequest;
import com.caldetra.rest.retrofit.CaldetraCallback;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SearchService extends BaseService {

    /**
     * retryTimes limits the refresh-and-resend cycles. With 1, an authorization failure leads to
     * one refresh and one resend with 0; a second authorization failure then goes straight to the
     * listener with its code and message.
     */
    public static void getSearchResults(final int retryTimes, final CaldetraRequest<SearchRequest> request, final ServiceListener<List<SearchResultObject>> listener) {
        Caldetra.client.getNetworkApi().GetSearchResults(request).enqueue(new CaldetraCallback<CaldetraResponseList.SearchObject>() {
            @Override
            public void onResponse(Call<CaldetraResponseList.SearchObject> call, Response<CaldetraResponseList.SearchObject> response) {
                // The base callback's handling runs before the listener is told the outcome.
                super.onResponse(call, response);
                // Retrofit leaves body() null for any non-2xx status, so such replies end here
                // with the generic ERROR code and no message.
                if (response.body() == null) {
                    listener.onFail(ResponseCode.ERROR, null);
                    return;
                }
                // A reply counts as success only if the HTTP status is 2xx, data is present and
                // responseCode is above zero. A body with code 10 but null data still fails and
                // reaches the listener as onFail(10, msg).
                if (!response.isSuccessful() || response.body().data == null || response.body().responseCode <= 0) {
                    if ((response.body().responseCode == ResponseCode.AUTHORIZATION_ERROR || response.body().responseCode == ResponseCode.SECURITY_ERROR) && retryTimes > 0) {
                        refreshUser(new ServiceListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                // The new session must be copied into this same request object
                                // before resending; otherwise the resend would carry the session
                                // that was just rejected.
                                request.session = Caldetra.preferenceHelper.getSession();
                                getSearchResults(retryTimes - 1, request, listener);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                // A failed refresh ends the chain with the refresh's own code and
                                // message, not the original authorization error.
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
            public void onFailure(Call<CaldetraResponseList.SearchObject> call, Throwable t) {
                // Network or conversion failures give the generic ERROR code, and the Throwable is
                // not passed on.
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }

    /**
     * Follows the same flow as getSearchResults for the filter list; the data is a list of
     * Facility objects parsed from a SearchFilterObject envelope.
     */
    public static void getSearchFilters(final int retryTimes, final CaldetraRequest<SimpleRequest> request, final ServiceListener<List<Facility>> listener) {
        Caldetra.client.getNetworkApi().getSearchFilters(request).enqueue(new CaldetraCallback<CaldetraResponseList.SearchFilterObject>() {
            @Override
            public void onResponse(Call<CaldetraResponseList.SearchFilterObject> call, Response<CaldetraResponseList.SearchFilterObject> response) {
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
                                getSearchFilters(retryTimes - 1, request, listener);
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
            public void onFailure(Call<CaldetraResponseList.SearchFilterObject> call, Throwable t) {
                listener.onFail(ResponseCode.ERROR, null);
            }
        });
    }
}
