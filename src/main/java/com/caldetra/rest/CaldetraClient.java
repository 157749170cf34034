/*
 * Builds the single Retrofit adapter used for backend calls and hands out the NetworkApi proxy
 * generated from it. The constructor wires Retrofit to BASE_API_URL, to an OkHttp client with
 * basic logging and 30-second timeouts, and to the given Gson for JSON conversion. getNetworkApi
 * creates the proxy on first use and returns that same instance afterwards.
 */
package com.caldetra.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.caldetra.rest.api.NetworkApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CaldetraClient {

    public static final String TDS_CALLBACK_SUCCESS = "success=true";
    public static final String TDS_CALLBACK_URL = "caldetra-checkout://AlphaResponse";

    public static final String BASE_ASSET_URL = "https://app-backend.example//images/";
    public static final String CLIENT_API_KEY = "YOUR_CLIENT_API_KEY";
    private static final String BASE_URL = "https://app-backend.example/";
    /**
     * The backend the app talks to; the system property caldetra.api.url points it elsewhere, such
     * as the backend stand-in on this machine.
     */
    private static final String BASE_API_URL = System.getProperty("caldetra.api.url", "https://app-backend.example/API/v1/");
    private static final String API_VERSION = "1";
    private static final int CONNECTION_TIMEOUT = 30;
    private final Retrofit mRestAdapter;
    private NetworkApi networkApi;

    public CaldetraClient(Context context, Gson gson) {

        // Retrofit requires the base URL to end with "/", so any override through the system
        // property must keep the trailing slash.
        mRestAdapter = new Retrofit.Builder()
                .baseUrl(BASE_API_URL)
                .client(getOkHttpClient(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }


    public NetworkApi getNetworkApi() {
        // The proxy is created lazily from the adapter, which the constructor has already built,
        // so mRestAdapter is never null here.
        if (this.networkApi == null) {
            networkApi = mRestAdapter.create(NetworkApi.class);
        }
        return this.networkApi;
    }

    private OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only each request line and the response code, size and time, not headers or
        // bodies.
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.BASIC);
        okhttpBuilder.addInterceptor(httpLoggingInterceptor);

        // Connect, read and write each get 30 seconds, measured separately rather than as one
        // total per call.
        okhttpBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        okhttpBuilder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        okhttpBuilder.writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        return okhttpBuilder.build();
    }

}
