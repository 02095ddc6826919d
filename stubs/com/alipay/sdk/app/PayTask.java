// Plain stand-in for the Alipay SDK's PayTask (not served here): only the members the SDK calls.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers "6001" (the player left the payment) unless a test sets {@link #paid}; then "9000" with a trade number.
 */
public class PayTask {
    public static boolean paid;
    private static int count;

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and showPayLoading and shows no payment page, unlike Alipay's.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "cancelled");
        result.put("result", paid ? "{\"alipay_trade_app_pay_response\":{\"trade_no\":\"ALI" + (++count) + "\"}}" : "");
        return result;
    }
}
