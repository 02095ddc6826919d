/*
 * Retrofit service for the purchase catalog, using GET with headers only and no body. The reply
 * parses into SDKServerRespone.
 */
package com.branelin.sdk.network.routers;

import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

/**
 * SDK server route purchase/catalog.
 */
public interface PurchaseGetCatalogRequest {
    @GET("purchase/catalog")
    Call<SDKServerRespone> getCatalog(@HeaderMap Map<String, String> headers);
}
