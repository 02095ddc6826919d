/*
 * Sends purchase data and its signature to the payment server for receipt validation and reports
 * the result to a single listener. validate stores the listener and calls postReceipt, which
 * builds a timestamped, signed JSON body with buildRequestBody, logs the outgoing headers, posts
 * through executeWithRetry with a retry limit of 3, and sorts the answer into success or an error.
 * A server state code of 1022 causes a fresh post on the main thread after 2 seconds, counted in
 * the instance field retryCount. The three create methods map each failure kind to its own error
 * code.
 */
package com.branelin.sdk.commond.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.base.network.HeaderManager;
import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerResponeState;
import com.branelin.sdk.network.routers.ValidateGoogleReceiptRequest;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CmdValidateGooglePayReceipt {

    /**
     * Replaced on each validate call; buildRequestBody returns null when it is null, so without a
     * listener nothing is sent.
     */
    private ValidateGooglePayReceiptListener listener;

    /**
     * Counts re-posts caused by state 1022. It starts at 0 for each instance and only grows, so
     * the limit is shared by every validate call on the same instance.
     */
    private int retryCount;

    public interface ValidateGooglePayReceiptListener {
        void onSuccess();

        void onError(BranelinSDKError error);
    }

    public void validate(ValidateGooglePayReceiptListener listener, String purchaseData, String dataSignature) {
        this.listener = listener;
        postReceipt(purchaseData, dataSignature);
    }

    private void postReceipt(final String purchaseData, final String dataSignature) {
        final String requestBody = buildRequestBody(purchaseData, dataSignature);
        // The body is logged before the blank check, so a null or empty body shows up in the log
        // as well.
        LogUtil.i("requestBody:" + requestBody);
        // A blank body stops here without a further callback, because buildRequestBody has already
        // reported the error or there is no listener.
        if (StringUtil.isBlank(requestBody)) return;
        // Each header key and value is written to the debug log before sending; the map is fetched
        // again for the actual call.
        Map map = HeaderManager.getInstance().getHeadersMap();
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            LogUtil.d("key-" + key + ":" + (String) map.get(key));
        }
        SDKRetrofitHelper.getInstance().executeWithRetry(UrlManager.getPaymentRetrofit()
                .create(ValidateGoogleReceiptRequest.class)
                .validateReceipt(HeaderManager.getInstance().getHeadersMap(), requestBody), new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
            @Override
            public long getRetryDelay(int retryCount) {
                LogUtil.i("startAccessServer--onRetryDelay");
                // Transport-level retries inside executeWithRetry wait 2 seconds each.
                return 2 * 1000;
            }

            @Override
            public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                LogUtil.i("startAccessServer--onResponse");
                if (response.isSuccessful()) {
                    LogUtil.i("startAccessServer--response-success");
                    if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                        LogUtil.i("startAccessServer--response-isSucceedState:" + response.body().getState());
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // Only state code 1022 leads to a re-post; any other non-success state
                        // goes straight to error 10014.
                        if (isRetryState(response.body().getState())) {
                            LogUtil.i("startAccessServer--response-notSucceedState");
                            LogUtil.e("SDK验证票据返回1022，重试");
                            // With retryCount at 0 or 1 the receipt is posted again; at 2 the
                            // listener gets 10014. That gives at most three requests on the 1022
                            // path, independent of the transport retry limit of 3.
                            if (retryCount >= 2) {
                                if (listener != null) {
                                    listener.onError(createError(response));
                                }
                            } else {
                                retryCount = retryCount + 1;
                                // The re-post is scheduled on the main looper and calls
                                // postReceipt again, which rebuilds the body with a new timestamp
                                // and signature.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        postReceipt(purchaseData, dataSignature);
                                    }
                                }, 2000);
                            }
                        } else {
                            LogUtil.i("startAccessServer--response-not SucceedState:" + response.body().getState());
                            if (listener != null) {
                                listener.onError(createError(response));
                            }
                        }
                    }
                } else {
                    LogUtil.i("startAccessServer--response-fail");
                    if (listener != null) {
                        // An HTTP error status becomes 10013 carrying the HTTP code and body text.
                        listener.onError(createFail(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                LogUtil.i("startAccessServer--onFailure");
                t.printStackTrace();
                if (listener != null) {
                    // Reached once executeWithRetry stops retrying a transport failure; the
                    // Throwable becomes the cause of a 10012 error.
                    listener.onError(createResponseError(t));
                }
            }

            @Override
            public void onRetry(Call<SDKServerRespone> call, Throwable t, int retryCount) {
                // Logs and prints each transport failure that will be retried; the retry itself is
                // run by executeWithRetry.
                LogUtil.e("验证票据网络问题-gg");
                t.printStackTrace();
            }
        }, 3);
    }

    /**
     * A null state is never retried; only code 1022 returns true.
     */
    private boolean isRetryState(SDKServerResponeState state) {
        if (state == null) return false;
        if (state.getCode() == 1022) {
            return true;
        } else {
            return false;
        }
    }

    private BranelinSDKError createFail(Response<SDKServerRespone> response) {
        String message = response.body() == null ? "" : response.body().toString();
        return BranelinSDKError.newBuilder(10013)
                .setMessage("validateGooglePayReceiptNetworkError")
                .setHttpCode(response.code())
                .setDetail(message)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    private BranelinSDKError createResponseError(Throwable t) {
        return BranelinSDKError.newBuilder(10012)
                .setMessage("validateGooglePayReceiptNetworkError")
                .setCause(t)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    private BranelinSDKError createError(Response<SDKServerRespone> response) {
        String message = response.body() == null ? "" : response.body().toString();
        return BranelinSDKError.newBuilder(10014)
                .setMessage("validateGooglePayReceiptNetworkError")
                .setHttpCode(response.code())
                .setDetail(message)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    /**
     * Returns null when there is no listener. An empty body or any exception is reported as client
     * error 10033; after an exception the result is null and after an empty body it is "", and
     * either makes postReceipt stop.
     */
    private String buildRequestBody(String purchaseData, String dataSignature) {
        if (listener != null) {
            String requestBody = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("purchase_data", purchaseData);
                jsonObject.put("data_signature", dataSignature);
                jsonObject.put("timestamp", System.currentTimeMillis() / 1000);
                // Called after both receipt fields and the timestamp are in place, so all of them
                // are covered.
                WebUtil.encryptSHA256(jsonObject);
                requestBody = jsonObject.toString();
                if (TextUtils.isEmpty(requestBody)) {
                    listener.onError(BranelinSDKError
                            .newBuilder(10033)
                            .setMessage("validateGooglePayReceiptNetworkError")
                            .setCause(new Exception("requestBody is null"))
                            .setDomain("SDKErrorDomainSDKClient")
                            .build());
                }
            } catch (Exception e) {
                listener.onError(BranelinSDKError
                        .newBuilder(10033)
                        .setMessage("validateGooglePayReceiptNetworkError")
                        .setCause(e)
                        .setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
            return requestBody;
        }
        return null;
    }

}
