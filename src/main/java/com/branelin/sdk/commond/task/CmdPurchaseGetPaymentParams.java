/*
 * Requests the parameters needed to start one payment, sending the chosen payment method's payload
 * with the store price, currency and region, and parses the reply into a BranelinSDKPaymentParams.
 * The distributor given at construction picks the parser: "OPPO" and "VIVO" map to their own
 * subclasses, and any other value, including the default, uses the base class. getPaymentParams
 * builds the body first and reports build problems as 10030 without sending anything. It then
 * sends the body through SDKRetrofitHelper.executeWithRetry and maps failures to 10012, 10013 or
 * 10014, as the other purchase commands do.
 */
package com.branelin.sdk.commond.task;

import android.text.TextUtils;

import com.base.network.HeaderManager;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.PurchaseGetPaymentParamsRequest;
import com.branelin.sdk.purchase.BranelinSDKPaymentParams;
import com.branelin.sdk.purchase.oppo.OppoPaymentParams;
import com.branelin.sdk.purchase.vivo.VivoPaymentParams;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CmdPurchaseGetPaymentParams {

    public interface PaymentParamsListener {
        void onPaymentParamsLoaded(BranelinSDKPaymentParams paymentParams);

        void onError(BranelinSDKError branelinSDKError);
    }

    /**
     * The default "" sends every response to the base BranelinSDKPaymentParams parser.
     */
    private String distributor = "";

    public CmdPurchaseGetPaymentParams(){

    }

    /**
     * The match in getPaymentParams is exact and case-sensitive, so "oppo" falls to the base
     * parser; a null value makes the String switch throw, which is caught and reported as
     * purchaseGetPaymentParamsParseJsonError.
     */
    public CmdPurchaseGetPaymentParams(String distributor) {
        this.distributor = distributor;
    }

    /**
     * Here price is a String and every store_info field is put without checks; a null argument
     * just drops that key, since org.json's put removes a key set to null.
     */
    @SneakyThrows
    private String buildRequestBody(String gameOrderId, String paymentMethodPayload, String price, String currency, String region) {
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("game_order_id", gameOrderId);
        requestBodyJson.put("payment_method_payload", paymentMethodPayload);

        JSONObject storeInfoJson = new JSONObject();
        storeInfoJson.put("price", price);
        storeInfoJson.put("currency", currency);
        storeInfoJson.put("region", region);

        requestBodyJson.put("store_info", storeInfoJson);

        // Whole seconds: 12,345,678 ms gives 12,345.
        requestBodyJson.put("timestamp", System.currentTimeMillis() / 1000);

        // Runs after every field is set, so it sees the full body; nothing is taken from its
        // return value.
        WebUtil.encryptSHA256(requestBodyJson);

        return requestBodyJson.toString();
    }

    public void getPaymentParams(PaymentParamsListener listener, String gameOrderId, String paymentMethodPayload, String price, String currency, String region) {
        // Stays null when listener is null, as the body is only built inside the listener check.
        String requestBody = null;
        try {
            if (listener != null) {
                requestBody = buildRequestBody(gameOrderId, paymentMethodPayload, price, currency, region);
                // An empty body is reported as client-side error 10030 and the request is not
                // sent.
                if (TextUtils.isEmpty(requestBody)) {
                    listener.onError(BranelinSDKError.newBuilder(10030)
                            .setReason("purchaseGetPaymentParamsNetworkError")
                            .setThrowable(new Exception("requestBody is null"))
                            .setDomain("SDKErrorDomainSDKClient").build());
                    return;
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                // Covers the JSONException let through by @SneakyThrows, again as 10030 with the
                // exception attached.
                listener.onError(BranelinSDKError.newBuilder(10030)
                        .setReason("purchaseGetPaymentParamsNetworkError")
                        .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            }
            return;
        }
        
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(PurchaseGetPaymentParamsRequest.class)
                        .getPaymentParams(HeaderManager.getInstance().getHeadersMap(), requestBody),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public long getRetryDelay(int times) {
                        return 5 * 1000;
                    }

                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (response.isSuccessful()) {
                            // A 2xx reply whose server state fails is reported below as 10014 with
                            // reason purchaseGetPaymentParamsNetworkError.
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                                if (listener != null) {
                                    try {
                                        // The whole data string is the payment object; unlike the
                                        // catalog and methods replies, there is no wrapping key to
                                        // read first.
                                        String data = response.body().getData();
                                        JSONObject paymentJsonObj = new JSONObject(data);

                                        BranelinSDKPaymentParams result;
                                        // Picks the subclass by distributor, e.g. "VIVO" builds
                                        // VivoPaymentParams from the same JSON, while "" or
                                        // "HUAWEI" builds the base BranelinSDKPaymentParams.
                                        switch (distributor) {
                                            case "OPPO":
                                                result = new OppoPaymentParams(paymentJsonObj);
                                                break;
                                            case "VIVO":
                                                result = new VivoPaymentParams(paymentJsonObj);
                                                break;
                                            default:
                                                result = new BranelinSDKPaymentParams(paymentJsonObj);
                                                break;
                                        }
                                        // Reached only when the chosen constructor returns; bad
                                        // JSON or a throwing constructor goes to the catch as
                                        // purchaseGetPaymentParamsParseJsonError.
                                        listener.onPaymentParamsLoaded(result);
                                    } catch (Exception e) {
                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                .setReason("purchaseGetPaymentParamsParseJsonError").setStatusCode(response.code())
                                                .setDetail(response.body() == null ? "" : response.body().toString())
                                                .setDomain("SDKErrorDomainSDKServer").build());
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                            .setReason("purchaseGetPaymentParamsNetworkError").setStatusCode(response.code())
                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                            .setDomain("SDKErrorDomainSDKServer").build());
                                }
                            }
                        } else {
                            if (listener != null) {
                                // Non-2xx HTTP status, reported as 10013 with the status code and
                                // body text.
                                listener.onError(BranelinSDKError.newBuilder(10013)
                                        .setReason("purchaseGetPaymentParamsNetworkError").setStatusCode(response.code())
                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                        .setDomain("SDKErrorDomainSDKServer").build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        throwable.printStackTrace();
                        if (listener != null) {
                            // No response was received, so the error holds the throwable rather
                            // than a status code.
                            listener.onError(BranelinSDKError.newBuilder(10012)
                                    .setReason("purchaseGetPaymentParamsNetworkError").setThrowable(throwable)
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    // Empty, so the listener hears nothing about retry attempts.
                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {

                    }
                }, 3);
    }
}
