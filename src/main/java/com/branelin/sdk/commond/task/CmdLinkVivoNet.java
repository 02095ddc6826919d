/*
 * Attaches a vivoNet account to the current user via CommonLoginManager.bindAdditionAccount, then
 * succeeds with the CommonAccount that CommonAccountManager returns for the activity. It depends
 * on an Activity start context and fails with code 4 contextError when there is none. A user
 * cancel becomes code 2 cancel, and other bind failures keep the error that the login manager
 * reported.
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

public class CmdLinkVivoNet extends SdkinitDependentTask<BaseTaskStartInfo, CommonAccount> {
    public CmdLinkVivoNet() {
    }

    public String getTaskName() {
		return "CmdLinkVivoNet";
	}
    
    protected boolean onSdkinitError(BaseTaskStartInfo info, BranelinSDKError error) {
        return false;
    }

    protected void onSdkinitFinish(BaseTaskStartInfo info, final BaseTask<BaseTaskStartInfo, CommonAccount>.CallbackHelper helper) {
    	if (info.getContext() != null && info.getContext() instanceof Activity) {
    		final Activity activity = (Activity) info.getContext();
    		CommonLoginManager.getInstance().bindAdditionAccount(activity,
                    BaseAdditionAccount.AccountType.vivoNet, new CommonLoginManager.BindAccountListener() {
                        @Override
                        public void onBindSucceed() {
                            // The account is read from CommonAccountManager only after
                            // onBindSucceed, using the same Activity that started the bind.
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
