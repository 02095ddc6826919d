/*
 * Tells the game that a startPayment call failed, with its error, or is still being processed;
 * both calls hand back the game's own payment info.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;
import com.branelin.core.info.BranelinSDKError;

/**
 * The outcome of startPayment. A paid order is not reported here: it comes through the unconsumed-item polling.
 */
public interface BranelinSDKPaymentCallback extends IPublic {
    void paymentFailed(BranelinSDKPaymentInfo info, BranelinSDKError error);

    void paymentProcessing(BranelinSDKPaymentInfo info);
}
