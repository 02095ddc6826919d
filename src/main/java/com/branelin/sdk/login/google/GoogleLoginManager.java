/*
 * Signs a player in to and out of Google Play Games on Android and reports the outcome to SDK
 * listeners. login and loginSilently both go through startLogin, which runs GoogleLoginTask; that
 * task calls back into the single manager instance. The non-silent path tries trySilentSignIn
 * first, which always fails, so it then falls to interactiveLogin. interactiveLogin stores
 * pendingListener and launches the sign-in intent with request code 111111. The result only
 * arrives if the host activity forwards its activity result to onActivityResult, which consumes
 * pendingListener. Logout runs GoogleLogoutTask, which calls signOut.
 */
package com.branelin.sdk.login.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.login.BaseAdditionLoginManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;

import java.util.HashMap;

/**
 * Google Play Games login.
 */

public class GoogleLoginManager extends BaseAdditionLoginManager<GoogleAccount> {


    /**
     * Set by interactiveLogin just before the sign-in intent is launched, and taken and cleared by
     * onActivityResult. A second interactive login started before the result arrives replaces the
     * first listener.
     */
    AdditionLoginListener<GoogleAccount> pendingListener = null;

    /**
     * Private, so the only instance is the one held by InstanceHolder.
     */
    private GoogleLoginManager() {

    }


    /**
     * Returns null when the activity is null or no client ID is configured. Callers turn null into
     * an error: 10028 on login and 10017 on logout.
     */
    private GoogleSignInClient buildSignInClient(final Activity activity) {
        if (activity == null) {
            return null;
        }
        final GoogleSignInOptions signInOptions = buildSignInOptions(activity);
        if (signInOptions == null) {
            return null;
        }
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    private GoogleSignInOptions buildSignInOptions(Context context) {
        // The default is "", so a missing config value and a blank one both count as not
        // configured and give null options.
        String clientId = SDKConfigManager.getConfigValueOrDefault(SDKConfigManager.ConfigName.KEY_GOOGLE_PLAY_GAMES_CLIENT_ID, context, "");
        if (StringUtil.isBlank(clientId)) {
            return null;
        }
        // Builds on the games sign-in defaults and requests an ID token for the configured client
        // ID. That token is what GoogleAccount later exposes through getToken and toJson.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(clientId)
                .build();

    }

    @Override
    public void login(Activity activity, AdditionLoginListener<GoogleAccount> listener) {
        startLogin(activity, false, listener);
    }


    @Override
    public void loginSilently(Activity activity, AdditionLoginListener<GoogleAccount> listener) {
        startLogin(activity, true, listener);
    }


    /**
     * Maps the task outcome onto the listener. A failed task calls onFail. A successful task whose
     * data is flagged cancelled calls onCancel. Any other success wraps the result's account,
     * which may be null, in a new GoogleAccount. With a null listener the outcome is dropped.
     */
    private void startLogin(Activity activity, boolean isSilent, AdditionLoginListener<GoogleAccount> listener) {
        BaseTask.runTask(GoogleLoginTask.class, new LoginStartInfo(activity, isSilent), new BaseTask.FinishListner<LoginResult>() {
            @Override
            public void onFinish(final TaskResult<LoginResult> result) {
                if (listener == null) {
                    return;
                }
                if (result.isFailed()) {
                    listener.onFail(result.getError());
                } else {
                    if (result.getData().isCancelled()) {
                        listener.onCancel();
                    } else {
                        listener.onSucceed(new GoogleAccount(result.getData().getAccount()));
                    }
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity, final AdditionLogoutListener listener) {
        // The start info carries only the activity, and GoogleLogoutTask passes it to signOut.
        BaseTask.runTask(GoogleLogoutTask.class, new BaseTaskStartInfo(activity), new BaseTask.FinishListner<Object>() {
            @Override
            public void onFinish(TaskResult<Object> result) {
                if (listener == null) {
                    return;
                }

                if (result.isFailed()) {
                    listener.onFail(result.getError());
                } else {
                    listener.onSucceed();
                }
            }
        });
    }


    /**
     * Fails with code 4 when the activity is null, before any event is logged. Fails with 10017
     * when no client can be built or when Google's sign-out task does not succeed. Succeeds only
     * when that task reports success.
     */
    private void signOut(final Activity activity, final AdditionLogoutListener listener) {
        if (activity == null) {
            if (listener != null) {
                listener.onFail(
                        BranelinSDKError.newBuilder(4)
                                .setReason("activity null")
                                .setDomain("SDKErrorDomainSDKClient").build());
            }
            return;
        }

        BranelinSDKEvents.logSDKInfo("SDK_GoogleLogout",
                new BranelinSDKModuleInfo("sdk",
                        "googlelogin"));

        GoogleSignInClient signInClient = buildSignInClient(activity);
        if (signInClient != null) {
            // The listener is registered against the activity, and the Tasks API drops
            // activity-scoped listeners once that activity stops, so the callback may not fire
            // after it leaves the foreground.
            signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    boolean successful = task.isSuccessful();
                    if (listener != null) {
                        if (successful) {
                            listener.onSucceed();
                        } else {
                            listener.onFail(
                                    BranelinSDKError.newBuilder(10017)
                                            .setReason("GooglePlayGamesLogoutFail")
                                            .setDomain("SDKErrorDomainSDKClient").build());
                        }
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFail(
                        BranelinSDKError.newBuilder(10017)
                                .setReason("GooglePlayGamesLogoutFailGoogleSignInClientEmpty")
                                .setDomain("SDKErrorDomainSDKClient").build());
            }
        }

    }

    /**
     * True when Google has a cached last signed-in account for the context; false for a null
     * context.
     */
    private boolean isSignedIn(Context context) {
        if (context == null) {
            return false;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return (account != null);
    }

    /**
     * Tries silent sign-in first. On success it sets up the Games popup view and passes the
     * account on. On cancel or failure it falls back to interactiveLogin with the original
     * listener. With a null activity it returns without calling the listener.
     */
    private void loginWithFallback(final Activity activity, final AdditionLoginListener<GoogleAccount> listener) {
        if (activity == null) {
            return;
        }
        AdditionLoginListener<GoogleAccount> tempSilentLoginListener = null;
        if (activity instanceof Activity) {
            tempSilentLoginListener = new AdditionLoginListener<GoogleAccount>() {
                @Override
                public void onSucceed(GoogleAccount account) {
                    LogUtil.d("testLoggoogleLogin silent onSucceed");
                    if (account != null) {
                        LogUtil.d("testLoggoogleLogin showGoogleLoginTips");
                        // Popups are set up before the caller hears of success, so Play Games
                        // popups can appear over this activity from then on.
                        showPopupTips(activity, account.getSignInAccount());
                    }
                    if (listener != null) {
                        listener.onSucceed(account);
                    }
                }

                @Override
                public void onCancel() {
                    LogUtil.d("testLoggoogleLogin silent onCancel");
                    interactiveLogin(activity, listener);
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    LogUtil.d("testLoggoogleLogin silent onFail");
                    interactiveLogin(activity, listener);
                }
            };
            trySilentSignIn(activity, tempSilentLoginListener);
        }
    }

    private void interactiveLogin(final Activity activity, final AdditionLoginListener<GoogleAccount> listener) {
        // Wraps the caller's listener so that a success also sets up Games popups. It is stored as
        // pendingListener, the hand-off point for onActivityResult.
        pendingListener = new AdditionLoginListener<GoogleAccount>() {
            @Override
            public void onSucceed(GoogleAccount account) {
                if (account != null) {
                    LogUtil.d("testLoggoogleLogin showGoogleLoginTips 1");
                    showPopupTips(activity, account.getSignInAccount());
                }
                if (listener != null) {
                    listener.onSucceed(account);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onFail(BranelinSDKError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        };
        GoogleSignInClient signInClient = buildSignInClient(activity);
        if (signInClient == null) {
            // The wrapper is told directly here, but pendingListener is not cleared on this path.
            pendingListener.onFail(BranelinSDKError.newBuilder(10028)
                    .setReason("Google Game ConfigError")
                    .setDomain("SDKErrorDomainSDKClient").build());
            return;
        }
        Intent signInIntent = signInClient.getSignInIntent();
        // 111111 is the request code that onActivityResult matches. The sign-in result never
        // reaches the listener unless the activity's onActivityResult forwards to this manager.
        activity.startActivityForResult(signInIntent, 111111);
    }


    /**
     * Returns true when the request code is this manager's, so the host can treat the result as
     * handled. The listener is taken and cleared first, so one launched sign-in notifies it at
     * most once.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 111111) {
            AdditionLoginListener<GoogleAccount> listener = null;
            if (pendingListener != null) {
                listener = pendingListener;
                pendingListener = null;
            }
            // A null result fails with 10017 and sub-code 0.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null) {
                if (listener != null) {
                    listener.onFail(
                            BranelinSDKError.newBuilder(10017)
                                    .setReason("SignInGoogleOnActivityFailResultIsNull")
                                    .setSubCode(0)
                                    .setMessage("google sign result is null")
                                    .setDomain("SDKErrorDomainSDKClient").build());
                }
                return true;
            }
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (listener != null) {
                    listener.onSucceed(new GoogleAccount(account));
                }
            } else {

                if (listener != null) {
                    // Unsuccessful statuses are mapped to outcomes: the cancel codes go to
                    // onCancel, status 7 fails with 10018, and every other status fails with
                    // 10017. In both failure cases the status code becomes the sub-code. For
                    // example, status 7 with an empty message fails with message "sign in Google
                    // game error-1--statusCode:7".
                    final int statuscode = result.getStatus().getStatusCode();
                    LogUtil.e("Google---onActivityResult:" + statuscode);
                    // 12501 and 16 are reported as a user cancel
                    if (statuscode == 12501 || result.getStatus().getStatusCode() == 16) {
                        listener.onCancel();
                    } else if (statuscode == 7) {
                        String message = result.getStatus().getStatusMessage();
                        if (message == null || message.isEmpty()) {
                            message = "sign in Google game error-1--statusCode:" + statuscode;
                        }
                        listener.onFail(
                                BranelinSDKError.newBuilder(10018)
                                        .setReason("SignInGoogleOnActivityFail")
                                        .setSubCode(result.getStatus().getStatusCode())
                                        .setMessage(message)
                                        .setDomain("SDKErrorDomainSDKClient").build());
                    } else {
                        String message = result.getStatus().getStatusMessage();

                        if (message == null || message.isEmpty()) {
                            message = "sign in Google game error-2--statusCode:" + statuscode;
                        }

                        listener.onFail(
                                BranelinSDKError.newBuilder(10017)
                                        .setReason("SignInGoogleOnActivityFail")
                                        .setSubCode(result.getStatus().getStatusCode())
                                        .setMessage(message)
                                        .setDomain("SDKErrorDomainSDKClient").build());

                    }
                }
            }
            return true;
        }
        return false;
    }

    // Silent sign-in is disabled: it always reports a failure.
    private void trySilentSignIn(final Activity activity, final AdditionLoginListener<GoogleAccount> listener) {

        // Forwards each outcome to the caller's listener and ignores a null listener.
        AdditionLoginListener<GoogleAccount> loginListener = new AdditionLoginListener<GoogleAccount>() {
            @Override
            public void onSucceed(GoogleAccount account) {
                if (listener != null) {
                    listener.onSucceed(account);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onFail(BranelinSDKError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        };

        // The null-activity check comes first so that case gets its own reason. Either way the
        // caller sees onFail, which in loginWithFallback triggers interactiveLogin.
        if (activity == null) {
            loginListener.onFail(
                    BranelinSDKError.newBuilder(10017)
                            .setReason("silentSignInGoogleFail_ActivityNull")
                            .setDomain("SDKErrorDomainSDKClient").build());
            return;
        }

        loginListener.onFail(
                BranelinSDKError.newBuilder(10017)
                        .setReason("silentSignInGoogleFail_disable")
                        .setDomain("SDKErrorDomainSDKClient").build());

    }

    /**
     * Holder idiom: the manager is created once, when getInstance first loads InstanceHolder.
     */
    private static class InstanceHolder {
        static GoogleLoginManager instance = new GoogleLoginManager();
    }

    public static GoogleLoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Hands the activity's decor view to the Games client for this account, so Play Games popups
     * draw over that window. A null activity is only logged.
     */
    private void showPopupTips(Activity context, GoogleSignInAccount account) {
        if (context == null) {
            LogUtil.d("testLoggoogleLogin showGoogleLoginTips context empty");
            return;
        }
        LogUtil.d("testLoggoogleLogin showGoogleLoginTips show");
        Games.getGamesClient(context, account)
                .setViewForPopups(context.getWindow().getDecorView());
    }

    /**
     * The silent flag chooses the path in GoogleLoginTask: trySilentSignIn when true,
     * loginWithFallback when false.
     */
    static class LoginStartInfo extends BaseTaskStartInfo {
        boolean silent = false;

        public LoginStartInfo(Context context) {
            this(context, false);
        }

        public LoginStartInfo(Context context, boolean silent) {
            super(context);
            this.silent = silent;
        }

        public boolean isSilent() {
            return silent;
        }
    }

    /**
     * Carries either an account or a cancelled flag. Failures never produce a LoginResult; they go
     * through helper.fail instead.
     */
    private static class LoginResult {
        GoogleSignInAccount account;
        boolean cancelled = false;

        public GoogleSignInAccount getAccount() {
            return account;
        }

        public LoginResult setAccount(GoogleSignInAccount account) {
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
     * Both subclasses return this same base class as their tag, so login and logout tasks share
     * one SingleTask tag.
     */
    public static abstract class GoogleAccountBaseTask<StartInfo extends BaseTaskStartInfo, FinishMessage> extends SingleTask<StartInfo, FinishMessage> {
        @Override
        protected Class<? extends SingleTask> getSingleTag() {
            return GoogleAccountBaseTask.class;
        }
    }

    public static class GoogleLoginTask extends GoogleAccountBaseTask<LoginStartInfo, LoginResult> {

        @Override
        protected void onStart(final LoginStartInfo startInfo, final CallbackHelper helper) {
            if (startInfo.getContext() == null) {
                helper.fail(BranelinSDKError.newBuilder(4)
                        .setReason("contextEmpty")
                        .setDomain("SDKErrorDomainSDKClient").build());

                return;
            }
            if (!(startInfo.getContext() instanceof Activity)) {
                helper.fail(BranelinSDKError.newBuilder(4)
                        .setReason("contextNotActivity:" + startInfo.getContext().getClass().getName())
                        .setDomain("SDKErrorDomainSDKClient").build());
                return;
            }

            BranelinSDKEvents.logSDKInfo("SDK_GoogleLogin",
                    new HashMap() {{
                        put("isSilently", startInfo.isSilent());
                    }}, new BranelinSDKModuleInfo("sdk",
                            "googlelogin"));


            AdditionLoginListener<GoogleAccount> loginListener = new AdditionLoginListener<GoogleAccount>() {
                @Override
                public void onSucceed(GoogleAccount account) {
                    // A success without an account yields a LoginResult with a null account, which
                    // startLogin still wraps in a GoogleAccount.
                    helper.succeed(new LoginResult().setAccount(account != null ? account.getSignInAccount() : null));
                }

                @Override
                public void onCancel() {
                    // A cancel is reported as a task success flagged cancelled, so startLogin can
                    // tell it apart from a failure.
                    helper.succeed(new LoginResult().setCancelled(true));
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    helper.fail(error);
                }
            };

            if (startInfo.isSilent() == false) {
                GoogleLoginManager.getInstance().loginWithFallback((Activity) startInfo.getContext(), loginListener);
            } else {
                GoogleLoginManager.getInstance().trySilentSignIn((Activity) startInfo.getContext(), loginListener);
            }

        }

        @Override
        public String getTaskName() {
            return "GoogleLoginTask";
        }
    }

    public static class GoogleLogoutTask extends GoogleAccountBaseTask<BaseTaskStartInfo, Object> {


        @Override
        protected void onStart(BaseTaskStartInfo startInfo, final CallbackHelper helper) {
            // The context is cast to Activity without a check; a null context reaches signOut,
            // which fails with code 4.
            GoogleLoginManager.getInstance().signOut((Activity) startInfo.getContext(), new AdditionLogoutListener() {
                @Override
                public void onSucceed() {
                    // Logout has no payload, so the task succeeds with null.
                    helper.succeed(null);
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    helper.fail(error);
                }
            });
        }

        @Override
        public String getTaskName() {
            return "GoogleLogoutTask";
        }
    }

}
