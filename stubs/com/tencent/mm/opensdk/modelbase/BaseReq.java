// Plain stand-in for the WeChat open SDK (pay): only the members the SDK calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
