package com.caldetra.rest.api;

/**
 * The services call exactly one of these callbacks per request. The msg argument may be
 * null.
 */
public interface ServiceListener<T> {
    void onSuccess(T response);
    void onFail(int code, String msg);
}
