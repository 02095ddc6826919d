/*
 * Runs a WeChat payment in two halves that meet in the shared instance. startPayment gets the
 * payment params from the SDK server, builds the WeChat API client and a PayReq from them, sends
 * the request and keeps the caller's listener. onResp later gets WeChat's answer through
 * handleIntent and routes it to that listener, or to the one set by initPayment when no payment is
 * waiting. The api field must have been set by a startPayment in this run before handleIntent can
 * pass any answer on.
 */
package com.branelin.sdk.purchase.wechat;

import android.content.Context;
import android.content.Intent;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdPurchaseGetPaymentParams;
import com.branelin.sdk.purchase.BranelinSDKPaymentParams;
import com.branelin.sdk.purchase.func.BranelinPayInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * WeChat Pay: the pay request (from the SDK server's payment params) goes to the WeChat app, whose answer comes
 * back through the game's {@code wxapi.WXPayEntryActivity}, which hands its Intent to {@link #handleIntent}.
 * The server hears of a paid order from WeChat itself.
 */
public class WeChatPayManager implements IWXAPIEventHandler {
    private static final WeChatPayManager instance = new WeChatPayManager();
    /**
     * Made afresh on each payment from the appid in the server's params; it stays null until the
     * first payment gets that far.
     */
    private IWXAPI api;
    /**
     * Fallback listener for answers that arrive while no payment is waiting.
     */
    private OnWeChatPayResultListener initListener;
    /**
     * Listener of the payment sent last. It is set only just before the request goes out, and
     * cleared when an answer is routed or sending fails, so each listener gets at most one answer.
     */
    private OnWeChatPayResultListener payListener;

    public static WeChatPayManager getInstance() {
        return instance;
    }

    /**
     * The listener hears answers that come with no payment of this run waiting for them.
     */
    public void initPayment(Context context, OnWeChatPayResultListener listener) {
        initListener = listener;
    }

    public void startPayment(final Context context, BranelinPayInfo payInfo, final OnWeChatPayResultListener listener) {
        // Every later step runs in this call's callbacks; the order's id, payload, price, currency
        // and region go to the server with it.
        new CmdPurchaseGetPaymentParams().getPaymentParams(new CmdPurchaseGetPaymentParams.PaymentParamsListener() {
            @Override
            public void onPaymentParamsLoaded(BranelinSDKPaymentParams params) {
                JSONObject p = params.getParams();
                String appId = p.optString("appid");
                // A new client is made per payment because the appid comes with each payment's
                // params; the last argument asks the WeChat SDK to check the app's signature.
                api = WXAPIFactory.createWXAPI(context, appId, true);
                // A missing WeChat app or a refused registration ends the payment with error 10043
                // and reason weChatApiInitFail before any request is built; because ||
                // short-circuits, registerApp is not tried when the app is missing.
                if (!api.isWXAppInstalled() || !api.registerApp(appId)) {
                    listener.onApiInitFailed(BranelinSDKError.newBuilder(10043).setReason("weChatApiInitFail")
                            .setDomain("SDKErrorDomainWeChatPay").build());
                    return;
                }
                // Each field is read from the server's params under WeChat's own key names; a
                // missing key gives an empty string, not null.
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = p.optString("partnerid");
                req.prepayId = p.optString("prepayid");
                req.packageValue = p.optString("package");
                req.nonceStr = p.optString("noncestr");
                req.timeStamp = p.optString("timestamp");
                req.sign = p.optString("sign");
                // Set before sendReq so the listener is already in place when the answer comes; a
                // later payment overwrites it, so an answer still owed to an earlier payment goes
                // to the newer listener.
                payListener = listener;
                // If WeChat does not take the request, the listener is dropped again so a stray
                // answer falls to initListener, and the caller hears a launch failure.
                if (!api.sendReq(req)) {
                    payListener = null;
                    listener.onLaunchFailOrOvertime();
                }
            }

            @Override
            public void onError(BranelinSDKError error) {
                // A failure to get the params reaches the caller as a pay failure carrying the
                // server's error, not as an init failure.
                listener.onPayFailed(error);
            }
        }, payInfo.getSdkOrderId(), payInfo.getPayload(), payInfo.getPrice(), payInfo.getCurrency(), payInfo.getRegion());
    }

    /**
     * For the game's {@code wxapi.WXPayEntryActivity}: gives WeChat's answer to this manager.
     */
    public boolean handleIntent(Intent intent) {
        // Returns false while api is null, which holds until a payment in this run has got its
        // params; otherwise the WeChat SDK reads the Intent and calls onReq or onResp on this
        // manager.
        return api != null && api.handleIntent(intent, this);
    }

    /**
     * Requests coming from WeChat are ignored; only pay answers are acted on.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A waiting payment takes precedence; the fallback hears only answers that no payment of
        // this run is waiting for.
        OnWeChatPayResultListener listener = payListener != null ? payListener : initListener;
        // Cleared before dispatch, so a second answer for the same payment goes to initListener
        // instead.
        payListener = null;
        if (listener == null) {
            return;
        }
        // On ERR_OK the caller is told onVerifySuccess and then onPayProcessing, always in that
        // order, from WeChat's report alone.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onVerifySuccess();
            listener.onPayProcessing();
        } else {
            // Any other code, such as a user cancel, becomes error 10043 with reason
            // weChatPayFail, with WeChat's code as the status code and its errStr as the detail.
            listener.onPayFailed(BranelinSDKError.newBuilder(10043).setReason("weChatPayFail").setStatusCode(resp.errCode)
                    .setDetail(resp.errStr).setDomain("SDKErrorDomainWeChatPay").build());
        }
    }

    /**
     * onVerifySuccess and onPayProcessing arrive together for a paid answer; each of the other
     * three ends a payment by itself.
     */
    public interface OnWeChatPayResultListener {
        /**
         * WeChat answered paid.
         */
        void onVerifySuccess();

        void onApiInitFailed(BranelinSDKError error);

        void onLaunchFailOrOvertime();

        void onPayFailed(BranelinSDKError error);

        void onPayProcessing();
    }
}
