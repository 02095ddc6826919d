/*
 * Retrofit service that looks up a subscription by receipt. The String body is sent unchanged as
 * JSON, and the reply parses into SDKServerRespone.
 */
package com.branelin.sdk.network.routers;

import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * SDK server route purchase/subscription_by_receipt.
 */
public interface QuerySubscriptionByReceiptRequest {
    @POST("purchase/subscription_by_receipt")
    Call<SDKServerRespone> querySubscription(@HeaderMap Map<String, String> headers, @Body String body);
}
