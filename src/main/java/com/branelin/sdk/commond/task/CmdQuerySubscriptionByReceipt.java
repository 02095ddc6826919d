/*
 * Looks up a Google Play Billing subscription on the SDK server from a purchase receipt and
 * returns it as a BranelinSDKSubscriptionItem. querySubscriptionByReceipt builds a body holding
 * the receipt, a timestamp in seconds and a fixed payment_method, sends it with the shared headers
 * through SDKRetrofitHelper.executeWithRetry, and reads the "subscription" object from the reply.
 * Problems building the body are reported as 10029 before any request is made. Later failures map
 * to 10012 for a failed call, 10013 for a non-2xx status and 10014 for a failing server state or
 * an unparseable payload.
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
import com.branelin.sdk.network.routers.QuerySubscriptionByReceiptRequest;
import com.branelin.sdk.purchase.BranelinSDKSubscriptionItem;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 通过收据查询订阅信息
 */
public class CmdQuerySubscriptionByReceipt {

    public interface GetSubscriptionByReceiptListener {
        void onSubscriptionLoaded(BranelinSDKSubscriptionItem item);

        void onError(BranelinSDKError branelinSDKError);
    }

    @SneakyThrows
    private String buildRequestBody(String receipt) {
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("receipt", receipt);

        // Whole seconds since the epoch, e.g. 12,345,678 ms becomes 12,345.
        requestBodyJson.put("timestamp", System.currentTimeMillis() / 1000);
        requestBodyJson.put("payment_method", "GOOGLE_PLAY_BILLING");

        // Called after every field is set, so it covers the complete body; its return value is not
        // used.
        WebUtil.encryptSHA256(requestBodyJson);

        return requestBodyJson.toString();
    }

    public void querySubscriptionByReceipt(GetSubscriptionByReceiptListener listener, String receipt) {

        // Remains null when listener is null, since the body is only built inside the listener
        // check.
        String requestBody = null;
        try {
            if (listener != null) {
                requestBody = buildRequestBody(receipt);
                // An empty body stops here with client-side error 10029, before any request is
                // sent.
                if (TextUtils.isEmpty(requestBody)) {
                    listener.onError(BranelinSDKError.newBuilder(10029)
                            .setReason("purchaseGetPaymentMethodsNetworkError")
                            .setThrowable(new Exception("requestBody is null"))
                            .setDomain("SDKErrorDomainSDKClient").build());
                    return;
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                // Catches the JSONException that @SneakyThrows lets out of buildRequestBody and
                // reports it as 10029.
                listener.onError(BranelinSDKError.newBuilder(10029)
                        .setReason("purchaseGetPaymentMethodsNetworkError")
                        .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            }
            return;
        }

        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(QuerySubscriptionByReceiptRequest.class)
                        .querySubscription(HeaderManager.getInstance().getHeadersMap(), requestBody),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public long getRetryDelay(int times) {
                        return 5 * 1000;
                    }

                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (response.isSuccessful()) {
                            // A 2xx reply with a failing server state goes to the else branch as
                            // 10014 with reason querySubscriptionByReceiptNetworkError.
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                                if (listener != null) {
                                    JSONObject responseJson;
                                    JSONObject subscriptionJsonObject;
                                    try {
                                        responseJson = new JSONObject(response.body().getData());
                                        // getJSONObject throws when "subscription" is missing or
                                        // not an object, e.g. {"subscription":null}, which the
                                        // catch reports as
                                        // querySubscriptionByReceiptParseJsonError.
                                        subscriptionJsonObject = responseJson.getJSONObject("subscription");
                                        // A BranelinSDKSubscriptionItem constructor that throws is
                                        // caught by the same catch, so the listener gets onError
                                        // rather than a partial item.
                                        BranelinSDKSubscriptionItem item = new BranelinSDKSubscriptionItem(subscriptionJsonObject);
                                        listener.onSubscriptionLoaded(item);
                                    } catch (Exception e) {
                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                .setReason("querySubscriptionByReceiptParseJsonError").setStatusCode(response.code())
                                                .setDetail(response.body() == null ? "" : response.body().toString())
                                                .setDomain("SDKErrorDomainSDKServer").build());
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                            .setReason("querySubscriptionByReceiptNetworkError").setStatusCode(response.code())
                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                            .setDomain("SDKErrorDomainSDKServer").build());
                                }
                            }
                        } else {
                            if (listener != null) {
                                // Non-2xx HTTP status, reported as 10013 with the status code and
                                // body text.
                                listener.onError(BranelinSDKError.newBuilder(10013)
                                        .setReason("querySubscriptionByReceiptNetworkError").setStatusCode(response.code())
                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                        .setDomain("SDKErrorDomainSDKServer").build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        throwable.printStackTrace();
                        if (listener != null) {
                            // No HTTP response arrived, so the error carries only the throwable.
                            listener.onError(BranelinSDKError.newBuilder(10012)
                                    .setReason("querySubscriptionByReceiptNetworkError").setThrowable(throwable)
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    // Empty, so retry attempts are not passed on to the listener.
                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {

                    }
                }, 3);
    }
}
