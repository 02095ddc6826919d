/*
 * Retrofit service for online parameters. It is built on the shared Retrofit, so it targets the
 * same base URL as every other route.
 */
package com.branelin.sdk.network.routers;

import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * SDK server route sdk/online_params.
 */
public interface OnlineParamRequest {
    @POST("sdk/online_params")
    Call<SDKServerRespone> getOnlineParam(@HeaderMap Map<String, String> headers, @Body String body);
}
