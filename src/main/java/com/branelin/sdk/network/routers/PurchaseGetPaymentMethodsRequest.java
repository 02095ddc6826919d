/*
 * Retrofit service for payment methods. The path is relative to the configured base URL, and the
 * String body is sent as prebuilt JSON text.
 */
package com.branelin.sdk.network.routers;

import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * SDK server route purchase/payment_methods.
 */
public interface PurchaseGetPaymentMethodsRequest {
    @POST("purchase/payment_methods")
    Call<SDKServerRespone> getPaymentMethods(@HeaderMap Map<String, String> headers, @Body String body);
}
