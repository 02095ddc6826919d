/*
 * Asks the SDK server which payment methods are available for one order and returns them, with the
 * game order id from the reply, through GetPaymentMethodsListener. getPaymentMethods first calls
 * buildRequestBody to turn the order, item and character fields into a JSON string, then sends it
 * with the shared headers via SDKRetrofitHelper.executeWithRetry. A failure while building the
 * body stops before any network call and is reported as 10029 in the client domain. After that the
 * callback splits errors as 10012 for a failed call, 10013 for a non-2xx status, and 10014 for a
 * failing server state or an unusable payload.
 */
package com.branelin.sdk.commond.task;

import android.text.TextUtils;

import com.base.network.HeaderManager;
import com.base.util.StringUtil;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.PurchaseGetPaymentMethodsRequest;
import com.branelin.sdk.purchase.BranelinSDKPaymentMethods;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdPurchaseGetPaymentMethods {

    /**
     * The gameOrderId given to onPaymentMethodsLoaded is read from the response, not copied from
     * the argument to getPaymentMethods.
     */
    public interface GetPaymentMethodsListener {
        void onPaymentMethodsLoaded(String gameOrderId, List<BranelinSDKPaymentMethods> paymentMethodsList);

        void onError(BranelinSDKError branelinSDKError);
    }

    @SneakyThrows
    public String buildRequestBody(String gameOrderId, String cpOrderId,
                               String itemId, long price, String currency, int type,
                               String roleName, String roleId, String realmId, String realmName,
                               String cpExtraData) {
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("game_order_id", gameOrderId);
        requestBodyJson.put("cp_order_id", cpOrderId);

        JSONObject itemJson = new JSONObject();
        itemJson.put("id", itemId);
        // A price of 0 leaves the key out instead of sending 0; for example price 0 with a blank
        // currency yields an item holding only id and type.
        if (price != 0) {
            itemJson.put("price", price);
        }
        // Currency is sent only when StringUtil.isBlank does not treat it as blank.
        if (!StringUtil.isBlank(currency)) {
            itemJson.put("currency", currency);
        }
        itemJson.put("type", type);

        requestBodyJson.put("item", itemJson);

        JSONObject roleInfoJson = new JSONObject();
        // Role fields are put as given; org.json's put removes the key for a null value, so a null
        // roleName just leaves character_name out.
        roleInfoJson.put("character_name", roleName);
        roleInfoJson.put("character_id", roleId);
        roleInfoJson.put("server_id", realmId);
        roleInfoJson.put("server_name", realmName);

        requestBodyJson.put("character_info", roleInfoJson);
        // Seconds, not milliseconds: 12,345,678 ms becomes 12,345 through integer division.
        requestBodyJson.put("timestamp", System.currentTimeMillis() / 1000);
        requestBodyJson.put("cp_extra_data", cpExtraData);

        // Called only after every field, timestamp and cp_extra_data included, is set, so it works
        // on the complete body; its return value is not kept.
        WebUtil.encryptSHA256(requestBodyJson);

        return requestBodyJson.toString();
    }

    public void getPaymentMethods(GetPaymentMethodsListener listener, String gameOrderId, String cpOrderId,
                                   String itemId, long price, String currency, int type, String roleName,
                                   String roleId, String realmId, String realmName, String cpExtraData) {
        // Stays null when listener is null, because the body is built only inside the listener
        // check.
        String requestBody = null;
        try {
            if (listener != null) {
                requestBody = buildRequestBody(gameOrderId, cpOrderId, itemId, price, currency, type,
                         roleName, roleId, realmId, realmName, cpExtraData);
                // Guards against an empty string from buildRequestBody, reported as 10029 with an
                // exception whose message names the empty body.
                if (TextUtils.isEmpty(requestBody)) {
                    listener.onError(BranelinSDKError.newBuilder(10029)
                            .setReason("purchaseGetPaymentMethodsNetworkError")
                            .setThrowable(new Exception("requestBody is null"))
                            .setDomain("SDKErrorDomainSDKClient").build());
                    return;
                }
            }
        } catch (Exception e) {
            // Catches the JSONException that @SneakyThrows lets out of buildRequestBody, or
            // anything else thrown while building.
            if (listener != null) {
                listener.onError(BranelinSDKError.newBuilder(10029)
                        .setReason("purchaseGetPaymentMethodsNetworkError")
                        .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            }
            return;
        }
        
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(PurchaseGetPaymentMethodsRequest.class)
                        .getPaymentMethods(HeaderManager.getInstance().getHeadersMap(), requestBody),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public long getRetryDelay(int times) {
                        return 5 * 1000;
                    }

                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (response.isSuccessful()) {
                            // A 2xx response with a failing server state is reported below as
                            // 10014 with reason purchaseGetPaymentMethodsNetworkError.
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                                if (listener != null) {
                                    JSONObject responseJson;
                                    JSONArray payments;
                                    try {
                                        responseJson = new JSONObject(response.body().getData());
                                        // The list must exist under "payment_methods" as an array;
                                        // bad JSON or a missing key goes to the outer catch as
                                        // purchaseGetPaymentMethodsParseJsonError.
                                        payments = responseJson.getJSONArray("payment_methods");
                                        // An empty array gives
                                        // purchaseGetPaymentMethodsItemsIsNullError;
                                        // onPaymentMethodsLoaded never receives an empty list.
                                        if (payments != null && payments.length() > 0) {
                                            try {
                                                List<BranelinSDKPaymentMethods> paymentMethodsList = new ArrayList<>();
                                                for (int i = 0; i < payments.length(); i++) {
                                                    // One element that is not an object, or that
                                                    // BranelinSDKPaymentMethods rejects by throwing,
                                                    // drops the whole list and reports
                                                    // purchaseGetPaymentMethodsParseItemsError.
                                                    paymentMethodsList.add(new BranelinSDKPaymentMethods(payments.getJSONObject(i)));
                                                }
                                                if (paymentMethodsList.size() > 0) {
                                                    // getString throws when game_order_id is absent, so
                                                    // a reply with a valid list but no order id still
                                                    // ends in the inner catch as ParseItemsError.
                                                    listener.onPaymentMethodsLoaded(responseJson.getString("game_order_id"), paymentMethodsList);
                                                } else {
                                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                                            .setReason("purchaseGetPaymentMethodsResultListIsEmptyError").setStatusCode(response.code())
                                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                                            .setDomain("SDKErrorDomainSDKServer").build());
                                                }
                                            } catch (Exception e) {
                                                listener.onError(BranelinSDKError.newBuilder(10014)
                                                        .setReason("purchaseGetPaymentMethodsParseItemsError").setStatusCode(response.code())
                                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                                        .setDomain("SDKErrorDomainSDKServer").build());
                                            }
                                        } else {
                                            listener.onError(BranelinSDKError.newBuilder(10014)
                                                    .setReason("purchaseGetPaymentMethodsItemsIsNullError").setStatusCode(response.code())
                                                    .setDetail(response.body() == null ? "" : response.body().toString())
                                                    .setDomain("SDKErrorDomainSDKServer").build());
                                        }
                                    } catch (Exception e) {
                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                .setReason("purchaseGetPaymentMethodsParseJsonError").setStatusCode(response.code())
                                                .setDetail(response.body() == null ? "" : response.body().toString())
                                                .setDomain("SDKErrorDomainSDKServer").build());
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                            .setReason("purchaseGetPaymentMethodsNetworkError").setStatusCode(response.code())
                                            .setDetail(response.body() == null ? "" : response.body().toString())
                                            .setDomain("SDKErrorDomainSDKServer").build());
                                }
                            }
                        } else {
                            if (listener != null) {
                                // HTTP status outside 2xx; status code and body text travel with
                                // the 10013 error.
                                listener.onError(BranelinSDKError.newBuilder(10013)
                                        .setReason("purchaseGetPaymentMethodsNetworkError").setStatusCode(response.code())
                                        .setDetail(response.body() == null ? "" : response.body().toString())
                                        .setDomain("SDKErrorDomainSDKServer").build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        throwable.printStackTrace();
                        if (listener != null) {
                            // The call produced no HTTP response, so only the throwable is
                            // attached.
                            listener.onError(BranelinSDKError.newBuilder(10012)
                                    .setReason("purchaseGetPaymentMethodsNetworkError").setThrowable(throwable)
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    // Empty, so retry attempts are not reported to the listener.
                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {

                    }
                }, 3);
    }
}
