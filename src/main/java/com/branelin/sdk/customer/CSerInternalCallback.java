package com.branelin.sdk.customer;

/**
 * What the customer-service page's JavaScript bridge asks of its activity.
 */
public interface CSerInternalCallback {
    /** The page wants the SDK info; the activity answers with sendSDKInfo({...}). */
    void notifyGetSDKInfo();
}
