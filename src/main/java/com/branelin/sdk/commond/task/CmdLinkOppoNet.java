/*
 * Links an oppoNet account to the signed-in user through CommonLoginManager.bindAdditionAccount
 * and finishes the task with the account CommonAccountManager then holds as current. A start
 * context that is not an Activity fails at once with code 4 contextError. Cancelling the bind maps
 * to code 2 cancel, and a bind failure forwards the listener's error as is.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

public class CmdLinkOppoNet extends SdkinitDependentTask<BaseTaskStartInfo, CommonAccount> {
    public CmdLinkOppoNet() {
    }

    public String getTaskName() {
		return "CmdLinkOppoNet";
	}

    protected boolean onSdkinitError(BaseTaskStartInfo info, BranelinSDKError error) {
        return false;
    }

    /**
     * helper is final so the anonymous BindAccountListener can call it later. Each of the three
     * listener callbacks ends the task exactly once.
     */
    protected void onSdkinitFinish(BaseTaskStartInfo info, final BaseTask<BaseTaskStartInfo, CommonAccount>.CallbackHelper helper) {
    	if (info.getContext() != null && info.getContext() instanceof Activity) {
    		final Activity activity = (Activity) info.getContext();
    		CommonLoginManager.getInstance().bindAdditionAccount(activity,
                    BaseAdditionAccount.AccountType.oppoNet, new CommonLoginManager.BindAccountListener() {
                        @Override
                        public void onBindSucceed() {
                            helper.succeed(CommonAccountManager.getInstance(activity).getCurrentAccount());
                        }

                        @Override
                        public void onBindFail(BranelinSDKError sdkError) {
                            helper.fail(sdkError);
                        }

                        @Override
                        public void onBindCancel() {
                            helper.fail(BranelinSDKError.newBuilder(2).message("cancel").build());
                        }
                    });
    	} else {
    		helper.fail(BranelinSDKError.newBuilder(4).message("contextError").build());
    	}
    }
}
