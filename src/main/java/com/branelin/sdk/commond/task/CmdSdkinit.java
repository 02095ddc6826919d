/*
 * Runs SDK initialization once the app-init step it depends on has finished. It sets up event
 * logging and request headers, checks the SDK config, starts ads and the optional TeaAgent
 * analytics, then fetches online parameters from the server and reports success or failure through
 * the task helper. initOnlineParam first waits for the device fingerprint, then posts a signed
 * JSON body built by getNetworkParam with a retry limit of 3, and applies the returned data to the
 * update check, the chat-group URL and the rating settings. The static hadinitSucceed flag makes
 * every later run succeed at once without repeating any setup.
 */
package com.branelin.sdk.commond.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.base.device.FingerInfo;
import com.base.id.Puid;
import com.base.log.JMData;
import com.base.log.config.JMConfiguration;
import com.base.network.HeaderManager;
import com.base.util.LauncherUtil;
import com.base.util.LogUtil;
import com.base.util.ThreadUtil;
import com.base.util.WebUtil;
import com.erasuper.common.EraSuper;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.branelin.BraneLinSDK;
import com.branelin.BranelinUnityPlugin;
import com.branelin.core.BranelinSDKCore;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.apkupdate.ApkUpdateManager;
import com.branelin.sdk.commond.Info.SdkinitFinishMessage;
import com.branelin.sdk.commond.Info.SdkinitInfo;
import com.branelin.sdk.config.DeviceConfigManager;
import com.branelin.sdk.config.GameConfigManager;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.network.UrlManager;
import retrofit2.Call;
import retrofit2.Response;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.OnlineParamRequest;
import com.branelin.sdk.purchase.BranelinSDKPaymentManager;
import com.branelin.sdk.rating.RatingActivity;
import com.branelin.sdk.task.BaseTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK初始化
 */
public class CmdSdkinit extends AppinitDependentSingleTask<SdkinitInfo, SdkinitFinishMessage> {

    /**
     * Static, so it outlives a single task instance; it becomes true only inside
     * InitCallback.onSuccess, after the online-parameter request and update check have both
     * passed.
     */
    static boolean hadinitSucceed;
    /**
     * Set to true only when all three TeaAgent config values are non-empty and TeaAgent.init
     * returned without throwing; it stays false otherwise.
     */
    static boolean activeToutiao;

    @Override
    public String getTaskName() {
        return "CmdSdkInit";
    }

    @Override
    protected void onAppinitFinish(final SdkinitInfo cmdInfo, final BaseTask<SdkinitInfo, SdkinitFinishMessage>.CallbackHelper helper) {

        final Context context = cmdInfo.getContext();

        LogUtil.e("testLog CmdSdkInit start");

        LogUtil.e("Branelin SDK is debug mode:false");

        // Checked before any setup, so after one full success a repeat run does not re-initialise
        // logging, ads or payment, and it sends no request.
        if (hadinitSucceed) {
            helper.succeed(new SdkinitFinishMessage("CmdSdkInitFinish"));
            return;
        }

        String gameId = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_GAMEID, context);
        // Logging is configured with the game id before the config-completeness check, so it is
        // set up even on runs that then fail with 10022.
        JMData.init(context,
                JMConfiguration.init("branelin", gameId)
                        .setPostUrl(UrlManager.getLogPostUrl())
                        .setTimeUrl(UrlManager.getLogTimeUrl())
                        .setPostMaskKey("YOUR_POST_MASK_KEY") // 设置log加密配置
        );

        //设置游戏内容版本号
        GameConfigManager.getInstance().setGameContentVersion(cmdInfo.getContentVersion());
        // Reads the stored version back into a header so that later requests built from
        // getHeadersMap, including the online-parameter request below, carry it.
        HeaderManager.getInstance().putHeader(
                "cp_content_version", GameConfigManager.getInstance().getGameContentVersion());

        // An incomplete config ends the run with error 10022 before ads, analytics or any network
        // call start; hadinitSucceed stays false, so the next run tries again.
        if (!SDKConfigManager.isConfigComplete(context)) {
            helper.fail(BranelinSDKError.newBuilder(10022).setMessage("SdkConfigFileError").setDomain("SDKErrorDomainSDKClient").build());
            return;
        }

        String appid = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_GAMEID, context);
        // The Unity ads callback is installed only when the Unity plugin already holds an
        // activity; plain Android hosts skip it.
        if (BranelinUnityPlugin.mActivity != null) {
            EraSuper.setUnityAdsCallBack();
        }
        // Every ad event the ads layer reports is forwarded unchanged to logCustomEvent, so ad
        // analytics go through the same event pipeline as SDK events.
        BraneLinSDK.initAds(context, appid, Puid.getPuid(context), new EraSuper.AdsEventInterface() {
            @Override
            public void onEvent(String name, Map params) {
                BranelinSDKEvents.logCustomEvent(name, params);
            }
        });
        //头条数据初始化
        try {
            String aid = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_TOUTIAO_MOBILE_APPID, context);
            String channel = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_TOUTIAO_CHANNEL, context);
            String app_name = SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_TOUTIAO_APPNAME, context);
            // All three values must be non-empty. Integer.parseInt throws on a non-numeric aid
            // such as "abc"; the catch below swallows it, leaves activeToutiao false and lets init
            // go on.
            if (!TextUtils.isEmpty(aid) && !TextUtils.isEmpty(channel) && !TextUtils.isEmpty(app_name)) {
                TeaAgent.init(TeaConfigBuilder.create(context).setAppName(app_name).setChannel(channel).setAid(Integer.parseInt(aid)).
                        createTeaConfig());
                activeToutiao = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The outcome arrives later through InitCallback, so this method returns before the server
        // answers.
        initOnlineParam(cmdInfo.getContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // The flag is set before helper.succeed, so any run that starts from inside the
                // success handling already takes the early return.
                hadinitSucceed = true;
                LauncherUtil.onLauncher(context);

                helper.succeed(new SdkinitFinishMessage("CmdSdkInitFinish"));
            }

            @Override
            public void onError(BranelinSDKError error) {
                // A failure leaves hadinitSucceed false, so a later run repeats the whole
                // sequence, including the network request.
                helper.fail(error);
            }
        });
        // Called as soon as initOnlineParam returns, without waiting for its callbacks, so payment
        // setup does not depend on the online-parameter result.
        BranelinSDKPaymentManager.getInstance().SDKPaymentInit(context);
    }

    /**
     * 获取网络请求参数
     */
    private JSONObject getNetworkParam(Context context) {
        // A null context yields null, which initOnlineParam turns into error 10022
        // "getNetworkParamError".
        if (context == null) return null;

        JSONObject networkParam = new JSONObject();
        // Each field has its own try block, so a JSONException on one field drops only that field
        // and the rest are still sent.
        try {
            networkParam.put("device_info", DeviceConfigManager.getInstance().getDeviceInfo(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            networkParam.put("sdk_info", SDKConfigManager.getSdkInfoList());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            networkParam.put("package_info", GameConfigManager.getInstance().getConfigJson(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            networkParam.put("pub_info", SDKConfigManager.getPublisherInfo(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Whole seconds: 5,999 ms becomes 5 by integer division.
            networkParam.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every field, timestamp included, has been put, so whatever it computes covers
        // the complete body; its return value is not used.
        WebUtil.encryptSHA256(networkParam);
        return networkParam;
    }


    private void initOnlineParam(final Context context, final InitCallback callback) {

        // Emits the start event before the fingerprint wait, so it is logged even when the request
        // later fails.
        BranelinSDKEvents.logSDKInfo("BranelinSdkInitStart", new BranelinSDKModuleInfo("sdk", "sdkinit"));

        // The request is built only once the fingerprint is complete, because the idfa header
        // below must be in the header map before getHeadersMap is read for the call.
        FingerInfo.getFinger(context).complete(context, new FingerInfo.CompleteListener() {
            @Override
            public void onFinish(FingerInfo fingerInfo) {

                // The idfa header is added only for a real value; null, "NULL" and "__IDFA__" are
                // skipped, and the header map keeps whatever it had before.
                if (fingerInfo != null && fingerInfo.getIdfa() != null && !fingerInfo.getIdfa().equals("NULL") && !fingerInfo.getIdfa().equals("__IDFA__")) {
                    HeaderManager.getInstance().putHeader("idfa", fingerInfo.getIdfa());
                }

                JSONObject networkParam = getNetworkParam(context);
                if (networkParam == null) {
                    if (callback != null) {
                        callback.onError(BranelinSDKError.newBuilder(10022)
                                .setMessage("getNetworkParamError")
                                .setDomain("SDKErrorDomainSDKClient")
                                .build());
                    }
                    return;
                }
                LogUtil.d("testLognetworkParam:" + networkParam.toString());
                // Four outcomes follow: HTTP success with a success state, HTTP success with
                // another state (10014), HTTP failure (10013) and transport failure (10012).
                SDKRetrofitHelper.getInstance().executeWithRetry(UrlManager.getOnlineParamRetrofit()
                        .create(OnlineParamRequest.class)
                        .getOnlineParam(HeaderManager.getInstance().getHeadersMap(), networkParam.toString()), new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
                    @Override
                    public long getRetryDelay(int retryCount) {
                        // The same 5000 ms delay is returned for every retry count.
                        return 5000;
                    }

                    @Override
                    public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                        if (response.isSuccessful()) {
                            if (SDKRetrofitHelper.isSuccess(response.body().getState())) {

                                BranelinSDKEvents.logSDKInfo("BranelinSdkInitSucceed", new BranelinSDKModuleInfo("sdk", "sdkinit"));

                                // callback.onSuccess is reached only through onUpdateSkipped, so
                                // the command finishes only when the update check takes that
                                // branch.
                                // The dialog is UI, and this answer comes on executeWithRetry's own thread.
                                ThreadUtil.runOnMainThread(() -> ApkUpdateManager.create().checkUpdate(context, response.body().getData(), new ApkUpdateManager.CheckCallback() {
                                    @Override
                                    public void onUpdateNeeded() {
                                    }

                                    @Override
                                    public void onUpdateSkipped() {
                                        if (callback != null) callback.onSuccess();
                                    }
                                }));

                                try {
                                    // Parsed on the callback thread while the update check is
                                    // queued for the main thread. A JSONException here is only
                                    // printed, so malformed data never changes the init result.
                                    JSONObject data = new JSONObject(response.body().getData());
                                    if (data.has("open_params")) {
                                        JSONObject openParams = data.getJSONObject("open_params");
                                        if (openParams.has("social")) {
                                            JSONObject social = openParams.getJSONObject("social");
                                            // optString returns an empty string when
                                            // addChatGroupUrl is absent, so a social block without
                                            // it clears the stored URL.
                                            BranelinSDKCore.addChatGroupUrl = social.optString("addChatGroupUrl");
                                        } else {
                                            Log.e("LManager", "OpenParams no exit social:" + response.body().getData());
                                        }
                                        if (openParams.has("askRating")) {
                                            JSONObject rating = openParams.getJSONObject("askRating");
                                            if (rating.has("isEnableRating"))
                                                RatingActivity.enableRating = Boolean.parseBoolean(rating.optString("isEnableRating"));
                                            if (rating.has("rating_pgk"))
                                                RatingActivity.targetMarketPackage = rating.optString("rating_pgk");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.d("LManager", "addChatGroupUrl:" + BranelinSDKCore.addChatGroupUrl);
                            } else {
                                // A well-formed reply whose state is not a success is logged and
                                // reported with 10014, carrying the HTTP code and the body's text
                                // as detail.
                                Map<String, String> map = new HashMap<>();
                                map.put("error", "BranelinSdkInitFail");
                                BranelinSDKEvents.logSDKError("BranelinSdkInitFail", map, BranelinSDKError.newBuilder(10014)
                                        .setMessage("onLineParamNetworkError")
                                        .setCause(new Exception("response not success state"))
                                        .setDomain("SDKErrorDomainSDKServer")
                                        .build(), new BranelinSDKModuleInfo("sdk", "sdkinit"));

                                if (callback != null) {
                                    String message = response.body() == null ? "" : response.body().toString();
                                    callback.onError(BranelinSDKError.newBuilder(10014)
                                            .setMessage("onLineParamNetworkError")
                                            .setHttpCode(response.code())
                                            .setDetail(message)
                                            .setDomain("SDKErrorDomainSDKServer")
                                            .build());
                                }
                            }
                        } else {
                            // An HTTP error is logged as an event with 10014, but the callback
                            // receives 10013 with the HTTP code and body text.
                            Map<String, String> map = new HashMap<>();
                            map.put("error", "BranelinSdkInitFail");
                            BranelinSDKEvents.logSDKError("BranelinSdkInitFail", map, BranelinSDKError.newBuilder(10014)
                                    .setMessage("onLineParamNetworkError")
                                    .setCause(new Exception("response not success"))
                                    .setDomain("SDKErrorDomainSDKServer")
                                    .build(), new BranelinSDKModuleInfo("sdk", "sdkinit"));

                            if (callback != null) {
                                String message = response.body() == null ? "" : response.body().toString();
                                callback.onError(BranelinSDKError.newBuilder(10013)
                                        .setMessage("onLineParamNetworkError")
                                        .setHttpCode(response.code())
                                        .setDetail(message)
                                        .setDomain("SDKErrorDomainSDKServer")
                                        .build());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SDKServerRespone> call, Throwable t) {
                        // A transport failure after the retries is logged and reported with 10012,
                        // and the Throwable becomes the error's cause in both places.
                        t.printStackTrace();
                        Map<String, String> map = new HashMap<>();
                        map.put("error", "BranelinSdkInitFail");
                        BranelinSDKEvents.logSDKError("BranelinSdkInitFail", map, BranelinSDKError.newBuilder(10012)
                                .setMessage("onLineParamNetworkError")
                                .setCause(t)
                                .setDomain("SDKErrorDomainSDKServer")
                                .build(), new BranelinSDKModuleInfo("sdk", "sdkinit"));

                        if (callback != null) {
                            callback.onError(BranelinSDKError.newBuilder(10012)
                                    .setMessage("onLineParamNetworkError")
                                    .setCause(t)
                                    .setDomain("SDKErrorDomainSDKServer")
                                    .build());
                        }
                    }

                    // Empty, so retries after transport errors happen without any log or callback.
                    @Override
                    public void onRetry(Call<SDKServerRespone> call, Throwable t, int retryCount) {

                    }
                }, 3);
            }
        });
    }

    /**
     * Bridges the asynchronous request back to the task helper: onSuccess sets hadinitSucceed,
     * runs the launcher hook and succeeds the task, and onError fails it.
     */
    interface InitCallback {
        void onSuccess();

        void onError(BranelinSDKError error);
    }

    /**
     * Returns false for every error without looking at it.
     */
    @Override
    protected boolean onAppinitError(SdkinitInfo cmdInfo, BranelinSDKError error) {
        return false;
    }
}
