/*
 * Tells the purchase/consume route that an order was delivered and reports the result through
 * CmdConsumePurchasedListener. The body is a JSON object of the order id and a timestamp in
 * seconds, passed through WebUtil.encryptSHA256 before it is turned to text. SdkServerCall then
 * posts it with HeaderManager's headers and maps its outcome onto the listener.
 */
package com.branelin.sdk.commond.task;

import com.base.network.HeaderManager;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.network.routers.ConsumePurchasedRequest;

import org.json.JSONObject;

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
            // Whole seconds: for example, 12345678 ms becomes 12345.
            json.put("timestamp", System.currentTimeMillis() / 1000);
            // Called on the finished object before toString, so whatever it adds or changes is
            // part of the sent body.
            WebUtil.encryptSHA256(json);
            requestBody = json.toString();
        } catch (Exception e) {
            // An exception while building the body fails with 10032, and no request is sent.
            listener.onError(BranelinSDKError.newBuilder(10032).setReason("consumePurchasedNetworkError")
                    .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        // This lies outside the try block: if sdk_server_url is unset, UrlManager throws
        // IllegalStateException to the caller instead of calling the listener.
        SdkServerCall.send(UrlManager.getInstance().create(ConsumePurchasedRequest.class)
                .consume(HeaderManager.getInstance().getHeadersMap(), requestBody), "consumePurchasedNetworkError",
                new SdkServerCall.Listener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(BranelinSDKError error) {
                        listener.onError(error);
                    }
                });
    }
}
