/*
 * Retrofit service used by CmdValidateVivoPayReceipt. The path is relative to the base URL, and
 * the String body is sent as prebuilt JSON text.
 */
package com.branelin.sdk.network.routers;

import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * SDK server route purchase/validate/vivo.
 */
public interface ValidateVivoReceiptRequest {
    @POST("purchase/validate/vivo")
    Call<SDKServerRespone> validateReceipt(@HeaderMap Map<String, String> headers, @Body String body);
}
