/*
 * Runs a VIVO purchase and validates its receipt against the backend, keeping an unvalidated
 * receipt in preferences so it can be retried. In the init flow it only re-validates a stored
 * receipt. In the payment flow it also fetches fresh parameters, builds a VivoPayInfo and calls
 * VivoUnionSDK.pay, whose success leads to validateReceipt. Results reach the listener, and
 * uiAction.onPaymentFinish closes the host screen.
 */
package com.branelin.sdk.purchase.vivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdPurchaseGetPaymentParams;
import com.branelin.sdk.commond.task.CmdValidateVivoPayReceipt;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.purchase.BranelinSDKPaymentManager;
import com.branelin.sdk.purchase.BranelinSDKPaymentParams;
import com.branelin.sdk.purchase.func.PaymentAction;
import com.branelin.sdk.purchase.func.BranelinPayInfo;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;

public class VivoNativePayment implements PaymentAction{

    /**
     * Preference key holding at most one pending receipt, stored as orderNumber and paymentId
     * joined by a single space. A new failure overwrites the previous entry.
     */
    public static final String VALIDATE_KEY = "vivo_pay_validate_key";

    private BranelinPayInfo payInfo;
    private PaymentAction.PaymentUIAction uiAction;
    private boolean fromInit;
    private VivoPayManager.OnVivoPayResultListener listener;
    private Activity activity;

    public VivoNativePayment(BranelinPayInfo payInfo, PaymentAction.PaymentUIAction uiAction, boolean fromInit,  VivoPayManager.OnVivoPayResultListener listener) {
        this.payInfo = payInfo;
        this.uiAction = uiAction;
        this.fromInit = fromInit;
        this.listener = listener;
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        String cache = PreferencesUtil.getString(this.activity , VALIDATE_KEY);
        // In the init flow payInfo is null, so only the cached receipt is touched; with nothing
        // cached the screen closes at once.
        if (fromInit) {

            if (!StringUtil.isBlank(cache)) {
                // The cache is written only by validateReceipt's failure path, so the first token
                // is the order number and the second the payment id. For example, "A1 P2" gives
                // validateReceipt("A1", "P2").
                String[] split = cache.split(" ");
                LogUtil.d("初始化，校验先前的VIVO票据——order_number:"+split[0]+" paymentId:"+split[1]);
                validateReceipt(split[0],split[1]);
            } else {
                uiAction.onPaymentFinish();
            }
        } else {
            if (!StringUtil.isBlank(cache)) {
                String[] split = cache.split(" ");
                LogUtil.d("支付中，校验先前的VIVO票据——order_number:"+split[0]+" paymentId:"+split[1]);
                validateReceipt(split[0],split[1]);
            }
            // The new parameter fetch starts right after the stored receipt's validation is
            // requested, without checking that validation's result.
            onPaymentParamsFetch();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void onActivityPause(Activity activity) {

    }



    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityDestroy(Activity activity) {

    }

    @Override
    public void onPaymentParamsFetch() {
        new CmdPurchaseGetPaymentParams("VIVO").getPaymentParams(new CmdPurchaseGetPaymentParams.PaymentParamsListener() {
            @Override
            public void onPaymentParamsLoaded(BranelinSDKPaymentParams paymentParams) {
                startPay((VivoPaymentParams) paymentParams);
            }

            @Override
            public void onError(BranelinSDKError branelinSDKError) {
                listener.onParamsFailure(branelinSDKError);
                uiAction.onPaymentFinish();
            }
        }, payInfo.getSdkOrderId(), payInfo.getPayload(), payInfo.getPrice(), payInfo.getCurrency(), payInfo.getRegion());
    }

    private void startPay(final VivoPaymentParams params) {
        VivoPayInfo.Builder builder = new VivoPayInfo.Builder();
        // transNo is the backend's orderNumber and the signature is its accessKey. uid comes from
        // the static VivoPayManager.uid, which must be set before paying.
        builder.setProductName(BranelinSDKPaymentManager.getInstance().getItemDisplayName(payInfo.getItemId()))
                .setProductDes(params.getProductDes())
                .setProductPrice(payInfo.getPrice())
                .setVivoSignature(params.getAccessKey())
                .setAppId(SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_VIVO_APPID, activity))
                .setTransNo(params.getTransNo())
                .setUid(VivoPayManager.uid);
        Log.e("testA",params.toString()+"  "+VivoPayManager.uid+"  "+SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_VIVO_APPID, activity));
        VivoUnionSDK.login(activity);

        VivoUnionSDK.pay(this.activity, builder.build(), new VivoPayCallback() {
            @Override
            public void onVivoPayResult(String s, boolean success, String s1) {
                // The first string from the SDK is passed on as the order number and paired with
                // the backend payment id for validation.
                if (success) {
                    validateReceipt(s, params.getPaymentId());
                } else {
                    if (null != listener) {
                        listener.onPayFailure();
                    }
                }
                // The screen is closed here for every outcome, without waiting for validation,
                // which reports only through the listener.
                uiAction.onPaymentFinish();
            }
        });
    }

    private void validateReceipt(final String orderNumber, final String paymentId) {
        LogUtil.d("开始验证"+orderNumber+"  "+paymentId);
        // The command receives paymentId before orderNumber, the reverse of this method's
        // parameter order.
        new CmdValidateVivoPayReceipt().validate(new CmdValidateVivoPayReceipt.ValidateVivoPayReceiptListener() {

            @Override
            public void onValidateVivoPayReceiptSuccess() {
                // Clearing the cache first means a later start will not validate this receipt
                // again.
                PreferencesUtil.removeKey(activity, VALIDATE_KEY);
                BranelinSDKEvents.logSDKInfo("SDK_validateVivoPayReceiptSuccess", new HashMap() {{
                    // payInfo is null in the init flow, hence the empty item id.
                    put("itemID", payInfo != null ? payInfo.getItemId() : "");
                }},new BranelinSDKModuleInfo("sdk", "purchase"));
                LogUtil.d("回调onValidateVivoPayReceiptSuccess");
                listener.onValidateSuccess();
                // Only the init flow closes the screen here; the payment flow already did so in
                // the pay callback.
                if (fromInit) {
                    uiAction.onPaymentFinish();
                }
            }

            @Override
            public void onValidateVivoPayReceiptFail(BranelinSDKError branelinSDKError) {
                BranelinSDKEvents.logSDKError("SDK_validateVivoPayReceiptFail", new HashMap() {{
                    put("itemID", payInfo != null ? payInfo.getItemId() : "");
                }},branelinSDKError, new BranelinSDKModuleInfo("sdk", "purchase"));
                LogUtil.e("验证失败：" + branelinSDKError.toString());
                listener.onValidateFailure();
                // The failed receipt is saved so that the next onActivityCreate, in either flow,
                // tries it again.
                PreferencesUtil.putString(activity, VALIDATE_KEY, orderNumber + " " + paymentId);
                uiAction.onPaymentFinish();
            }
        }, paymentId, orderNumber);
    }

}
