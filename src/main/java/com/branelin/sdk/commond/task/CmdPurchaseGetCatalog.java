/*
 * Fetches the purchasable item catalog from the SDK server and hands it to a caller-supplied
 * listener as a list of BranelinSDKPaymentItemDetails. getCatalog sends the request with the
 * shared header map through SDKRetrofitHelper.executeWithRetry, and the anonymous RetryCallback
 * turns each outcome into a listener call: onCatalogLoaded for a parsed non-empty list, otherwise
 * onError. Error codes split by stage: 10012 when the call itself fails, 10013 for a non-2xx HTTP
 * status, and 10014 when HTTP succeeded but the server state or the payload cannot be used.
 */
package com.branelin.sdk.commond.task;

import com.base.network.HeaderManager;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.PurchaseGetCatalogRequest;
import com.branelin.sdk.purchase.BranelinSDKPaymentItemDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取商品信息
 */
public class CmdPurchaseGetCatalog {

    /**
     * Receives the outcome of getCatalog; nothing is called when the listener passed to getCatalog
     * is null.
     */
    public interface CmdGetCatalogListener {
        void onCatalogLoaded(List<BranelinSDKPaymentItemDetails> itemDetailsList);

        void onError(BranelinSDKError branelinSDKError);
    }

    /**
     * The class holds no state, so one instance can serve several calls; a null listener still
     * sends the request, but its result is dropped.
     */
    public void getCatalog(CmdGetCatalogListener listener) {
        // Headers are read from HeaderManager when getCatalog is called, and the trailing 3 is
        // handed to executeWithRetry together with this callback.
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(PurchaseGetCatalogRequest.class)
                        .getCatalog(HeaderManager.getInstance().getHeadersMap()),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public long getRetryDelay(int times) {
                        // Same value for every attempt number: 5 * 1000 = 5000 whatever times is.
                        return 5 * 1000;
                    }

                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        // Retrofit's isSuccessful means an HTTP status from 200 to 299; any other
                        // status goes to the 10013 branch at the bottom.
                        if (response.isSuccessful()) {
                            // A 2xx response can still carry a failing server state;
                            // SDKRetrofitHelper.isSuccess decides, and a failing state is reported
                            // as 10014 with reason purchaseGetCatalogNetworkError.
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                                if (listener != null) {
                                    JSONArray items;
                                    try {
                                        // The payload is a JSON string whose catalog sits under
                                        // "items"; malformed JSON or a missing key throws here and
                                        // lands in the outer catch as
                                        // purchaseGetCatalogParseJsonError.
                                        items = new JSONObject(response.body().getData()).getJSONArray("items");
                                        // An empty array is an error, not an empty result: data
                                        // {"items":[]} gives onError with
                                        // purchaseGetCatalogItemsIsNullError, never
                                        // onCatalogLoaded with an empty list.
                                        if (items != null && items.length() > 0) {
                                            try {
                                                List<BranelinSDKPaymentItemDetails> itemDetailsList = new ArrayList<>();
                                                for (int i = 0; i < items.length(); i++) {
                                                    // Any element that is not an object, or that the
                                                    // BranelinSDKPaymentItemDetails constructor rejects
                                                    // by throwing, aborts the whole list; nothing
                                                    // partial is delivered and the inner catch reports
                                                    // purchaseGetCatalogParseItemsError.
                                                    itemDetailsList.add(new BranelinSDKPaymentItemDetails(items.getJSONObject(i)));
                                                }
                                                if (itemDetailsList.size() > 0) {
                                                    listener.onCatalogLoaded(itemDetailsList);
                                                } else {
                                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                                            .setReason("purchaseGetCatalogResultListIsEmptyError").setStatusCode(response.code())
                                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                                            .setDomain("SDKErrorDomainSDKServer").build());
                                                }
                                            } catch (Exception e) {
                                                listener.onError(BranelinSDKError.newBuilder(10014)
                                                        .setReason("purchaseGetCatalogParseItemsError").setStatusCode(response.code())
                                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                                        .setDomain("SDKErrorDomainSDKServer").build());
                                            }
                                        } else {
                                            listener.onError(BranelinSDKError.newBuilder(10014)
                                                    .setReason("purchaseGetCatalogItemsIsNullError").setStatusCode(response.code())
                                                    .setDetail(response.body() == null ? "" : response.body().toString())
                                                    .setDomain("SDKErrorDomainSDKServer").build());
                                        }
                                    } catch (Exception e) {
                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                .setReason("purchaseGetCatalogParseJsonError").setStatusCode(response.code())
                                                .setDetail(response.body() == null ? "" : response.body().toString())
                                                .setDomain("SDKErrorDomainSDKServer").build());
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                            .setReason("purchaseGetCatalogNetworkError").setStatusCode(response.code())
                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                            .setDomain("SDKErrorDomainSDKServer").build());
                                }
                            }
                        } else {
                            if (listener != null) {
                                // 10013 marks an HTTP-level failure; the status code and the body
                                // text are kept in the error for diagnosis.
                                listener.onError(BranelinSDKError.newBuilder(10013)
                                        .setReason("purchaseGetCatalogNetworkError").setStatusCode(response.code())
                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                        .setDomain("SDKErrorDomainSDKServer").build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        throwable.printStackTrace();
                        if (listener != null) {
                            // No HTTP response at all, so the error carries the throwable instead
                            // of a status code or body.
                            listener.onError(BranelinSDKError.newBuilder(10012)
                                    .setReason("purchaseGetCatalogNetworkError").setThrowable(throwable)
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    // Left empty, so individual retry attempts are not surfaced to the listener.
                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {

                    }
                }, 3);
    }
}
