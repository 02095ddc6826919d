/*
 * Sends a trade number and payment id to the payment server for receipt validation and reports the
 * result to a single listener. validate stores the listener and calls postReceipt, which builds a
 * timestamped, signed JSON body with buildRequestBody, posts it through executeWithRetry with a
 * retry limit of 2, and sorts the answer into success or an error. A server state code of 1022
 * causes a fresh post on the main thread after 15 seconds, counted in the instance field
 * retryCount. The three create methods map each failure kind to its own error code.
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
import com.branelin.sdk.network.routers.ValidateAliPayReceiptRequest;

import org.json.JSONObject;

public class CmdValidateAliPayReceipt {

    /**
     * Replaced on each validate call; buildRequestBody returns null when it is null, so without a
     * listener nothing is sent.
     */
    private ValidateAliPayReceiptListener listener;

    /**
     * Counts re-posts caused by state 1022. It starts at 0 for each instance and is only ever
     * increased, so the limit applies across all validate calls on one instance.
     */
    private int retryCount;

    public interface ValidateAliPayReceiptListener {
        void onSuccess();

        void onError(BranelinSDKError error);
    }

    public void validate(ValidateAliPayReceiptListener listener, String tradeNo, String paymentId) {
        this.listener = listener;
        postReceipt(tradeNo, paymentId);
    }

    private void postReceipt(final String tradeNo, final String paymentId) {
        // A blank body stops here without a callback; buildRequestBody has already reported the
        // error, or there is no listener.
        final String requestBody = buildRequestBody(tradeNo, paymentId);
        if (StringUtil.isBlank(requestBody)) return;
        SDKRetrofitHelper.getInstance().executeWithRetry(UrlManager.getPaymentRetrofit()
                .create(ValidateAliPayReceiptRequest.class)
                .validateReceipt(HeaderManager.getInstance().getHeadersMap(), requestBody), new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
            @Override
            public long getRetryDelay(int retryCount) {
                // Transport-level retries inside executeWithRetry wait 15 seconds each.
                return 15 * 1000;
            }

            @Override
            public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                if (response.isSuccessful()) {
                    if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // Only state code 1022 leads to a re-post; any other non-success state is
                        // an immediate error.
                        if (isRetryState(response.body().getState())) {
                            LogUtil.e("SDK验证票据返回1022，重试");
                            // With retryCount at 0 or 1 the request is posted again; at 2 the
                            // listener gets error 10014. That gives at most three requests on the
                            // 1022 path.
                            if (retryCount >= 2) {
                                if (listener != null) {
                                    listener.onError(createError(response));
                                }
                            } else {
                                retryCount = retryCount + 1;
                                // The re-post runs on the main looper and calls postReceipt again,
                                // so the body is rebuilt with a new timestamp and signature.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //重试机制
                                        postReceipt(tradeNo, paymentId);
                                    }
                                }, 15 * 1000);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(createError(response));
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        // An HTTP error status becomes 10013 with the HTTP code and body text.
                        listener.onError(createFail(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                t.printStackTrace();
                if (listener != null) {
                    // Reached when executeWithRetry gives up on a transport failure; the Throwable
                    // becomes the cause of a 10012 error.
                    listener.onError(createResponseError(t));
                }
            }

            @Override
            public void onRetry(Call<SDKServerRespone> call, Throwable t, int retryCount) {
                // Only logs; the retry itself and its 15-second delay are managed by
                // executeWithRetry.
                LogUtil.e("验证票据网络问题");
            }
        }, 2);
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
                .setMessage("validateAliPayReceiptNetworkError")
                .setHttpCode(response.code())
                .setDetail(message)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    private BranelinSDKError createResponseError(Throwable t) {
        return BranelinSDKError.newBuilder(10012)
                .setMessage("validateAliPayReceiptNetworkError")
                .setCause(t)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    private BranelinSDKError createError(Response<SDKServerRespone> response) {
        String message = response.body() == null ? "" : response.body().toString();
        return BranelinSDKError.newBuilder(10014)
                .setMessage("validateAliPayReceiptNetworkError")
                .setHttpCode(response.code())
                .setDetail(message)
                .setDomain("SDKErrorDomainSDKServer")
                .build();
    }

    /**
     * Returns null when there is no listener. An empty body or any exception is reported as client
     * error 10046; after an exception the result is null and after an empty body it is "", and
     * both stop postReceipt.
     */
    private String buildRequestBody(String tradeNo, String paymentId) {
        if (listener != null) {
            String requestBody = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("trade_no", tradeNo);
                jsonObject.put("payment_id", paymentId);
                jsonObject.put("timestamp", System.currentTimeMillis() / 1000);
                // Runs after all three fields are set, so the timestamp is covered as well.
                WebUtil.encryptSHA256(jsonObject);
                requestBody = jsonObject.toString();
                if (TextUtils.isEmpty(requestBody)) {
                    listener.onError(BranelinSDKError
                            .newBuilder(10046)
                            .setMessage("validateAliPayReceiptNetworkError")
                            .setCause(new Exception("requestBody is null"))
                            .setDomain("SDKErrorDomainSDKClient")
                            .build());
                }
            } catch (Exception e) {
                listener.onError(BranelinSDKError
                        .newBuilder(10046)
                        .setMessage("validateAliPayReceiptNetworkError")
                        .setCause(e)
                        .setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
            return requestBody;
        }
        return null;
    }

}
