/*
 * Reports a player's role details to the distributor's game platform once SDK init has finished.
 * The distributor is read from SDKConfigManager using the role info's context. For "OPPO" the data
 * goes through GameCenterSDK and the task completes from that SDK's ApiCallback; for "VIVO" it
 * goes to VivoUnionSDK.reportRoleInfo and the task succeeds at once. A null context fails the task
 * with code 4 before any lookup.
 */
package com.branelin.sdk.commond.task;

import com.base.util.LogUtil;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.branelin.authcore.info.BranelinSDKRoleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.RoleLoadFinishMessage;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.task.BaseTask;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

public class CmdReportRoleInfo extends SdkinitDependentSingleTask<BranelinSDKRoleInfo, RoleLoadFinishMessage> {

    @Override
    public String getTaskName(){
        return "CmdReportRoleInfo";
    }


    @Override
    protected void onSdkinitFinish(BranelinSDKRoleInfo param,
            BaseTask<BranelinSDKRoleInfo, RoleLoadFinishMessage>.CallbackHelper callback) {
        LogUtil.e("testLog CmdReportRoleInfo start");
        // Checked first because the distributor lookup below needs the context.
        if (param.getContext() == null) {
            callback.fail(BranelinSDKError.newBuilder(4)
                    .setReason("contextError").setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        String channelName = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_DISTRIBUTOR, param.getContext());
        if (channelName.equals("OPPO")) {
            // OPPO takes the level as an int: "25" becomes 25, while a non-numeric level such as
            // "25a" is logged and sent as 0 instead of failing the task.
            int roleLevel = 0;
            try {
                roleLevel = Integer.parseInt(param.getRoleLevel());
            } catch (NumberFormatException e) {
                LogUtil.e("角色等级 类型转换出错");
            }
            GameCenterSDK.getInstance().doReportUserGameInfoData(new ReportUserGameInfoParam(
                    param.getRoleId(),
                    param.getRoleName(),
                    roleLevel,
                    param.getRealmId(),
                    param.getRealmName(),
                    param.getChapter(),
                    param.getExt()
            ), new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    callback.succeed(new RoleLoadFinishMessage(resultMsg));
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                    // 10047 keeps OPPO's own message as the detail and its result code as the
                    // status code.
                    callback.fail(BranelinSDKError.newBuilder(10047)
                            .setReason("onRoleLoadedError").setDetail(resultMsg).setStatusCode(resultCode)
                            .setDomain("SDKErrorDomainSDKServer").build());
                }
            });
        } else if (channelName.equals("VIVO")) {
            // VIVO takes the level as the raw string, so no parsing is needed on this path.
            VivoUnionSDK.reportRoleInfo(new VivoRoleInfo(param.getRoleId(), param.getRoleLevel(), param.getRoleName(), param.getRealmId(), param.getRealmName()));
            // reportRoleInfo gives no callback here, so success is reported as soon as the call
            // returns.
            callback.succeed(new RoleLoadFinishMessage("vivo role info load finish"));
        }
    }

    @Override
    protected boolean onSdkinitError(BranelinSDKRoleInfo param, BranelinSDKError e) {
        return false;
    }
}
