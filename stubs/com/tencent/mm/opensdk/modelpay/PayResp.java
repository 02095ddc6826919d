// Plain stand-in for the WeChat open SDK (pay): only the members the SDK calls.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
}
