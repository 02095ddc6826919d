/*
 * Runs OPPO game-center sign-in as a task and reports the outcome to a login listener. login and
 * loginSilently both go through startLogin, which runs OppoNetLoginTask with a LoginStartInfo
 * holding the silent flag and maps the TaskResult to onFail, onCancel or onSucceed. The task
 * checks the context, logs an event, then chains two platform calls: doLogin, and on its success
 * doGetTokenAndSsoid, whose JSON reply becomes an OppoNetAccount. Each failure path calls
 * helper.fail with its own error code, and the single success path calls helper.succeed.
 */
package com.branelin.sdk.login.oppoNet;

import android.app.Activity;
import android.content.Context;

import com.base.util.LogUtil;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionLoginManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OppoNetLoginManager extends BaseAdditionLoginManager<OppoNetAccount> {

    /**
     * Uses the holder-class idiom: the instance is built on the first call, and JVM class
     * initialization makes that construction happen once even across threads.
     */
    public static OppoNetLoginManager getInstance() {

        return OppoNetLoginManager.InstanceHolder.instance;
    }

    BaseAdditionLoginManager.AdditionLoginListener<OppoNetAccount> pendingListener = null;

    private void startLogin(Activity context, boolean isSilently, final BaseAdditionLoginManager.AdditionLoginListener<OppoNetAccount> listener) {

        // isSilently only travels inside LoginStartInfo, and onStart reads it only for the logged
        // event.
        BaseTask.runTask(OppoNetLoginTask.class, new LoginStartInfo(context, isSilently), new BaseTask.FinishListner<LoginResult>() {
            @Override
            public void onFinish(TaskResult<LoginResult> message) {
                // A null listener still lets the task run; its result is simply dropped.
                if (listener == null) {
                    return;
                }
                // Failure is checked first so that getData is read only on success; this task
                // never sets the cancelled flag, so a success here always reaches onSucceed.
                if (message.isFailed()) {
                    listener.onFail(message.getError());
                } else {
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
    public void login(Activity context, final BaseAdditionLoginManager.AdditionLoginListener<OppoNetAccount> listener) {

        startLogin(context, false, listener);
    }


    @Override
    public void loginSilently(Activity context, final BaseAdditionLoginManager.AdditionLoginListener<OppoNetAccount> listener) {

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
     * getSingleTag returns this base class rather than the concrete class, so every subclass
     * reports the same tag to SingleTask.
     */
    public abstract static class OppoNetAccountBaseTask<StartInfo extends BaseTaskStartInfo, FinishMessage> extends SingleTask<StartInfo, FinishMessage> {

        @Override
        protected Class<? extends SingleTask> getSingleTag() {
            return OppoNetAccountBaseTask.class;
        }

    }


    /**
     * 登录任务
     */
    public static class OppoNetLoginTask extends OppoNetAccountBaseTask<LoginStartInfo, LoginResult> {

        @Override
        public String getTaskName() {
            return "OppoNetLoginTask";
        }

        @Override
        protected void onStart(final LoginStartInfo info, final BaseTask<LoginStartInfo, LoginResult>.CallbackHelper helper) {
            // Both context checks fail with code 4 before anything is logged or the platform is
            // called. The second check names the actual class in its message, for example
            // "contextNotActivity:android.app.Application".
            if (info.getContext() == null) {
                helper.fail(BranelinSDKError.newBuilder(4).setMessage("contextEmpty").setDomain("SDKErrorDomainSDKClient").build());
                return;
            }

            if (false == (info.getContext() instanceof Activity)) {
                helper.fail(BranelinSDKError.newBuilder(4).setMessage("contextNotActivity:" + info.getContext().getClass().getName()).setDomain("SDKErrorDomainSDKClient").build());
                return;
            }

            // The double-brace HashMap is an anonymous subclass holding one entry, whether this
            // run was silent.
            BranelinSDKEvents.logSDKInfo("SDK_OppoNetLogin", new HashMap() {{
                put("isSilently", info.isSilent());
            }}, new BranelinSDKModuleInfo("sdk", "opponetlogin"));


            try {
                // doLogin's success only hands back a message, so the token and ssoid are fetched
                // by a second call nested inside its success callback.
                GameCenterSDK.getInstance().doLogin(info.getContext(), new ApiCallback() {
                    @Override
                    public void onSuccess(String resultMsg) {
                        GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
                            @Override
                            public void onSuccess(final String resultMsg) {
                                try {
                                    // getString throws JSONException when "token" or "ssoid" is
                                    // missing or the reply is not JSON; that case fails with code
                                    // 10039 and uses the raw reply as the message.
                                    JSONObject tokenJson = new JSONObject(resultMsg);
                                    String token = tokenJson.getString("token");
                                    try {
                                        // The token is URL-encoded as UTF-8 before it is stored,
                                        // so a '+' becomes %2B and a '/' becomes %2F. If encoding
                                        // throws, the unencoded token is kept.
                                        token = URLEncoder.encode(token, "UTF-8");

                                    } catch (UnsupportedEncodingException e) {

                                        LogUtil.e("编码错误");
                                        e.printStackTrace();
                                    }
                                    String ssoid = tokenJson.getString("ssoid");
                                    LoginResult loginResult = new LoginResult();
                                    loginResult.setAccount(new OppoNetAccount(token, ssoid));


                                    helper.succeed(loginResult);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    helper.fail(BranelinSDKError.newBuilder(10039)
                                            .setMessage(resultMsg)
                                            .setDomain("SDKErrorDomainSDKClient").build());

                                }
                            }

                            @Override
                            public void onFailure(String resultMsg, int resultCode) {
                                // A failed token fetch reports code 10038 with the platform
                                // message; resultCode is not passed on.
                                helper.fail(BranelinSDKError.newBuilder(10038)
                                        .setMessage(resultMsg).setDomain("SDKErrorDomainSDKClient")
                                        .build());
                            }
                        });
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        // A failed doLogin uses code 10037, the same code as the synchronous
                        // exception path below.
                        helper.fail(BranelinSDKError.newBuilder(10037)
                                .setMessage(resultMsg).setDomain("SDKErrorDomainSDKClient")
                                .build());
                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown while calling doLogin land here. Exceptions raised later
                // inside the callbacks do not reach this catch.
                e.printStackTrace();
                helper.fail(BranelinSDKError.newBuilder(10037)
                        .setMessage(e.getMessage()).setDomain("SDKErrorDomainSDKClient")
                        .build());
            }

        }


    }

    /**
     * Payload of the task: account is set on success, cancelled defaults to false, and the setters
     * return this for chaining.
     */
    private static class LoginResult {
        OppoNetAccount account;

        boolean cancelled = false;


        public OppoNetAccount getAccount() {
            return account;
        }

        public LoginResult setAccount(OppoNetAccount account) {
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
        static OppoNetLoginManager instance = new OppoNetLoginManager();
    }
}
