/*
 * Runs one OPPO purchase with no UI of its own. On activity creation it asks the backend for
 * payment parameters on the "OPPO" channel, builds a GameCenterSDK PayInfo from them and the
 * caller's BranelinPayInfo, and calls doPay. Every outcome ends in uiAction.onPaymentFinish, which
 * closes the host screen. Pay success or failure is reported to the listener first.
 */
package com.branelin.sdk.purchase.oppo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdPurchaseGetPaymentParams;
import com.branelin.sdk.purchase.BranelinSDKPaymentManager;
import com.branelin.sdk.purchase.BranelinSDKPaymentParams;
import com.branelin.sdk.purchase.func.PaymentAction;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

public class OppoNativePayment implements PaymentAction {
    private BranelinPayInfo payInfo;
    private PaymentAction.PaymentUIAction uiAction;
    private Activity activity;
    private OppoPayManager.OnOppoPayResultListener listener;

    OppoNativePayment(BranelinPayInfo payInfo, PaymentAction.PaymentUIAction uiAction, OppoPayManager.OnOppoPayResultListener listener) {
        this.payInfo = payInfo;
        this.uiAction = uiAction;
        this.listener = listener;
    }

    /**
     * The activity must be stored before the fetch, because startPay later passes it to doPay.
     */
    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        onPaymentParamsFetch();
    }

    /**
     * This hook and the remaining lifecycle hooks do nothing; the whole flow is driven from
     * onActivityCreate and the callbacks.
     */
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
        new CmdPurchaseGetPaymentParams("OPPO").getPaymentParams(new CmdPurchaseGetPaymentParams.PaymentParamsListener() {
            @Override
            public void onPaymentParamsLoaded(BranelinSDKPaymentParams paymentParams) {
                // The command is expected to return OppoPaymentParams for the "OPPO" channel; any
                // other subclass would fail this cast.
                startPay((OppoPaymentParams) paymentParams);
            }

            // A parameter failure only closes the host screen; the listener gets no callback on
            // this path.
            @Override
            public void onError(BranelinSDKError branelinSDKError) {
                uiAction.onPaymentFinish();
            }
        }, payInfo.getSdkOrderId(), payInfo.getPayload(), payInfo.getPrice(), payInfo.getCurrency(), payInfo.getRegion());
    }

    private void startPay(final OppoPaymentParams params) {
        //初始化App支付Info设置信息
        PayInfo payInfo = new PayInfo(params.getPaymentId(), null, Integer.valueOf(this.payInfo.getPrice()));

        Log.e("LManager",this.payInfo.getItemId());
        payInfo.setProductName(BranelinSDKPaymentManager.getInstance().getItemDisplayName(this.payInfo.getItemId()));//商品的名称
        payInfo.setProductDesc("game item");//商品描述
        payInfo.setCallbackUrl(params.getCallbackUrl());//设置回调地址
        Log.e("LManager",params.toString());
        GameCenterSDK.getInstance().doPay(this.activity, payInfo, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                //购买成功
                Log.e("LManager","oppo购买成功："+resultMsg);
                // The listener is called before onPaymentFinish. The host activity clears its
                // static listener there, but this object keeps its own reference from
                // construction.
                listener.onPaySuccess();
                uiAction.onPaymentFinish();
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                //购买失败
                Log.e("LManager","OPPO购买失败："+resultMsg+"  "+resultCode);
                listener.onPayFailure();
                uiAction.onPaymentFinish();
            }
        });
    }

}
