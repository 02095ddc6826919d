/*
 * Gives GooglePayManager's result listener empty bodies for both callbacks, so a subclass
 * overrides only onPayError or onPayResult.
 */
package com.branelin.sdk.purchase.google;

import com.branelin.core.info.BranelinSDKError;

/**
 * A Google pay listener that ignores every result; override the ones wanted.
 */
public class GooglePayResultAdapter implements GooglePayManager.OnGooglePayResultListener {
    @Override
    public void onPayError(int code, BranelinSDKError error) {
    }

    @Override
    public void onPayResult(int successCode) {
    }
}
