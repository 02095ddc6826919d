package com.branelin.sdk.commond.task;

import com.base.network.HeaderManager;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.ConsumePurchasedRequest;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Tells the SDK server that the game has delivered a paid order. Errors: 10032 for the body, 10012 transport,
 * 10013 HTTP status, 10014 server state.
 */
public class CmdConsumePurchased {

    public interface CmdConsumePurchasedListener {
        void onSuccess();

        void onError(BranelinSDKError error);
    }

    public void consume(String sdkOrderID, final CmdConsumePurchasedListener listener) {
        String requestBody;
        try {
            JSONObject json = new JSONObject();
            json.put("sdk_order_id", sdkOrderID);
            json.put("timestamp", System.currentTimeMillis() / 1000);
            WebUtil.encryptSHA256(json);
            requestBody = json.toString();
        } catch (Exception e) {
            listener.onError(BranelinSDKError.newBuilder(10032).setReason("consumePurchasedNetworkError")
                    .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        SDKRetrofitHelper.getInstance().executeWithRetry(
                UrlManager.getInstance().create(ConsumePurchasedRequest.class)
                        .consume(HeaderManager.getInstance().getHeadersMap(), requestBody),
                new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (!response.isSuccessful()) {
                            listener.onError(BranelinSDKError.newBuilder(10013).setReason("consumePurchasedNetworkError")
                                    .setStatusCode(response.code()).setDomain("SDKErrorDomainSDKServer").build());
                        } else if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                            listener.onSuccess();
                        } else {
                            listener.onError(BranelinSDKError.newBuilder(10014).setReason("consumePurchasedNetworkError")
                                    .setStatusCode(response.code()).setDetail(response.body().toString())
                                    .setDomain("SDKErrorDomainSDKServer").build());
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                        listener.onError(BranelinSDKError.newBuilder(10012).setReason("consumePurchasedNetworkError")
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
