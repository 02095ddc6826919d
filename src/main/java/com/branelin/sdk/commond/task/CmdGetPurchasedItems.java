/*
 * Fetches a character's purchased consumables and subscriptions from the SDK server and reports
 * them through CmdGetPurchasedItemsListener. getPurchasedItems builds a JSON body with
 * buildRequestBody and sends it through SDKRetrofitHelper.executeWithRetry. The callback then
 * checks, in order, the HTTP status, the server state and a signature before it splits the data
 * into two item lists. Each stage that fails becomes a BranelinSDKError with its own code and
 * message, passed to onError.
 */
package com.branelin.sdk.commond.task;

import android.text.TextUtils;
import android.util.Log;

import com.base.network.HeaderManager;
import com.base.util.StringUtil;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.GetPurchasedItemsRequest;
import com.branelin.sdk.purchase.BranelinSDKPurchasedItem;
import com.branelin.sdk.purchase.BranelinSDKSubscriptionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdGetPurchasedItems {
    /**
     * A single request can call this listener more than once. After a verified response,
     * onConsumableItems and then onSubscriptionItems arrive in that order, and onError can take
     * the place of either one.
     */
    public interface CmdGetPurchasedItemsListener {
        void onConsumableItems(List<BranelinSDKPurchasedItem> itemList);
        void onSubscriptionItems(List<BranelinSDKSubscriptionItem> itemList);

        void onError(BranelinSDKError error);
    }

    /**
     * Serialises character_id and a Unix timestamp in whole seconds, so 1700000000123 ms becomes
     * 1700000000. WebUtil.encryptSHA256 runs on the object before toString, so the returned string
     * is the object as that call leaves it. Any exception propagates to getPurchasedItems, which
     * reports it as error 10031.
     */
    private String buildRequestBody(String characterId) throws Exception {
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("character_id", characterId);
        requestBodyJson.put("timestamp", System.currentTimeMillis() / 1000);
        WebUtil.encryptSHA256(requestBodyJson);
        return requestBodyJson.toString();
    }

    public CmdGetPurchasedItems() {
    }

    /**
     * A blank characterId, as judged by StringUtil.isBlank, is replaced by the current account's
     * game account id before the body is built. With a null listener, nothing is reported back for
     * any outcome.
     */
    public void getPurchasedItems(String characterId, final CmdGetPurchasedItemsListener listener) {

        if(StringUtil.isBlank(characterId)){
            characterId = CommonLoginManager.getInstance().getCurrentAccount().getGameAccountId();
        }
        Log.e("LManager", "getPurchasedItems characterID："+characterId);


        String requestBodyString = null;
        if (null != listener) {
            try {
                requestBodyString = buildRequestBody(characterId);
                // An empty serialised body is handled like a build exception: error 10031 in the
                // SDK client domain, and the method returns before any request is sent.
                if (TextUtils.isEmpty(requestBodyString)) {
                    BranelinSDKError branelinSDKError = BranelinSDKError.newBuilder(10031)
                            .message("getPurchasedItemsNetworkError")
                            .cause(new Exception("requestBody is null"))
                            .domain("SDKErrorDomainSDKClient")
                            .build();
                    listener.onError(branelinSDKError);
                    return;
                }
            } catch (Exception e) {
                BranelinSDKError branelinSDKError = BranelinSDKError.newBuilder(10031)
                        .message("getPurchasedItemsNetworkError")
                        .cause(e)
                        .domain("SDKErrorDomainSDKClient")
                        .build();
                listener.onError(branelinSDKError);
                return;
            }
        }


        // The Retrofit call is created from GetPurchasedItemsRequest with the shared header map
        // and the JSON string. It is handed to executeWithRetry together with the callback below
        // and the value 3, and getRetryDelay supplies the pause between attempts.
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(GetPurchasedItemsRequest.class)
                        .getPurchasedItems(HeaderManager.getInstance().getHeadersMap(), requestBodyString),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {

                        //网络请求成功
                        if (response.isSuccessful()) {

                            //接口正常请求返回
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                                if (null != listener) {
                                    try {
                                        // Only the data field is parsed into jsonData. An invalid
                                        // data string throws into the outer catch and becomes
                                        // error 10014 getPurchasedItemsParseJsonError.
                                        JSONObject jsonData = new JSONObject(response.body().getData());

                                        String sign = jsonData.optString("sign");
                                        // The expected signature comes from the whole response
                                        // body's string form, not just data, passed to
                                        // WebUtil.encryptSHA256ReturnSign with the key name
                                        // "secret". The result must equal the sign field read from
                                        // data.
                                        JSONObject serverResponeUnpackJson = new JSONObject(response.body().toString());
                                        String calclativesign = WebUtil.encryptSHA256ReturnSign(serverResponeUnpackJson, "secret", "YOUR_SIGN_SECRET");

                                        //判断sign是否匹配
                                        if (!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(calclativesign) && sign.equals(calclativesign)) {
                                            //1.获取消耗品数据
                                            JSONArray consumable_json_array = jsonData.optJSONArray("consumable_items");
                                            //2.获取订阅数据
                                            JSONArray subscription_json_array = jsonData.optJSONArray("subscriptions");

                                            // A missing or empty consumable_items array still
                                            // produces onConsumableItems with an empty list, so
                                            // the caller gets a result rather than no callback.
                                            if (null != consumable_json_array && consumable_json_array.length() > 0) {
                                                try {
                                                    List<BranelinSDKPurchasedItem> item_list = new ArrayList<>();
                                                    for (int i = 0; i < consumable_json_array.length(); i++) {
                                                        // getJSONObject throws when an element is not an
                                                        // object. That drops the whole consumable list and
                                                        // reports 10014 ParseItemError---Consumable, but
                                                        // processing then continues with subscriptions.
                                                        BranelinSDKPurchasedItem item = new BranelinSDKPurchasedItem(consumable_json_array.getJSONObject(i));
                                                        item_list.add(item);
                                                    }

                                                    if (item_list.size() > 0) {
                                                        listener.onConsumableItems(item_list);
                                                    } else {
                                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                                .message("getPurchasedItemsResultListIsEmptyError---Consumable").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().toString()).domain("SDKErrorDomainSDKServer").build());
                                                    }
                                                } catch (Exception e) {
                                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                                            .message("getPurchasedItemsParseItemError---Consumable").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().toString()).domain("SDKErrorDomainSDKServer").build());
                                                }
                                            } else {
                                                listener.onConsumableItems(new ArrayList<>());
                                            }

                                            // Subscriptions are handled independently of the
                                            // consumable outcome, with the same empty-list rule.
                                            // Their error reports carry getData() as
                                            // serverResponse rather than the body's string form.
                                            if (null != subscription_json_array && subscription_json_array.length() > 0) {
                                                try {
                                                    List<BranelinSDKSubscriptionItem> item_list = new ArrayList<>();
                                                    for (int i = 0; i < subscription_json_array.length(); i++) {
                                                        BranelinSDKSubscriptionItem item = new BranelinSDKSubscriptionItem(subscription_json_array.getJSONObject(i));
                                                        item_list.add(item);
                                                    }

                                                    if (item_list.size() > 0) {
                                                        listener.onSubscriptionItems(item_list);
                                                    } else {
                                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                                .message("getPurchasedItemsResultListIsEmptyError---Subscription").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().getData()).domain("SDKErrorDomainSDKServer").build());
                                                    }
                                                } catch (Exception e) {
                                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                                            .message("getPurchasedItemsParseItemError---Subscription").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().getData()).domain("SDKErrorDomainSDKServer").build());
                                                }
                                            } else {
                                                listener.onSubscriptionItems(new ArrayList<>());
                                            }

                                            return;
                                        } else {
                                            // A missing sign, an empty computed sign or any
                                            // mismatch gives error 10012 before either list is
                                            // read. This error carries no HTTP code or server
                                            // response.
                                            listener.onError(BranelinSDKError.newBuilder(10012)
                                                    .message("getPurchasedItemsCheckSignError").domain("SDKErrorDomainSDKServer").build());
                                        }
                                    } catch (Exception e) {
                                        listener.onError(BranelinSDKError.newBuilder(10014)
                                                .message("getPurchasedItemsParseJsonError").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().toString()).domain("SDKErrorDomainSDKServer").build());
                                    }
                                }
                            } else {
                                //接口请求错误
                                if (null != listener) {
                                    // HTTP success with a state that SDKRetrofitHelper.isSuccess
                                    // rejects is reported as 10014, with the HTTP code and the
                                    // body text.
                                    listener.onError(BranelinSDKError.newBuilder(10014)
                                            .message("getPurchasedItemsNetworkError").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().toString()).domain("SDKErrorDomainSDKServer").build());
                                }
                            }
                        } else {
                            //网络请求失败
                            if (null != listener) {
                                // A non-2xx HTTP response becomes 10013. Retrofit leaves body()
                                // null for such responses, so serverResponse is normally empty
                                // here.
                                listener.onError(BranelinSDKError.newBuilder(10013)
                                        .message("getPurchasedItemsNetworkError").httpCode(response.code()).serverResponse(response.body() == null ? "" : response.body().toString()).domain("SDKErrorDomainSDKServer").build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                        t.printStackTrace();
                        if (null != listener) {
                            // Transport failures that reach onFailure are reported as 10012 with
                            // the throwable as the cause. This is the same code as a signature
                            // mismatch but with a different message.
                            listener.onError(BranelinSDKError.newBuilder(10012)
                                    .message("getPurchasedItemsNetworkError").cause(t).domain("SDKErrorDomainSDKServer").build());
                        }
                    }


                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable t, int retryCount) {

                    }

                    @Override
                    public long getRetryDelay(int retryCount) {
                        // The same delay, 5000, is returned for every retryCount, so attempts are
                        // evenly spaced rather than backing off.
                        return 5000;
                    }
                }, 3);
    }
}
