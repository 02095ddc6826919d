package com.branelin.sdk.commond.task;

import com.base.network.HeaderManager;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.ValidateVivoReceiptRequest;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Validates a VIVO payment (VIVO's order number for the SDK's payment id) on the SDK server. Errors: 10034 for
 * the body, 10012 transport, 10013 HTTP status, 10014 server state.
 */
public class CmdValidateVivoPayReceipt {

    public interface ValidateVivoPayReceiptListener {
        void onValidateVivoPayReceiptSuccess();

        void onValidateVivoPayReceiptFail(BranelinSDKError error);
    }

    public void validate(final ValidateVivoPayReceiptListener listener, String paymentId, String orderNumber) {
        String requestBody;
        try {
            JSONObject json = new JSONObject();
            json.put("payment_id", paymentId);
            json.put("order_number", orderNumber);
            json.put("timestamp", System.currentTimeMillis() / 1000);
            WebUtil.encryptSHA256(json);
            requestBody = json.toString();
        } catch (Exception e) {
            listener.onValidateVivoPayReceiptFail(BranelinSDKError.newBuilder(10034).setReason("validateVivoPayReceiptNetworkError")
                    .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(ValidateVivoReceiptRequest.class)
                        .validateReceipt(HeaderManager.getInstance().getHeadersMap(), requestBody),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (!response.isSuccessful()) {
                            listener.onValidateVivoPayReceiptFail(BranelinSDKError.newBuilder(10013).setReason("validateVivoPayReceiptNetworkError")
                                    .setStatusCode(response.code()).setDomain("SDKErrorDomainSDKServer").build());
                        } else if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                            listener.onValidateVivoPayReceiptSuccess();
                        } else {
                            listener.onValidateVivoPayReceiptFail(BranelinSDKError.newBuilder(10014).setReason("validateVivoPayReceiptNetworkError")
                                    .setStatusCode(response.code()).setDetail(response.body().toString())
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        listener.onValidateVivoPayReceiptFail(BranelinSDKError.newBuilder(10012).setReason("validateVivoPayReceiptNetworkError")
                                .setThrowable(throwable).setDomain("SDKErrorDomainSDKServer").build());
                    }

                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {
                    }

                    @Override
                    public long getRetryDelay(int times) {
                        return 5 * 1000;
                    }
                }, 3);
    }
}
