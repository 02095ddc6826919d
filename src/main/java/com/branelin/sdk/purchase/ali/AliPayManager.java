/*
 * Drives Alipay payments through one shared instance. startPayment fetches the order's payment
 * params from the SDK server, runs PayTask with the order_info they hold, and maps the returned
 * resultStatus onto the listener. Only status 9000 leads to validation, where the trade number and
 * payment id go to the server. A failed validation stores that pair in preferences under
 * VALIDATE_KEY, and initPayment retries the stored pair.
 */
package com.branelin.sdk.purchase.ali;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdPurchaseGetPaymentParams;
import com.branelin.sdk.commond.task.CmdValidateAliPayReceipt;
import com.branelin.sdk.purchase.BranelinSDKPaymentParams;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Alipay: payment params from the SDK server, PayTask on the game's activity, then the trade validated on the
 * server. A trade that could not be validated is kept and validated again at the next init.
 */
public class AliPayManager {
    static final String VALIDATE_KEY = "ali_pay_validate_key";
    private static final AliPayManager instance = new AliPayManager();

    public static AliPayManager getInstance() {
        return instance;
    }

    public void initPayment(Context context, OnAliPayResultListener listener) {
        // The stored value is the trade number and payment id joined by one space, as written by
        // validate; for example "T1 P9" validates trade T1 for payment P9.
        String cache = PreferencesUtil.getString(context, VALIDATE_KEY);
        // A missing or blank entry means nothing is pending, and the listener is not called.
        if (!StringUtil.isBlank(cache)) {
            String[] split = cache.split(" ");
            validate(context, split[0], split[1], listener);
        }
    }

    /**
     * context must be an Activity (PayTask needs one). Results come on a worker thread.
     */
    public void startPayment(final Context context, BranelinPayInfo payInfo, final OnAliPayResultListener listener) {
        new CmdPurchaseGetPaymentParams().getPaymentParams(new CmdPurchaseGetPaymentParams.PaymentParamsListener() {
            @Override
            public void onPaymentParamsLoaded(BranelinSDKPaymentParams params) {
                // The cast fails on a non-Activity context; payV2 returns the result map only
                // after the Alipay flow has ended.
                Map<String, String> result = new PayTask((Activity) context)
                        .payV2(params.getParams().optString("order_info"), true);
                // String.valueOf turns a missing status into "null", which falls to the default
                // branch and is reported as failure 10042.
                String status = String.valueOf(result.get("resultStatus"));
                switch (status) {
                    case "9000":
                        // On 9000 the trade number is taken from the nested result JSON; any parse
                        // failure is reported as processing rather than failure, and nothing is
                        // validated or stored.
                        String tradeNo = new JSONObject(result).optString("result");
                        try {
                            tradeNo = new JSONObject(tradeNo).getJSONObject("alipay_trade_app_pay_response")
                                    .getString("trade_no");
                        } catch (Exception e) {
                            listener.onPayProcessing();
                            return;
                        }
                        validate(context, tradeNo, params.getPaymentId(), listener);
                        break;
                    // These statuses report processing with no validation, and nothing is stored
                    // for a retry.
                    case "8000":
                    case "6004":
                        listener.onPayProcessing();
                        break;
                    case "6002":
                        listener.onLaunchFailOrOvertime();
                        break;
                    default:
                        // Any other status is a failure whose detail joins the status and the
                        // memo, so status 123 with memo m gives the detail "123 m".
                        listener.onPayFailed(BranelinSDKError.newBuilder(10042).setReason("aliPayFail")
                                .setDetail(status + " " + result.get("memo")).setDomain("SDKErrorDomainAliPay").build());
                        break;
                }
            }

            @Override
            public void onError(BranelinSDKError error) {
                listener.onPayFailed(error);
            }
        }, payInfo.getSdkOrderId(), payInfo.getPayload(), payInfo.getPrice(), payInfo.getCurrency(), payInfo.getRegion());
    }

    private void validate(final Context context, final String tradeNo, final String paymentId,
                          final OnAliPayResultListener listener) {
        new CmdValidateAliPayReceipt().validate(new CmdValidateAliPayReceipt.ValidateAliPayReceiptListener() {
            @Override
            public void onSuccess() {
                PreferencesUtil.removeKey(context, VALIDATE_KEY);
                listener.onVerifySuccess();
            }

            @Override
            public void onError(BranelinSDKError error) {
                // There is a single slot, so this overwrites any earlier stored pair; the player
                // is told processing, not failure.
                PreferencesUtil.putString(context, VALIDATE_KEY, tradeNo + " " + paymentId);
                listener.onPayProcessing();
            }
        }, tradeNo, paymentId);
    }

    public interface OnAliPayResultListener {
        /**
         * The trade was validated on the SDK server.
         */
        void onVerifySuccess();

        void onPayFailed(BranelinSDKError error);

        void onLaunchFailOrOvertime();

        void onPayProcessing();
    }
}
