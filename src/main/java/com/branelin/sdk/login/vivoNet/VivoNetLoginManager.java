/*
 * Runs vivo union SDK sign-in as a task, reporting through the same listener mapping as the OPPO
 * manager. login and loginSilently go through startLogin, which runs VivoNetLoginTask and maps the
 * TaskResult to onFail, onCancel or onSucceed. The task checks that the context is an Activity,
 * logs an event, stores the configured vivo app id in VivoNetAccount, registers an account
 * callback and then calls login. The callback, not the login call, ends the task: a login builds a
 * VivoNetAccount and a cancel succeeds with a cancelled result.
 */
package com.branelin.sdk.login.vivoNet;

import android.app.Activity;
import android.content.Context;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.login.BaseAdditionLoginManager;
import com.branelin.sdk.purchase.vivo.VivoPayManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;

public class VivoNetLoginManager extends BaseAdditionLoginManager<VivoNetAccount> {

    /**
     * Holder-class idiom: the singleton is created on the first call, once, through JVM class
     * initialization.
     */
    public static VivoNetLoginManager getInstance() {
        return VivoNetLoginManager.InstanceHolder.instance;
    }

    BaseAdditionLoginManager.AdditionLoginListener<VivoNetAccount> pendingListener = null;

    private void startLogin(Activity context, boolean isSilently, final BaseAdditionLoginManager.AdditionLoginListener<VivoNetAccount> listener) {

        // isSilently is read only for the event logged in onStart.
        BaseTask.runTask(VivoNetLoginTask.class, new LoginStartInfo(context, isSilently), new BaseTask.FinishListner<LoginResult>() {
            @Override
            public void onFinish(TaskResult<LoginResult> message) {
                if (listener == null) {
                    return;
                }
                if (message.isFailed()) {
                    listener.onFail(message.getError());
                } else {
                    // A cancel arrives as a successful result with cancelled set, so onCancel is
                    // reached only through this branch and never through the failure branch.
                    if (message.getData().isCancelled()) {
                        listener.onCancel();
                    } else {
                        listener.onSucceed(message.getData().getAccount());
                    }
                }

            }
        });
    }


    @Override
    public void login(Activity context, final BaseAdditionLoginManager.AdditionLoginListener<VivoNetAccount> listener) {

        startLogin(context, false, listener);
    }


    @Override
    public void loginSilently(Activity context, final BaseAdditionLoginManager.AdditionLoginListener<VivoNetAccount> listener) {

        startLogin(context, true, listener);
    }


    @Override
    public void logout(Activity context, AdditionLogoutListener listener) {
        // The platform SDK is given no logout call here; the player counts as logged out.
        if (listener != null) {
            listener.onLogout();
        }
    }


    /**
     * Every subclass reports this base class as its single tag to SingleTask.
     */
    public abstract static class VivoNetAccountBaseTask<StartInfo extends BaseTaskStartInfo, FinishMessage> extends SingleTask<StartInfo, FinishMessage> {

        @Override
        protected Class<? extends SingleTask> getSingleTag() {
            return VivoNetAccountBaseTask.class;
        }

    }


    /**
     * 登录任务
     */
    public static class VivoNetLoginTask extends VivoNetAccountBaseTask<LoginStartInfo, LoginResult> {

        @Override
        public String getTaskName() {
            return "VivoNetLoginTask";
        }

        @Override
        protected void onStart(final LoginStartInfo info, final BaseTask<LoginStartInfo, LoginResult>.CallbackHelper helper) {
            // Both checks fail with code 4. The Activity check guards the casts to Activity below.
            if (info.getContext() == null) {
                helper.fail(BranelinSDKError.newBuilder(4).setMessage("contextEmpty").setDomain("SDKErrorDomainSDKClient").build());
                return;
            }

            if (false == (info.getContext() instanceof Activity)) {
                helper.fail(BranelinSDKError.newBuilder(4).setMessage("contextNotActivity:" + info.getContext().getClass().getName()).setDomain("SDKErrorDomainSDKClient").build());
                return;
            }

            BranelinSDKEvents.logSDKInfo("SDK_VivoNetLogin", new HashMap() {{
                put("isSilently", info.isSilent());
            }}, new BranelinSDKModuleInfo("sdk", "vivonetlogin"));
            // The appId is written before login so that any VivoNetAccount serialized afterwards
            // carries it. It is read from SDKConfigManager on every run.
            VivoNetAccount.setAppId(SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_VIVO_APPID, info.getContext()));


            try {
                // The callback is registered before VivoUnionSDK.login is called, and a new
                // registration is made on every run of this task.
                VivoUnionSDK.registerAccountCallback((Activity) info.getContext(), new VivoAccountCallback() {
                    @Override
                    public void onVivoAccountLogin(String status, String openId, String authToken) {
                        // 登录成功
                        VivoPayManager.uid = openId;

                        LoginResult loginResult = new LoginResult();
                        loginResult.setAccount(new VivoNetAccount(authToken, openId));


                        helper.succeed(loginResult);

                    }


                    @Override
                    public void onVivoAccountLogout(int code) {
                        // 退出登录
                    }

                    @Override
                    public void onVivoAccountLoginCancel() {
                        // 登录取消

                        LoginResult loginResult = new LoginResult();
                        // A cancel goes through helper.succeed with cancelled set, and startLogin
                        // turns that into onCancel.
                        loginResult.setCancelled(true);
                        helper.succeed(loginResult);
                    }
                });

                VivoUnionSDK.login((Activity) info.getContext());

            } catch (Exception e) {
                // Only exceptions thrown while registering the callback or calling login arrive
                // here, and they fail the task with code 10040.
                e.printStackTrace();
                helper.fail(BranelinSDKError.newBuilder(10040)
                        .setMessage(e.getMessage()).setDomain("SDKErrorDomainSDKClient")
                        .build());
            }

        }


    }

    /**
     * Payload of the task: account is filled on login, cancelled is set on cancel, and the setters
     * return this for chaining.
     */
    private static class LoginResult {
        VivoNetAccount account;

        boolean cancelled = false;


        public VivoNetAccount getAccount() {
            return account;
        }

        public LoginResult setAccount(VivoNetAccount account) {
            this.account = account;
            return this;
        }


        public LoginResult setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

        public boolean isCancelled() {
            return cancelled;
        }


    }


    /**
     * Start info for the task; the one-argument constructor means a non-silent login.
     */
    static class LoginStartInfo extends BaseTaskStartInfo {
        public LoginStartInfo(Context context) {
            this(context, false);
        }

        public LoginStartInfo(Context context, boolean isSilently) {
            super(context);
            this.silent = isSilently;
        }

        boolean silent = false;

        public boolean isSilent() {
            return silent;
        }
    }


    private static class InstanceHolder {
        static VivoNetLoginManager instance = new VivoNetLoginManager();
    }
}
