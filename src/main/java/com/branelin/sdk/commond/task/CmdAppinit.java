/*
 * Sets up the SDK from the app's context, as a single task. It gives UrlManager the context the
 * server address is read with, gives BranelinSDKEvents the application context, stores the Puid in
 * a static field and marks app init done.
 */
package com.branelin.sdk.commond.task;

import com.base.util.LogUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.AppinitFinishMessage;
import com.branelin.sdk.commond.Info.AppinitInfo;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.task.SingleTask;

/**
 * App init: gives the SDK the app's context (server address, stored player info) and yields the Puid.
 */
public class CmdAppinit extends SingleTask<AppinitInfo, AppinitFinishMessage> {
    public static String Puid;
    /**
     * Set to true only on the success path, after every setup step has run; a null context leaves
     * it false.
     */
    static boolean hadAppinitSucceed;

    @Override
    public String getTaskName() {
        return "CmdAppinit";
    }

    @Override
    protected void onStart(AppinitInfo info, CallbackHelper helper) {
        // A null context fails with code 4 before any static state is touched, so UrlManager stays
        // without a context.
        if (info.getContext() == null) {
            helper.fail(BranelinSDKError.newBuilder(4).setMessage("contextError").setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        UrlManager.init(info.getContext());
        BranelinSDKEvents.setContextHolder(info.getContext().getApplicationContext());
        Puid = com.base.id.Puid.getPuid(info.getContext());
        LogUtil.d("testLog CmdAppinit puid:" + Puid);
        hadAppinitSucceed = true;
        helper.succeed(new AppinitFinishMessage("CmdAppinitFinish"));
    }
}
