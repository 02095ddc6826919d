// Plain stand-in for the OPPO game SDK's callback type (the real SDK is not served here).
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
