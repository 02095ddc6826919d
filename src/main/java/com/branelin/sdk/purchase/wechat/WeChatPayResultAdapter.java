/*
 * Gives WeChatPayManager's listener empty bodies for all five callbacks, so a caller passing it to
 * startPayment or initPayment overrides only the results it handles.
 */
package com.branelin.sdk.purchase.wechat;

import com.branelin.core.info.BranelinSDKError;

/**
 * A WeChat Pay listener that ignores every result; override the ones wanted.
 */
public class WeChatPayResultAdapter implements WeChatPayManager.OnWeChatPayResultListener {
    @Override
    public void onVerifySuccess() {
    }

    @Override
    public void onApiInitFailed(BranelinSDKError error) {
    }

    @Override
    public void onLaunchFailOrOvertime() {
    }

    @Override
    public void onPayFailed(BranelinSDKError error) {
    }

    @Override
    public void onPayProcessing() {
    }
}
