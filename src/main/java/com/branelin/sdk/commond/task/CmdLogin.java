/*
 * Logs the user in with an account type chosen from the last login type, the configured
 * distributor and whether Google Play services are available. If that login is cancelled or fails,
 * it falls back to the default account. The distributor also decides a bind target: when the first
 * login fails and the default login succeeds, the task succeeds at once and then tries to bind
 * that target, only logging the outcome. A non-Activity context fails with code 4.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;
import android.util.Log;

import com.base.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.LoginInfo;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.task.BaseTask;

public class CmdLogin extends SdkinitDependentSingleTask<LoginInfo, CommonAccount> {
	public CmdLogin() {
	}

	public String getTaskName() {
		return "CmdLogin";
	}

	protected boolean onSdkinitError(LoginInfo info, BranelinSDKError error) {
		return false;
	}

	protected void onSdkinitFinish(LoginInfo info, final BaseTask<LoginInfo, CommonAccount>.CallbackHelper helper) {
		LogUtil.e("testLog CmdLogin start");

		if(info.getContext() != null && info.getContext() instanceof Activity) {

			// When login is disabled in config, the task fails here before any login is attempted.
			if(SDKConfigManager.getConfigBoolean(SDKConfigManager.ConfigName.KEY_DISABLE_LOGIN, false, info.getContext())){
				LogUtil.d("testLog CmdLogin---disable login");
				helper.fail(BranelinSDKError.newBuilder(2).message("loginDisabled").domain("SDKErrorDomainSDKClient").build());
				return ;
			}

			//GooglePlayGame 是否支持的判断
			boolean googleserviceFlag = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(info.getContext())
					== ConnectionResult.SUCCESS;
			Log.i("LManager","googleserviceFlag:" + googleserviceFlag);

			final Activity activity = (Activity) info.getContext();
            //获取最后一次登陆方式
            BaseAdditionAccount.AccountType startLoginType = CommonLoginManager.getInstance().getLastLoginType(activity);
			Log.i("LManager","startLoginType:" + info.getAccountType());
            //账号绑定的参数
            BaseAdditionAccount.AccountType additionLoginType = startLoginType;
			BaseAdditionAccount.AccountType bindLoginType;

            String distributor = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_DISTRIBUTOR,info.getContext());

			// An empty or missing distributor counts as GOOGLE_PLAY, and any other unrecognised
			// value maps to device.
			if(distributor == null || distributor.length() == 0 || distributor.equals("GOOGLE_PLAY")){
				bindLoginType = BaseAdditionAccount.AccountType.googlePlayGame;
			}else if(distributor.equals("OPPO")){
				bindLoginType = BaseAdditionAccount.AccountType.oppoNet;
			}else if(distributor.equals("VIVO")) {
				bindLoginType = BaseAdditionAccount.AccountType.vivoNet;
			}else{
				bindLoginType = BaseAdditionAccount.AccountType.device;
			}

			// Distributor type with Google Play Games replaced by device login when Play services are missing
			BaseAdditionAccount.AccountType availableBindLoginType = bindLoginType;
			if(!googleserviceFlag && bindLoginType == BaseAdditionAccount.AccountType.googlePlayGame){
				availableBindLoginType = BaseAdditionAccount.AccountType.device;
			}

            // The distributor type overrides the last login type whenever its
            // Play-services-adjusted form passes isKnown. It assigns bindLoginType itself, so the
            // check below turns googlePlayGame into device when services are missing. For example,
            // OPPO with isKnown(oppoNet) gives an oppoNet login whatever the last type was.
            if(BaseAdditionAccount.AccountType.isKnown(availableBindLoginType)){
                additionLoginType = bindLoginType;
            }else if(!BaseAdditionAccount.AccountType.isKnown(additionLoginType)){

				if(BaseAdditionAccount.AccountType.isKnown(bindLoginType)){
					additionLoginType = availableBindLoginType;
				}else{
					additionLoginType = BaseAdditionAccount.AccountType.device;
				}
			}
			// No googlePlayGame login is attempted without Play services, whichever branch chose
			// the type.
			if(!googleserviceFlag && additionLoginType == BaseAdditionAccount.AccountType.googlePlayGame){
				additionLoginType = BaseAdditionAccount.AccountType.device;
			}

			Log.i("LManager","additionLoginType:" + additionLoginType);

			// When the login falls to device, the distributor type remains the bind target so the
			// failure path can still link it. Otherwise the target follows the login type, or the
			// adjusted distributor type when the login type is unknown.
			if(BaseAdditionAccount.AccountType.device == additionLoginType && BaseAdditionAccount.AccountType.isKnown(bindLoginType)){
				bindLoginType = bindLoginType;
			}else if(BaseAdditionAccount.AccountType.device == additionLoginType && BaseAdditionAccount.AccountType.isKnown(availableBindLoginType)){
				bindLoginType = availableBindLoginType;
			}else if(additionLoginType == BaseAdditionAccount.AccountType.unknown){
				bindLoginType = availableBindLoginType;
			}else{
				bindLoginType = additionLoginType;
			}
			Log.i("LManager","finalBindLoginType:" + bindLoginType);

			Log.i("LManager","additionLoginType:" + additionLoginType);
			// This final copy lets the anonymous listeners capture the value, since
			// bindLoginType is reassigned above.
			final BaseAdditionAccount.AccountType finalBindLoginType = bindLoginType;
			// The login flag is fixed at false here, unlike the single-type login tasks, which
			// pass the start info's flag.
			CommonLoginManager.getInstance().loginAdditionAccount(activity,
					additionLoginType, false, new CommonLoginManager.LoginListener() {
						@Override
						public void onLoginSucceed(CommonAccount commonAccount) {
							Log.i("LManager","l--1--s");
							helper.succeed(commonAccount);
						}

						@Override
						public void onLoginCancel() {
							Log.i("LManager","l--1--c");
							// A cancelled first login falls back to the default account, and no
							// bind is attempted after it.
							CommonLoginManager.getInstance().loginWithDefaultAccount(activity,
									new CommonLoginManager.LoginListener() {
										@Override
										public void onLoginSucceed(CommonAccount commonAccount) {
											helper.succeed(commonAccount);
										}

										@Override
										public void onLoginFail(BranelinSDKError sdkError) {
											helper.fail(sdkError);
										}

										@Override
										public void onLoginCancel() {
											helper.fail(BranelinSDKError.newBuilder(2).message("cancel").domain("SDKErrorDomainSDKClient").build());
										}
									});
						}

						@Override
						public void onLoginFail(BranelinSDKError sdkError) {
							Log.i("LManager","l--1--f:"+sdkError.toString());
							// Only this failure path tries to bind the distributor account after
							// the default login succeeds.
							CommonLoginManager.getInstance().loginWithDefaultAccount(activity,
									new CommonLoginManager.LoginListener() {
										@Override
										public void onLoginSucceed(CommonAccount commonAccount) {
											Log.i("LManager", "ld--2--s");
											// succeed is reported before the bind starts, so the
											// bind result never changes the task outcome; its
											// callbacks only log.
											helper.succeed(commonAccount);
											// googlePlayGame is bound only when Play services are
											// present, while oppoNet and vivoNet are bound
											// whenever chosen. For example, GOOGLE_PLAY without
											// services may keep googlePlayGame as
											// finalBindLoginType, but this test skips the bind.
											if ((googleserviceFlag && finalBindLoginType == BaseAdditionAccount.AccountType.googlePlayGame)
													|| finalBindLoginType == BaseAdditionAccount.AccountType.oppoNet
                                                    || finalBindLoginType == BaseAdditionAccount.AccountType.vivoNet){
												CommonLoginManager.getInstance().bindAdditionAccount(activity,finalBindLoginType,
														new CommonLoginManager.BindAccountListener() {
															@Override
															public void onBindSucceed() {
																Log.e("LManager","l--3--s-bindAdditionAccount success");
															}

															@Override
															public void onBindFail(BranelinSDKError sdkError) {
																Log.e("LManager","l--3--f-bindAdditionAccount fail:" + sdkError.toString());
															}

															@Override
															public void onBindCancel() {
																Log.e("LManager","l--3--c-bindAdditionAccount cancel");
															}
														});
											}
										}

										@Override
										public void onLoginFail(BranelinSDKError sdkError) {
											Log.i("LManager","ld--2--f");
											helper.fail(sdkError);
										}

										@Override
										public void onLoginCancel() {
											Log.i("LManager", "ld--2--c");
											helper.fail(BranelinSDKError.newBuilder(2).message("cancel").domain("SDKErrorDomainSDKClient").build());
										}
									});
						}
					});
		}else{
			helper.fail(BranelinSDKError.newBuilder(4).message("contextError").domain("SDKErrorDomainSDKClient").build());

		}
	}
}
