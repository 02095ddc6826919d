/*
 * Lets a caller give AliPayManager a listener that handles only some of the four results, with the
 * rest falling through to these empty bodies.
 */
package com.branelin.sdk.purchase.ali;

import com.branelin.core.info.BranelinSDKError;

/**
 * An Alipay listener that ignores every result; override the ones wanted.
 */
public class AliPayResultAdapter implements AliPayManager.OnAliPayResultListener {
    @Override
    public void onVerifySuccess() {
    }

    @Override
    public void onPayFailed(BranelinSDKError error) {
    }

    @Override
    public void onLaunchFailOrOvertime() {
    }

    @Override
    public void onPayProcessing() {
    }
}
