package com.caldetra.rest.retrofit;

import com.caldetra.Caldetra;
import com.caldetra.rest.models.CaldetraResponseBase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of every service call's callback. It sees each response before the service reads it and
 * keeps the session the server answered with, so the next request, and the retry after
 * BaseService.refreshUser, carry it.
 */
public abstract class CaldetraCallback<T extends CaldetraResponseBase> implements Callback<T> {

    /**
     * Overriders must call super.onResponse, or the returned session is not stored.
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // body() is null for an error response; a response without a session leaves the stored one
        // in place.
        if (response.body() != null && response.body().session != null) {
            Caldetra.preferenceHelper.saveSession(response.body().session);
        }
    }
}
