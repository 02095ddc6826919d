/*
 * Gives VivoPayManager's result listener empty bodies for validation success and failure, payment
 * failure and params failure, so a subclass overrides only what it needs.
 */
package com.branelin.sdk.purchase.vivo;

import com.branelin.core.info.BranelinSDKError;

/**
 * A VIVO pay listener that ignores every result; override the ones wanted.
 */
public class VivoPayResultAdapter implements VivoPayManager.OnVivoPayResultListener {
    @Override
    public void onValidateSuccess() {
    }

    @Override
    public void onValidateFailure() {
    }

    @Override
    public void onPayFailure() {
    }

    @Override
    public void onParamsFailure(BranelinSDKError branelinSDKError) {
    }
}
