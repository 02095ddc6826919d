// Plain stand-in for the VIVO union SDK's pay callback (the real SDK is not served here).
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(String transNo, boolean success, String code);
}
