/*
 * Backend payment parameters for VIVO, read from the nested "params" object of the result. Each of
 * accessKey, orderNumber and itemName is optional, and its field stays null when the key is
 * absent.
 */
package com.branelin.sdk.purchase.vivo;

import com.branelin.sdk.purchase.BranelinSDKPaymentParams;

import org.json.JSONObject;

public class VivoPaymentParams extends BranelinSDKPaymentParams {
    private String accessKey;
    private String transNo;

    public String getAccessKey() {
        return accessKey;
    }

    public String getTransNo() {
        return transNo;
    }

    public String getProductDes() {
        return productDes;
    }

    private String productDes;

    public VivoPaymentParams(JSONObject result) {
        super(result);
        try {
            // getJSONObject throws when "params" is missing. The catch rethrows that exception
            // unchanged, and the outer throw only tells the compiler the constructor ends there.
            JSONObject paramsJSON = result.getJSONObject("params");
            if (paramsJSON.has("accessKey")) {
                accessKey = paramsJSON.getString("accessKey");
            }
            if (paramsJSON.has("orderNumber")) {
                transNo = paramsJSON.getString("orderNumber");
            }
            if (paramsJSON.has("itemName")) {
                productDes = paramsJSON.getString("itemName");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
