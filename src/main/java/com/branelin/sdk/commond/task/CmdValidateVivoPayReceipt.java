/*
 * Asks the purchase/validate/vivo route to confirm a VIVO payment and reports the answer through
 * ValidateVivoPayReceiptListener. The body holds the payment id, the order number and a timestamp
 * in seconds. It is passed through WebUtil.encryptSHA256 and sent as text by SdkServerCall, which
 * retries and maps transport, HTTP or server-state failures onto the fail callback.
 */
package com.branelin.sdk.commond.task;

import com.base.network.HeaderManager;
import com.base.util.WebUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.network.routers.ValidateVivoReceiptRequest;

import org.json.JSONObject;

/**
 * Validates a VIVO payment (VIVO's order number for the SDK's payment id) on the SDK server. Errors: 10034 for
 * the body, 10012 transport, 10013 HTTP status, 10014 server state.
 */
public class CmdValidateVivoPayReceipt {

    public interface ValidateVivoPayReceiptListener {
        void onValidateVivoPayReceiptSuccess();

        void onValidateVivoPayReceiptFail(BranelinSDKError error);
    }

    /**
     * The listener is the first parameter here, unlike in CmdConsumePurchased.consume; callers
     * must keep that order.
     */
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
            // Building the body failed, so nothing is sent, and the error carries code 10034 with
            // the exception as its cause.
            listener.onValidateVivoPayReceiptFail(BranelinSDKError.newBuilder(10034).setReason("validateVivoPayReceiptNetworkError")
                    .setThrowable(e).setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        // The headers are read from HeaderManager at send time. The service comes from UrlManager,
        // which throws when the server address is not configured; that exception is not caught
        // here.
        SdkServerCall.send(UrlManager.getInstance().create(ValidateVivoReceiptRequest.class)
                .validateReceipt(HeaderManager.getInstance().getHeadersMap(), requestBody), "validateVivoPayReceiptNetworkError",
                new SdkServerCall.Listener() {
                    @Override
                    public void onSuccess() {
                        listener.onValidateVivoPayReceiptSuccess();
                    }

                    @Override
                    public void onError(BranelinSDKError error) {
                        listener.onValidateVivoPayReceiptFail(error);
                    }
                });
    }
}
