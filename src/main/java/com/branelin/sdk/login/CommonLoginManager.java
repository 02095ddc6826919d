/*
 * Signs players in to the SDK server through pluggable platform login managers, links extra
 * platform accounts to the signed-in account, and logs out. Every login path resolves a platform
 * manager by account type, lets it produce platform credentials, then posts them as JSON to the
 * SDK server; a success reply becomes the current account and the last login type is saved in
 * preferences. A server code 5005, or a platform failure with code 10012, falls back to a relogin
 * that reuses the token stored with the first saved account. The singleton's currentAccount field
 * holds the current account: login sets it, binding extends it, and logout clears it. Listeners
 * registered for login-finished events are told after each successful login or bind.
 */
package com.branelin.sdk.login;

import android.app.Activity;
import android.content.Context;

import com.base.id.Puid;
import com.base.network.HeaderManager;
import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.WebUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionAccount.AccountType;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.login.google.GoogleLoginManager;
import com.branelin.sdk.login.oppoNet.OppoNetLoginManager;
import com.branelin.sdk.login.vivoNet.VivoNetLoginManager;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.LinkAccountRequest;
import com.branelin.sdk.network.routers.LoginAccountRequest;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance(). The provider map is filled once in the constructor, so
 * the set of login types is fixed for the life of the process.
 */
public class CommonLoginManager {

    /**
     * Preferences file name that getLastLoginType reads and saveLastLoginType writes; the two must
     * agree for the last type to be found.
     */
    final String prefsName = "PrefLastLoginType";
    /**
     * Key inside that preferences file; the stored value is AccountType.getName(), which
     * fromString parses back.
     */
    final String lastLoginTypeKey = "lastLoginType";
    /**
     * Called in insertion order by notifyLoginFinished; duplicates are kept, so a listener added
     * twice is called twice.
     */
    private List<OnLoginFinishedListener> loginFinishedListeners;
    /**
     * Returns null when the context is null, nothing was stored, or the stored text is blank.
     * Otherwise the result is whatever AccountType.fromString gives for the stored name. Each call
     * also logs the outcome, with "notFound" standing for null.
     */
    public BaseAdditionAccount.AccountType getLastLoginType(Context context){
        BaseAdditionAccount.AccountType accountType = null;

        if(context != null){
            String accountTypeStr = PreferencesUtil.getString(context,prefsName,lastLoginTypeKey,null);
            // A blank string is treated the same as a missing one, so fromString never sees empty
            // input here.
            if(!StringUtil.isBlank(accountTypeStr)){
                accountType = BaseAdditionAccount.AccountType.fromString(accountTypeStr);
            }
        }

        // Built after the lookup so that the logged value records the final outcome of all the
        // checks above.
        Map<String,String> infoParams = new HashMap<>();
        if(accountType == null){
            infoParams.put("lastAccountType","notFound");
        }else{
            infoParams.put("lastAccountType",accountType.getName());
        }

        BranelinSDKEvents.logSDKInfo("SDK_getLastLoginType",infoParams,new BranelinSDKModuleInfo("sdk","login"));
        return accountType;
    }

    /**
     * Stores the name of the type that just logged in successfully; logout and later
     * getLastLoginType calls read it back.
     */
    private void saveLastLoginType(Context context,BaseAdditionAccount.AccountType accountType){
        // Any Throwable, including one from a null accountType or a null context, is swallowed, so
        // a failed save never breaks a login that has already succeeded.
        try {
            PreferencesUtil.putString(context, prefsName, lastLoginTypeKey, accountType.getName());
        }catch (Throwable e){

        }
    }

    /**
     * Links a second platform account to the account that is already logged in. The order is: find
     * the platform manager, require a current account, skip the work if that type is already
     * linked, otherwise run the platform login and then bindAdditionAccountAtServer. Each outcome
     * reaches the caller's listener through a wrapper that logs it first.
     */
    public void bindAdditionAccount(final Activity activity, final BaseAdditionAccount.AccountType accountType, final BindAccountListener listener){
        BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccount",new HashMap(){
            {
                put("bindAccountType",accountType==null?"empty":accountType.getName());
            }
        },new BranelinSDKModuleInfo("sdk","login"));

        // Each outcome is logged before the caller is told, and the caller's listener may be null.
        final BindAccountListener wrappedListener = new BindAccountListener() {
            @Override
            public void onBindSucceed() {
                BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountSucceed",new HashMap(){
                    {
                        put("bindAccountType",accountType==null?"empty":accountType.getName());
                    }
                },new BranelinSDKModuleInfo("sdk","login"));
                if(listener!=null){
                    listener.onBindSucceed();
                }
            }

            @Override
            public void onBindFail(final BranelinSDKError error) {
                BranelinSDKEvents.logSDKError("SDK_bindAdditionAccountFail",new HashMap(){
                    {
                        put("error",error.toString());
                    }
                },error,new BranelinSDKModuleInfo("sdk","login"));
                if(listener!=null){
                    listener.onBindFail(error);
                }
            }

            @Override
            public void onBindCancel() {
                BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountCancel",new BranelinSDKModuleInfo("sdk","login"));
                if(listener!=null){
                    listener.onBindCancel();
                }
            }
        };

        // The lookup goes through getLoginManager, which keys the provider map by the type's name.
        BaseAdditionLoginManager loginManager = CommonLoginManager.getInstance().getLoginManager(accountType);
        if (loginManager == null) {
            // Code 10025 means no provider is registered for this type; the platform login is not
            // attempted.
            wrappedListener.onBindFail(BranelinSDKError.newBuilder(10025).withMessage("BaseAdditionLoginManager not found for " + accountType).build());
        }else{
            // The logged-in account is read from CommonAccountManager, and binding needs one;
            // without it the flow fails with 10021.
            CommonAccount currentAccount = CommonAccountManager.getInstance(activity).getCurrentAccount();
            if(currentAccount != null){
                // When the type is already linked, the caller gets success and the login-finished
                // listeners are notified, with no platform or server call.
                if(currentAccount.hasLinkAccountOfType(accountType)){
                    wrappedListener.onBindSucceed();
                    notifyLoginFinished();
                    return;
                }
            }else{
                //登录过后再绑定
                wrappedListener.onBindFail(BranelinSDKError.newBuilder(10021).withMessage("had not Login").build());
                return;
            }

            // The platform login runs first; its account and auth data then go to
            // bindAdditionAccountAtServer, while cancel and fail map straight onto the bind
            // listener.
            loginManager.login(activity, new BaseAdditionLoginManager.AdditionLoginListener() {
                @Override
                public void onCancel() {
                    wrappedListener.onBindCancel();
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    wrappedListener.onBindFail(error);
                }

                @Override
                public void onSucceed(BaseAdditionAccount loginInfo) {
                    // A null platform account is still passed on, so bindAdditionAccountAtServer
                    // can answer with its own 10026 failure.
                    if (loginInfo != null) {
                        LogUtil.e("testLog bind onSucceed:" + loginInfo.getAccountId());
                    }
                    bindAdditionAccountAtServer(loginInfo, wrappedListener);
                }
            });
        }
    }

    /**
     * Posts the platform account to the link endpoint. On a success state it adds the account to
     * currentAccount, logs the link, reports success and notifies login-finished listeners.
     * Failures map to codes: 10026 for a null account, 10014 for a bad server state, 10013 for a
     * non-2xx HTTP status, 10012 for a transport failure.
     */
    private void bindAdditionAccountAtServer(final BaseAdditionAccount account, final BindAccountListener listener) {
        BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountAtSdkServer",new HashMap(){
            {
                if(account!=null){
                    put("additonAccountType",account.getAccountType());
                    put("additonAccountId",account.getAccountId());
                }
            }
        },new BranelinSDKModuleInfo("sdk","login"));

        // Checked after the log call because the log's initializer already skips the account
        // fields when the account is null.
        if(account == null){
            if(listener != null){
                listener.onBindFail(BranelinSDKError.newBuilder(10026).withMessage("BindError AdditionAccountEmpty").build());
            }
            return;
        }

        // Request shape: {"linked_account": {"type", "id", "auth": {"method", "params"}},
        // "timestamp"}. Login requests use the key "link_account" instead.
        JSONObject jsonRequestObject = new JSONObject();
        JSONObject linkAccountJsonObject = new JSONObject();
        JSONObject linkAccountAuthJsonObject = new JSONObject();
        // Each put is wrapped in its own try block, so one field that fails to serialize is left
        // out while the rest of the request is still built.
        try{
            linkAccountAuthJsonObject.put("method",account.getMethod());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountAuthJsonObject.put("params",account.getParams());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            linkAccountJsonObject.put("type",account.getAccountType());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountJsonObject.put("id",account.getAccountId());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountJsonObject.put("auth",linkAccountAuthJsonObject);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            jsonRequestObject.put("linked_account",linkAccountJsonObject);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            // Seconds since the epoch through integer division; for example 12,345 ms becomes 12.
            jsonRequestObject.put("timestamp",System.currentTimeMillis()/1000);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after every field is set and before toString(), so any change it makes to the
        // object goes into the sent body.
        WebUtil.encryptSHA256(jsonRequestObject);

        // The request goes with the shared header map, which holds the session-token header once
        // loginSdkServer has succeeded.
        UrlManager.getInstance().createRequest(LinkAccountRequest.class)
                .send(HeaderManager.getInstance().getHeadersMap(),jsonRequestObject.toString())
                .enqueue(new Callback<SDKServerRespone>() {
                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        LogUtil.e("testLogbindAccount onResponse 0");
                        // Success needs both a 2xx HTTP status and a server state that
                        // SDKRetrofitHelper.isSuccess accepts.
                        if(response.isSuccessful()){
                            LogUtil.e("testLogbindAccount onResponse succeed");
                            if(SDKRetrofitHelper.isSuccess(response.body().getState())){
                                // The link is added to this manager's currentAccount field, the
                                // one loginSdkServer fills from the server's reply.
                                currentAccount.addLinkAccount(account);

                                BranelinSDKEvents.logSDKInfo("game_account_link_client",new HashMap(){
                                    {
                                        put("account_type",account.getAccountType().toString());
                                        put("game_account_id",account.getAccountId());
                                    }
                                },new BranelinSDKModuleInfo("sdk","login"));

                                if(listener != null){
                                    listener.onBindSucceed();
                                }

                                // Notified only after the caller's success callback has run,
                                // matching the order used in loginSdkServer.
                                notifyLoginFinished();
                            }else{
                                if(listener != null){
                                    // Code 10014 covers both a missing state and a rejected one;
                                    // only the rejected case carries the server's code and
                                    // message.
                                    if(response.body().getState() == null) {
                                        listener.onBindFail(BranelinSDKError.newBuilder(10014).withMessage("BindError BindSDKStateEmpty").build());
                                    }else{
                                        listener.onBindFail(BranelinSDKError.newBuilder(10014).withMessage("BindError BindSDKCodeError").withServerCode(response.body().getState().getCode()).withServerMessage(response.body().getState().getMsg()).build());
                                    }
                                }
                            }
                        }else {
                            // HTTP failure: the error body text becomes the server message, and
                            // the HTTP status becomes the server code.
                            if(listener != null){
                                String responseString = null;

                                try {
                                    responseString = response.errorBody().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Used when the body is absent or reading it threw, so the error
                                // always carries some message.
                                if(responseString == null){
                                    responseString = "loginHttpCodeError";
                                }

                                listener.onBindFail(BranelinSDKError.newBuilder(10013).withMessage("BindError BindHttpCodeError").withServerCode(response.code()).withServerMessage(responseString).build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                        LogUtil.e("testLogloginAccount onFailure");
                        t.printStackTrace();
                        if(listener != null){
                            // Code 10012 marks a transport failure and carries the Throwable as
                            // its cause.
                            listener.onBindFail(BranelinSDKError.newBuilder(10012).withMessage("BindError SDKLoginError").withCause(t).build());
                        }
                    }
                });
    }

    /**
     * 所有账号登录的接口
     */
    private void loginWithInfo(final Context context, final SdkLoginInfo loginInfo, final boolean createAccount, final LoginListener listener){
        // Passes allowRelogin as true, so a server reply of 5005 can start one relogin attempt.
        // BaseAdditionAccount values from platform managers are passed in as SdkLoginInfo.
        loginSdkServer(context,loginInfo,createAccount,listener,true);
    }

    /**
     * Returns null when no provider is registered for the type's name; callers turn that into
     * error 10025.
     */
    private BaseAdditionLoginManager getLoginManager(BaseAdditionAccount.AccountType accountType) {
        // Keys are AccountType names, matching how the constructor registers each provider.
        LoginManagerProvider provider = loginManagerProviders.get(accountType.getName());
        if (provider == null) {
            return null;
        } else {
            return provider.getLoginManager();
        }
    }

    /**
     * Set by a successful server login, extended by a successful bind, and reset to null by
     * logout; getCurrentAccount returns it.
     */
    CommonAccount currentAccount = null;
    /**
     * Posts login credentials to the SDK server and turns the reply into the current account.
     * allowRelogin decides whether a 5005 state starts startReloginFlow. The relogin itself calls
     * back here with false, so the chain stops after one retry; for example, a 5005 reply to the
     * relogin request is reported as a 10014 failure.
     */
    private void loginSdkServer(final Context context, final SdkLoginInfo loginInfo, final boolean createAccount, final LoginListener listener, final boolean allowRelogin) {

        // Rejected before logging because the log call reads the account type and id.
        if(loginInfo == null){
            if(listener != null){
                listener.onLoginFail(BranelinSDKError.newBuilder(10020).withMessage("SdkLoginInfoEmpty").build());
            }
            return;
        }

        BranelinSDKEvents.logSDKInfo("SDK_loginSdkServer",new HashMap(){
            {
                put("accountype",loginInfo.getAccountType().getName());
                put("accountid",loginInfo.getAccountId());
            }
        },new BranelinSDKModuleInfo("sdk","login"));

        // The unknown type never reaches the server; it fails locally with 10026.
        if(BaseAdditionAccount.AccountType.unknown.equals(loginInfo.getAccountType())){
            if(listener != null){
                listener.onLoginFail(BranelinSDKError.newBuilder(10026).withMessage("cannotLoginWithUnknowAccuntType").build());
            }
            return;
        }

        // Same shape as the bind request, except the wrapper key is "link_account" and
        // create_account is added.
        JSONObject jsonRequestObject = new JSONObject();
        JSONObject linkAccountJsonObject = new JSONObject();
        JSONObject linkAccountAuthJsonObject = new JSONObject();

        try{
            linkAccountAuthJsonObject.put("method",loginInfo.getMethod());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountAuthJsonObject.put("params",loginInfo.getParams());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            linkAccountJsonObject.put("type",loginInfo.getAccountType());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountJsonObject.put("id",loginInfo.getAccountId());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            linkAccountJsonObject.put("auth",linkAccountAuthJsonObject);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            jsonRequestObject.put("link_account",linkAccountJsonObject);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonRequestObject.put("timestamp",System.currentTimeMillis()/1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            // Sent as 1 or 0; relogin always passes false here.
            jsonRequestObject.put("create_account",createAccount?1:0);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Applied after create_account is set, so that field is included too.
        WebUtil.encryptSHA256(jsonRequestObject);

        LogUtil.e("testLogloginSdkAccount accountType:" + loginInfo.getAccountType());

        UrlManager.getInstance().createRequest(LoginAccountRequest.class)
                .send(HeaderManager.getInstance().getHeadersMap(),jsonRequestObject.toString())
                .enqueue(new Callback<SDKServerRespone>() {
                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        LogUtil.e("testLogloginAccount onResponse 0");
                        if(response.isSuccessful()){
                            LogUtil.e("testLogloginAccount onResponse succeed");
                            // A success state means the reply data must parse into a
                            // CommonAccount; a parse failure is reported as 10015.
                            if(SDKRetrofitHelper.isSuccess(response.body().getState())){
                                currentAccount = CommonAccount.fromJsonTouched(response.body().getData());
                                if(currentAccount == null){
                                    listener.onLoginFail(BranelinSDKError.newBuilder(10015).withMessage("LoginSDKParseServiceInfoError").build());
                                }else{

                                    // The account is stored in CommonAccountManager before the
                                    // last login type is saved and before any listener runs, so
                                    // callbacks see the new state.
                                    CommonAccountManager.getInstance(context).setCurrentAccount(currentAccount);
                                    saveLastLoginType(context,loginInfo.getAccountType());

                                    BranelinSDKEvents.logSDKInfo("game_account_login_client",new HashMap(){
                                        {
                                            put("account_type",loginInfo.getAccountType().toString());
                                            put("game_account_id",loginInfo.getAccountId());
                                        }
                                    },new BranelinSDKModuleInfo("sdk","login"));

                                    // Later requests built from HeaderManager's map carry this
                                    // session token, the bind request among them.
                                    HeaderManager.getInstance().putHeader("session-token",currentAccount.getSessionToken());
                                    if(listener != null){
                                        listener.onLoginSucceed(currentAccount);
                                    }

                                    // Listeners waiting for a finished login are called last,
                                    // after the caller's own success callback.
                                    notifyLoginFinished();
                                }
                            }else{
                                // A null state means no server code can be read, so this case is
                                // checked before the 5005 relogin case.
                                if(response.body().getState() == null) {
                                    if (listener != null) {
                                        listener.onLoginFail(BranelinSDKError.newBuilder(10014).withMessage("LoginSDKStateEmpty").build());
                                    }
                                }else if(allowRelogin && response.body().getState().getCode() == 5005){
                                    // Relogin uses the type and id of the login that was just
                                    // rejected, so the stored account must hold a link with that
                                    // id. Its result is passed to the original listener, which may
                                    // be null.
                                    startReloginFlow(context, loginInfo.getAccountType(), loginInfo.getAccountId(), new LoginListener() {
                                        @Override
                                        public void onLoginSucceed(CommonAccount account) {
                                            if (listener != null) {
                                                listener.onLoginSucceed(account);
                                            }
                                        }

                                        @Override
                                        public void onLoginFail(BranelinSDKError error) {
                                            if (listener != null) {
                                                listener.onLoginFail(error);
                                            }
                                        }

                                        @Override
                                        public void onLoginCancel() {
                                            if (listener != null) {
                                                listener.onLoginCancel();
                                            }
                                        }
                                    });
                                }else{
                                    if(listener != null){
                                        // Any other server code, or a 5005 when relogin is not
                                        // allowed, ends here with the server's code and message
                                        // attached.
                                        listener.onLoginFail(BranelinSDKError.newBuilder(10014).withMessage("LoginSDKCodeError").withServerCode(response.body().getState().getCode()).withServerMessage(response.body().getState().getMsg()).build());
                                    }
                                }
                            }
                        }else {
                            // Same HTTP error handling as the bind path, with code 10013.
                            if(listener != null){
                                String responseString = null;

                                try {
                                    responseString = response.errorBody().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if(responseString == null){
                                    responseString = "loginHttpCodeError";
                                }

                                // The HTTP status goes in as the server code, for example 500 for
                                // an internal server error reply.
                                listener.onLoginFail(BranelinSDKError.newBuilder(10013).withMessage("LoginHttpCodeError").withServerCode(response.code()).withServerMessage(responseString).build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                        LogUtil.e("testLogloginAccount onFailure");
                        t.printStackTrace();
                        if(listener != null){
                            // The transport failure keeps the original Throwable as the error's
                            // cause.
                            listener.onLoginFail(BranelinSDKError.newBuilder(10012).withMessage("SDKLoginError").withCause(t).build());
                        }
                    }
                });
    }

    /**
     * Holder class: the singleton is built when getInstance first touches this class, and JVM
     * class initialization builds it only once.
     */
    private static class LoginManagerHolder {
        static CommonLoginManager instance = new CommonLoginManager();
    }

    /**
     * Every internal path, such as bindAdditionAccount and the login task, goes back through this
     * instance, so all of them share one provider map and one currentAccount.
     */
    public static CommonLoginManager getInstance() {
        return LoginManagerHolder.instance;
    }

    /**
     * Java runs the field initializers, including the provider map declared further down, before
     * this body, so the map exists when it is filled here.
     */
    private CommonLoginManager() {

        loginFinishedListeners = new ArrayList<OnLoginFinishedListener>();

        // 注册 LoginManagerProviders 里声明的所有登录方式
        Class<?> classes[] = LoginManagerProviders.class.getDeclaredClasses();
        // Each nested class of LoginManagerProviders is created through its no-argument
        // constructor and registered under its account type's name.
        if (classes != null) {
            for (Class<?> cls : classes) {
                LoginManagerProvider provider;
                try {
                    // Any class that cannot be created or is not a LoginManagerProvider throws
                    // here and is skipped without a log; the other providers still register.
                    provider = (LoginManagerProvider) cls.newInstance();
                    // If two providers report the same type name, the one processed later replaces
                    // the earlier one. getDeclaredClasses gives no ordering guarantee.
                    loginManagerProviders.put(provider.getAccountType().getName(), provider);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Maps each AccountType name to the provider that gives that platform's login manager.
     */
    Map<String, LoginManagerProvider> loginManagerProviders = new HashMap<String, LoginManagerProvider>();

    /**
     * Links an account type to the manager that performs its platform login and logout.
     */
    interface LoginManagerProvider {
        AccountType getAccountType();

        BaseAdditionLoginManager getLoginManager();
    }

    /**
     * Outcome callback for login. All entry points in this class allow it to be null, except where
     * noted for the server parse failure path.
     */
    public interface LoginListener{
        void onLoginSucceed(CommonAccount account);
        void onLoginFail(BranelinSDKError error);
        void onLoginCancel();
    }

    /**
     * Outcome callback for bindAdditionAccount; exactly one method is called per bind attempt.
     */
    public interface BindAccountListener{
        void onBindSucceed();
        void onBindFail(BranelinSDKError error);
        void onBindCancel();
    }

    /**
     * Relogin without a required account id, so startReloginFlow only checks that the link type
     * matches.
     */
    private void startRelogin(Context context,BaseAdditionAccount.AccountType accountType,LoginListener listener){
        startReloginFlow(context,accountType,null,listener);
    }

    /**
     * Rebuilds a login from the first stored account. It requires that account to exist (else
     * 10021) and to hold a link of accountType (else 10025). When accountId is not blank it must
     * also hold that id (else 10020). The stored relogin token is then sent with method
     * RELOGIN_AUTH, with no new account and no further relogin.
     */
    private void startReloginFlow(final Context context, final BaseAdditionAccount.AccountType accountType, final String accountId,final LoginListener listener){

        LogUtil.e("testLogstartReloginFlow accountType：" + accountType + " accountId：" + accountId);

        BranelinSDKEvents.logSDKInfo("SDK_startReloginFlow", new HashMap() {
            {
                put("accounttype", accountType==null?"empty":accountType.getName());
            }
        }, new BranelinSDKModuleInfo("sdk", "login"));

        // Logs each outcome before forwarding it. The fail branch tolerates a null error, while
        // the success branch reads the account's id.
        final LoginListener wrappedListener = new LoginListener() {
            @Override
            public void onLoginCancel() {
                BranelinSDKEvents.logSDKInfo("SDK_startReloginFlowCancel", new BranelinSDKModuleInfo("sdk", "login"));

                if (listener != null) {
                    listener.onLoginCancel();
                }
            }

            @Override
            public void onLoginFail(final BranelinSDKError error) {
                BranelinSDKEvents.logSDKError("SDK_startReloginFlowFail", new HashMap() {
                    {
                        put("error", error==null?"empty":error.toString());
                    }
                }, error, new BranelinSDKModuleInfo("sdk", "login"));

                if (listener != null) {
                    listener.onLoginFail(error);
                }
            }

            @Override
            public void onLoginSucceed(final CommonAccount account) {
                BranelinSDKEvents.logSDKInfo("SDK_startReloginFlowSucceed", new HashMap() {
                    {
                        put("sdkAccountid", account.getGameAccountId());
                    }
                }, new BranelinSDKModuleInfo("sdk", "login"));

                if (listener != null) {
                    listener.onLoginSucceed(account);
                }
            }
        };

        // Uses the first stored account, not the current one, so relogin can work after logout has
        // cleared currentAccount.
        CommonAccount lastAccount = CommonAccountManager.getInstance(context).getFirstAccount();
        if(lastAccount == null){
            wrappedListener.onLoginFail(BranelinSDKError.newBuilder(10021).withMessage("reloginErrorLastAccountEmpty").build());
            return;
        }

        LogUtil.d("testLoglastAccount:" + lastAccount.getGameAccountId());
        // Type check: a stored account without a link of the requested type cannot stand in for
        // that platform's login.
        if(!lastAccount.hasLinkAccountOfType(accountType)){
            wrappedListener.onLoginFail(BranelinSDKError.newBuilder(10025).withMessage("reloginErrorLastAccountTypeError").build());
            return;
        }

        // The id check runs only when an id was given; startRelogin passes null and so skips it.
        if(!StringUtil.isBlank(accountId) && !lastAccount.hasLinkAccountId(accountId)){
            wrappedListener.onLoginFail(BranelinSDKError.newBuilder(10020).withMessage("reloginErrorLastAccountIdError").build());
            return;
        }

        // Every field is read from the stored relogin record of lastAccount, not from the platform
        // login that failed.
        SdkLoginInfo info = new SdkLoginInfo() {
            @Override
            public JSONObject getParams() {
                JSONObject params = new JSONObject();
                try{
                    // The stored relogin token is the only auth parameter sent.
                    params.put("relogin_token",lastAccount.getRelogin().getToken());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getAccountId() {
                return lastAccount.getRelogin().getAccountId();
            }

            @Override
            public AccountType getAccountType() {
                return lastAccount.getRelogin().getAccountType();
            }

            @Override
            public String getMethod() {
                // Constant auth method that tells the server this login uses a relogin token
                // rather than platform credentials.
                return "RELOGIN_AUTH";
            }
        };

        // createAccount is false and allowRelogin is false, so a relogin never creates an account
        // and never leads to a second relogin.
        loginSdkServer(context,info,false,wrappedListener,false);
    }

    /**
     * Public login entry. The work runs as a LoginAdditionAccountTask through BaseTask, and its
     * TaskResult is turned back into LoginListener calls.
     */
    public void loginAdditionAccount(final Activity activity, final BaseAdditionAccount.AccountType accountType,final boolean createAccount, final LoginListener listener) {

        // The task info carries the activity, type and createAccount flag into
        // LoginAdditionAccountTask.onStart, which calls doLoginAdditionAccount.
        BaseTask.runTask(LoginAdditionAccountTask.class,new LoginAdditionAccountTaskInfo(activity,accountType,createAccount),new BaseTask.FinishListner<CommonAccount>() {
            @Override
            public void onFinish(final TaskResult<CommonAccount> result) {
                // With no listener, the task result is dropped, including the logging below.
                if(listener == null){
                    return;
                }

                // Success and failure are each logged before the listener is called.
                if(result.isSuccess()){
                    BranelinSDKEvents.logSDKInfo("SDK_loginAdditionAccountSucceed",new HashMap(){
                        {
                            if(result.getData()!=null){
                                put("accountId",result.getData().getGameAccountId());
                            }
                        }
                    },new BranelinSDKModuleInfo("sdk","login"));

                    listener.onLoginSucceed(result.getData());

                }else{
                    BranelinSDKEvents.logSDKError("SDK_loginAdditionAccountFail",new HashMap(){
                        {
                            put("error",result.getError());
                        }
                    },result.getError(),new BranelinSDKModuleInfo("sdk","login"));
                    // Client code 2 is the error that LoginAdditionAccountTask builds for a
                    // cancel. Here it becomes onLoginCancel again, so a user cancel never arrives
                    // as onLoginFail.
                    if(result.getError().getClientCode() == 2){
                        listener.onLoginCancel();
                    }else{
                        listener.onLoginFail(result.getError());
                    }
                }
            }
        });
    }

    /**
     * Logs out of the platform of the last login type. On success the current account is cleared;
     * the stored account stays on disk for the next login's relogin.
     */
    public void logout(final Activity activity, final BaseAdditionLoginManager.AdditionLogoutListener listener){
        // Logout targets the platform of the last saved login type, not whatever type the caller
        // last used in this session.
        BaseAdditionAccount.AccountType accountType = getLastLoginType(activity);
        // A missing saved type gives a null manager, so both cases end in the 10025 failure below.
        BaseAdditionLoginManager loginManager = accountType == null ? null : getLoginManager(accountType);
        if (loginManager == null) {
            listener.onFail(BranelinSDKError.newBuilder(10025).withMessage("BaseAdditionLoginManager not found for " + accountType).build());
            return;
        }
        // Only the platform's success clears the current account; a platform failure leaves
        // currentAccount as it was.
        loginManager.logout(activity, new BaseAdditionLoginManager.AdditionLogoutListener() {
            @Override
            public void onSucceed() {
                // Clears this manager's field only; CommonAccountManager's stored accounts are
                // left in place for relogin.
                currentAccount = null;
                listener.onSucceed();
            }

            @Override
            public void onFail(BranelinSDKError error) {
                listener.onFail(error);
            }
        });
    }

    /**
     * Device login with createAccount true, so the server may create an account for a device it
     * has not seen.
     */
    public void loginWithDefaultAccount(final Activity activity, final LoginListener listener){
        loginAdditionAccount(activity, BaseAdditionAccount.AccountType.device, true,listener);
    }

    /**
     * Runs the platform login for the type. Success leads to loginWithInfo, cancel goes straight
     * to the listener, and a failure with code 10012 falls back to relogin. It is called from
     * LoginAdditionAccountTask.
     */
    private void doLoginAdditionAccount(final Activity activity, final AccountType accountType, final boolean createAccount,final LoginListener listener) {
        BranelinSDKEvents.logSDKInfo("SDK_loginAdditionAccount",new HashMap(){
            {
                put("accountType",accountType==null?"empty":accountType.getName());
            }
        },new BranelinSDKModuleInfo("sdk","login"));

        // No provider for the type means 10025, and the platform is never contacted.
        BaseAdditionLoginManager loginManager = CommonLoginManager.getInstance().getLoginManager(accountType);
        if (loginManager == null) {
            if(listener != null){
                listener.onLoginFail(BranelinSDKError.newBuilder(10025).withMessage("BaseAdditionLoginManager not found for " + accountType).build());
            }
        }else{
            loginManager.login(activity, new BaseAdditionLoginManager.AdditionLoginListener() {
                @Override
                public void onCancel() {
                    LogUtil.e("testLog loginAdditionAccount onCancel");
                    if(listener != null){
                        listener.onLoginCancel();
                    }
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    LogUtil.e("testLog loginAdditionAccount onFail:" + error.toString());
                    // Only client code 10012 from the platform triggers the relogin fallback;
                    // every other error goes to the listener unchanged.
                    if(error.getClientCode() == 10012){
                        // Relogin is asked only for the account type, so any stored account linked
                        // to that type qualifies.
                        startRelogin(activity,accountType,listener);
                    }else{
                        if(listener != null){
                            listener.onLoginFail(error);
                        }
                    }
                }

                @Override
                public void onSucceed(BaseAdditionAccount loginInfo) {
                    if(loginInfo != null) {
                        LogUtil.e("testLog CmdLogin onSucceed:" + loginInfo.getAccountId());
                    }
                    // The platform account is passed on even when null, and loginSdkServer then
                    // fails with 10020.
                    loginWithInfo(activity,loginInfo,createAccount,listener);
                }
            });
        }
    }

    /**
     * Called synchronously on the thread that completes the login or bind, often a Retrofit
     * callback thread.
     */
    private void notifyLoginFinished(){
        if (loginFinishedListeners.size() > 0) {
            // A listener that adds or removes listeners during this loop makes the ArrayList
            // iterator throw ConcurrentModificationException.
            for (OnLoginFinishedListener listener : loginFinishedListeners) {
                listener.onLoginFinished();
            }
        }
    }

    /**
     * Duplicates are allowed, and each copy is called on every notification.
     */
    public void addOnLoginFinishedListener(OnLoginFinishedListener listener) {
        loginFinishedListeners.add(listener);
    }
    
    /**
     * Null before any successful login and again after a successful logout.
     */
    public CommonAccount getCurrentAccount(){
        return currentAccount;
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public void removeOnLoginFinishedListener(OnLoginFinishedListener listener) {
        loginFinishedListeners.remove(listener);
    }

    /**
     * Fires after a server login succeeds, after a server bind succeeds, and when a bind finds the
     * type already linked.
     */
    public interface OnLoginFinishedListener{
        void onLoginFinished();
    }

    /**
     * Start info for the login task; its context must be an Activity, because onStart casts it
     * back to one.
     */
    static class LoginAdditionAccountTaskInfo extends BaseTaskStartInfo {
        AccountType accountType;
        boolean createAccount;

        public LoginAdditionAccountTaskInfo(Activity context, AccountType accountType, boolean createAccount){
            super(context);
            this.accountType = accountType;
            this.createAccount = createAccount;
        }

        public boolean isCreateAccount() {
            return createAccount;
        }

        public AccountType getAccountType() {
            return accountType;
        }
    }

    /**
     * Task wrapper around doLoginAdditionAccount. The three listener outcomes become one
     * TaskResult, with cancel folded into a failure.
     */
    public static class LoginAdditionAccountTask extends SingleTask<LoginAdditionAccountTaskInfo,CommonAccount> {
        @Override
        public String getTaskName() {
            return "LoginAdditionAccountTask";
        }

        @Override
        protected void onStart(LoginAdditionAccountTaskInfo startInfo, final BaseTask<LoginAdditionAccountTaskInfo, CommonAccount>.CallbackHelper callback) {
            // The cast holds because LoginAdditionAccountTaskInfo accepts only an Activity as
            // context.
            CommonLoginManager.getInstance().doLoginAdditionAccount((Activity) startInfo.getContext(), startInfo.getAccountType(), startInfo.isCreateAccount(), new LoginListener() {
                @Override
                public void onLoginSucceed(final CommonAccount account) {

                    callback.succeed(account);
                }

                @Override
                public void onLoginFail(BranelinSDKError error) {
                    callback.fail(error);
                }

                @Override
                public void onLoginCancel() {
                    // Code 2 is the marker that loginAdditionAccount checks to turn this failure
                    // back into onLoginCancel.
                    callback.fail(BranelinSDKError.newBuilder(2).withMessage("loginCancel").build());
                }
            });
        }
    }

    /**
     * Holder for the built-in providers; the constructor registers every nested class here by
     * reflection, so adding one here is enough to support a new type.
     */
    static class LoginManagerProviders {
        /**
         * Each provider needs a no-argument constructor, because registration creates it with
         * Class.newInstance.
         */
        static class GoogleLoginProvider implements LoginManagerProvider {
            @Override
            public AccountType getAccountType() {
                return AccountType.googlePlayGame;
            }

            @Override
            public BaseAdditionLoginManager getLoginManager() {
                return GoogleLoginManager.getInstance();
            }
        }

        static class OppoNetLoginProvider implements LoginManagerProvider {
            @Override
            public AccountType getAccountType() {
                return AccountType.oppoNet;
            }

            @Override
            public BaseAdditionLoginManager getLoginManager() {
                return OppoNetLoginManager.getInstance();
            }
        }

        static class VivoNetLoginProvider implements LoginManagerProvider {
            @Override
            public AccountType getAccountType() {
                return AccountType.vivoNet;
            }

            @Override
            public BaseAdditionLoginManager getLoginManager() {
                return VivoNetLoginManager.getInstance();
            }
        }

        /**
         * Provider for device login, the type that loginWithDefaultAccount uses.
         */
        static class DeviceLoginProvider implements LoginManagerProvider {
            @Override
            public AccountType getAccountType() {
                return AccountType.device;
            }

            @Override
            public BaseAdditionLoginManager getLoginManager() {
                // Returns a new manager on each lookup, unlike the other providers, which return
                // shared instances.
                return new DeviceLoginManager();
            }
        }
    }

    /**
     * Device-based platform account: a single id serves as the account id, the token and the
     * device id.
     */
    static class DeviceAccount extends BaseAdditionAccount{
        String accountId = null;
        public DeviceAccount(String accountId){
            this.accountId = accountId;
        }

        @Override
        public AccountType getAccountType() {
            return AccountType.device;
        }

        /**
         * The token is the same string as the account id, so the token adds no separate
         * credential.
         */
        @Override
        public Object getToken() {
            return getDeviceId();
        }

        @Override
        public JSONObject getParams() {
            // An empty object, so a device login sends no auth params beyond the method, type and
            // id.
            return new JSONObject();
        }

        @Override
        public String getAccountId() {
            return accountId;
        }

        public String getDeviceId() {
            return accountId;
        }
    }

    /**
     * Device login never shows UI. Both login paths succeed at once with an account built from
     * Puid.getPuid, and logout only logs and calls back.
     */
    static class DeviceLoginManager extends BaseAdditionLoginManager<DeviceAccount>{
        @Override
        public void loginSilently(Activity activity, AdditionLoginListener<DeviceAccount> listener) {
            // Logs isSilently as true; apart from that flag this path behaves the same as login
            // below.
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogin", new HashMap() {
                {
                    put("isSilently", true);
                }
            }, new BranelinSDKModuleInfo("sdk", "login"));
            if(listener != null){
                // Succeeds synchronously on the caller's thread, so the next step of the login
                // flow runs before this method returns.
                listener.onSucceed(new DeviceAccount(Puid.getPuid(activity)));
            }
        }

        @Override
        public void login(Activity activity, AdditionLoginListener<DeviceAccount> listener) {
            // The only difference from loginSilently is the logged flag.
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogin", new HashMap() {
                {
                    put("isSilently", false);
                }
            }, new BranelinSDKModuleInfo("sdk", "login"));
            if(listener != null){
                listener.onSucceed(new DeviceAccount(Puid.getPuid(activity)));
            }
        }

        /**
         * Device logout has no platform session to end, so it logs and then calls back.
         */
        @Override
        public void logout(Activity activity, AdditionLogoutListener listener) {
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogout", new BranelinSDKModuleInfo("sdk", "login"));
            // The callback runs synchronously when a listener is given.
            if (listener != null) {
                listener.onLogout();
            }
        }
    }
}
