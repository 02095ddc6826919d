/*
 * Bridge object whose getSDKInfo, called from the page's JavaScript, posts the request to the main
 * thread and forwards it there to the CSerInternalCallback given at construction.
 */
package com.branelin.sdk.customer;

import android.webkit.JavascriptInterface;

import com.base.util.ThreadUtil;

/**
 * The JavaScript bridge the page sees as {@code customer}.
 */
public class CSerJSToAndroid {
    private final CSerInternalCallback callback;

    public CSerJSToAndroid(CSerInternalCallback callback) {
        this.callback = callback;
    }

    /** Called by the page on the bridge thread; the activity answers on the main thread. */
    @JavascriptInterface
    public void getSDKInfo() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.notifyGetSDKInfo();
            }
        });
    }
}
