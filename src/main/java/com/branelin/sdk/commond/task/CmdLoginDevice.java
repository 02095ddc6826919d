/*
 * Logs in with the device account type through CommonLoginManager.loginAdditionAccount, passing
 * the start info's login flag through unchanged. It needs an Activity start context and fails with
 * code 4 contextError otherwise. A cancelled login fails with code 2 cancel, and a failed login
 * forwards its error, with no fallback to another account type.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.SingleLoginTypeStartInfo;
import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.task.BaseTask;

public class CmdLoginDevice extends SdkinitDependentTask<SingleLoginTypeStartInfo, CommonAccount> {
    public CmdLoginDevice() {
    }

    public String getTaskName() {
		return "CmdLoginDevice";
	}

    protected boolean onSdkinitError(SingleLoginTypeStartInfo startInfo, BranelinSDKError error) {
        return false;
    }
    
    protected void onSdkinitFinish(SingleLoginTypeStartInfo startInfo, final BaseTask<SingleLoginTypeStartInfo, CommonAccount>.CallbackHelper helper) {
        if(startInfo.getContext() != null && startInfo.getContext() instanceof Activity) {
            Activity activity = ((Activity)startInfo.getContext());
            // Each listener callback ends the task exactly once, and success returns the
            // CommonAccount that the login manager supplies.
            CommonLoginManager.getInstance().loginAdditionAccount(activity,
                    BaseAdditionAccount.AccountType.device,startInfo.getLoginFlag(),new CommonLoginManager.LoginListener() {
						@Override
						public void onLoginSucceed(CommonAccount commonAccount) {
							helper.succeed(commonAccount);
						}

						@Override
						public void onLoginCancel() {
							helper.fail(BranelinSDKError.newBuilder(2).message("cancel").build());
						}

						@Override
						public void onLoginFail(BranelinSDKError sdkError) {
							helper.fail(sdkError);
						}
					});
        }else{
            helper.fail(BranelinSDKError.newBuilder(4).message("contextError").build());

        }
    }
}
