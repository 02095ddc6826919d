/*
 * Gives the game one shared entry point that turns its calls into SDK command tasks. Init, app
 * init, exit and role reporting each run a task through BaseTask.runTask and pass the TaskResult
 * on to a callback or to the log. The activity lifecycle hooks forward to BraneLinSDK. Resume,
 * pause, activity result and configuration change also run a matching command task with no
 * listener. The only instance state is the role report retry counter. The chat group link is a
 * static field that is read each time the group page is opened.
 */
package com.branelin.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.base.IPublic;
import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.branelin.BraneLinSDK;
import com.branelin.authcore.info.BranelinSDKInitResult;
import com.branelin.authcore.info.BranelinSDKRoleInfo;
import com.branelin.core.info.BranelinSDKConfiguration;
import com.branelin.sdk.commond.Info.ActivityConfigurationChangeStartInfo;
import com.branelin.sdk.commond.Info.ActivityResultInfo;
import com.branelin.sdk.commond.Info.AppinitFinishMessage;
import com.branelin.sdk.commond.Info.AppinitInfo;
import com.branelin.sdk.commond.Info.ExitGameFinishMessage;
import com.branelin.sdk.commond.Info.RoleLoadFinishMessage;
import com.branelin.sdk.commond.Info.SdkinitFinishMessage;
import com.branelin.sdk.commond.Info.SdkinitInfo;
import com.branelin.sdk.commond.task.CmdActivityOnConfigurationChange;
import com.branelin.sdk.commond.task.CmdActivityOnPause;
import com.branelin.sdk.commond.task.CmdActivityOnResume;
import com.branelin.sdk.commond.task.CmdActivityResult;
import com.branelin.sdk.commond.task.CmdAppinit;
import com.branelin.sdk.commond.task.CmdExitGame;
import com.branelin.sdk.commond.task.CmdReportRoleInfo;
import com.branelin.sdk.commond.task.CmdSdkinit;
import com.branelin.sdk.config.GameConfigManager;
import com.branelin.sdk.rating.RatingActivity;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.TaskResult;

/**
 * SDK 核心内容的入口
 */
public class BranelinSDKCore implements IPublic {

    /**
     * Read at call time by openJoinChatGroup, so a value set at any point takes effect on the next
     * call.
     */
    public static String addChatGroupUrl;
    /**
     * Counts the failed tries of the role report in progress. A success or the last failed try
     * resets it, so each report the game makes gets its own tries.
     */
    private int loadTimes;


    /**
     * 获取 appInit 任务得到的 Puid
     */
    public static String getPuid() {
        // Reads the static field on CmdAppinit directly, so the result is whatever that field
        // holds at the moment of the call.
        return CmdAppinit.Puid;
    }


    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private BranelinSDKCore() {

    }

    /**
     * Holder idiom: the JVM creates the instance once, on first access to SingletonHolder, and
     * class initialization makes that creation thread safe.
     */
    private static class SingletonHolder {
        static BranelinSDKCore instance = new BranelinSDKCore();
    }

    public static BranelinSDKCore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * SDK 初始化入口
     */
    public void SDKInit(final Context context, BranelinSDKConfiguration configuration, final BranelinSDKCallback<BranelinSDKInitResult> callback) {
        // The configuration is flattened to a map for the task, so it must not be null. The
        // callback is optional; on success it gets a new empty init result, and on failure it gets
        // the task's error.
        BaseTask.runTask(CmdSdkinit.class, new SdkinitInfo(context, configuration.toMapContent()), new BaseTask.FinishListner<SdkinitFinishMessage>() {
            @Override
            public void onFinish(TaskResult<SdkinitFinishMessage> result) {
                if (result.isFailed()) {
                    LogUtil.e("testLog sdkinit error:" + result.getError());
                    if (null != callback) {
                        callback.failure(result.getError());
                    }
                } else {
                    // getData() is dereferenced here, so a successful result is expected to carry
                    // data.
                    LogUtil.e("testLog sdkinit finish:" + result.getData().getMessage());
                    if (null != callback) {
                        callback.success(new BranelinSDKInitResult());
                    }
                }
            }
        });
    }

    public void appInit(Context context) {
        // Runs with a fixed tag string and no caller callback, so the outcome only reaches the
        // log.
        BaseTask.runTask(CmdAppinit.class, new AppinitInfo(context, "CmdAppinit0"), new BaseTask.FinishListner<AppinitFinishMessage>() {
            @Override
            public void onFinish(TaskResult<AppinitFinishMessage> result) {
                if (result.isFailed()) {
                    // Unlike the other failure logs, which print the error object, this one
                    // dereferences getError() for its client message.
                    LogUtil.e("testLog appinit error:" + result.getError().getClientMessage());

                } else {
                    LogUtil.e("testLog appinit finish:" + result.getData().getMessage());

                }
            }
        });
    }


    /**
     * 退出游戏时需要调用的方法
     */
    public void exitGame(Context context, final BranelinSDKCallback<String> callback) {
        // Exit needs only the context, so it uses the plain base start info. Success is reported
        // as the literal string "success".
        BaseTask.runTask(CmdExitGame.class, new BaseTaskStartInfo(context), new BaseTask.FinishListner<ExitGameFinishMessage>() {
            @Override
            public void onFinish(TaskResult<ExitGameFinishMessage> result) {
                if (result.isFailed()) {
                    LogUtil.e("testLog exitGame error:" + result.getError());
                    if (null != callback) {
                        callback.failure(result.getError());
                    }
                } else {
                    LogUtil.e("testLog exitGame finish:" + result.getData().getMessage());
                    if (null != callback) {
                        callback.success("success");
                    }
                }
            }
        });
    }

    /**
     * 以下几个方法是对应的 Activity 的生命周期函数，
     * 在实际项目中使用时，请在对应的 Activity 中添加方法，并调用
     */

    public void onActivityResume(Activity activity) {
        LogUtil.d("onActivityResume:" + activity);
        // Forwards to BraneLinSDK first, then runs the resume task. With a null listener, the
        // task's outcome never reaches the caller.
        BraneLinSDK.onResume(activity);
        BaseTask.runTask(CmdActivityOnResume.class, new BaseTaskStartInfo(activity), null);
    }

    public void onActivityPause(Activity activity) {
        LogUtil.d("onActivityPause:" + activity);
        // Same order as resume: BraneLinSDK first, then the pause task with no listener.
        BraneLinSDK.onPause(activity);
        BaseTask.runTask(CmdActivityOnPause.class, new BaseTaskStartInfo(activity), null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult:" + activity + "--resultCode:" + resultCode + "---resultCode:" + resultCode);
        // Packs the request code, result code and intent into one start info, so the result task
        // receives all three together.
        ActivityResultInfo activityResultInfo = new ActivityResultInfo(activity);
        activityResultInfo.setRequestCode(requestCode);
        activityResultInfo.setResultCode(resultCode);
        activityResultInfo.setData(data);
        BaseTask.runTask(CmdActivityResult.class, activityResultInfo, null);
    }

    public void onActivityStart(Activity activity) {
        LogUtil.d("onActivityStart:" + activity);
        // Start and stop only reach BraneLinSDK; no command task runs for them.
        BraneLinSDK.onStart(activity);

    }

    public void onActivityStop(Activity activity) {
        LogUtil.d("onActivityStop:" + activity);
        BraneLinSDK.onStop(activity);
    }

    public void onActivityDestroy(Activity activity) {
        LogUtil.d("onActivityDestroy:" + activity);
        BraneLinSDK.onDestroy(activity);
        // Also unregisters the AppsFlyer conversion listener when the activity is destroyed.
        AppsFlyerLib.getInstance().unregisterConversionListener();
    }

    public void onActivityBackPressed(Activity activity) {
        // Back press and create are only logged; nothing else happens for them.
        LogUtil.d("onActivityBackPressed:" + activity);
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        LogUtil.d("onActivityCreate:" + activity);
    }

    public void setGameUserID(Context context, String gameUserId) {
        // Stores the given game user id through GameConfigManager as the role id.
        GameConfigManager.getInstance().setRoleId(context, gameUserId);
    }

    /**
     * 报告角色登录的方法，失败时延迟重试
     */
    public void onRoleLoaded(final BranelinSDKRoleInfo roleInfo) {
        // The role info itself is the task's start info. On failure loadTimes rises, and while it
        // is under 3 the same report is posted again after 3000 ms. Trace: fail (1, retry), fail
        // (2, retry), fail (3, reset to 0, stop), so there are at most three tries in a row. The
        // counter belongs to the single instance, so overlapping reports share it.
        BaseTask.runTask(CmdReportRoleInfo.class, roleInfo, new BaseTask.FinishListner<RoleLoadFinishMessage>() {
            @Override
            public void onFinish(TaskResult<RoleLoadFinishMessage> result) {
                if (result.isFailed()) {
                    LogUtil.e("testLog onRoleLoaded error:" + result.getError());
                    loadTimes++;
                    if (loadTimes < 3) {
                        // A handler on the main looper makes the retry run on the main thread,
                        // whichever thread delivered the failed result.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onRoleLoaded(roleInfo);
                            }
                        }, 3 * 1000);
                    } else {
                        loadTimes = 0;
                    }
                } else {
                    loadTimes = 0;
                    LogUtil.e("testLog onRoleLoaded finish:" + result.getData().getMessage());
                }
            }
        });
    }

    /**
     * 打开加入玩家社群页面的方法
     */
    public boolean openJoinChatGroup(Context context) {
        // Returns true only when startActivity returns normally for the link. A blank link, or any
        // exception thrown while starting, gives false.
        if (!StringUtil.isBlank(addChatGroupUrl)) {
            Uri uri = Uri.parse(addChatGroupUrl);
            Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // This can throw, for example when no app handles the URI, so the catch turns the
                // failure into false instead of a crash.
                context.startActivity(openUrl);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    //启动评分

    /**
     * 打开游戏评分界面的方法
     */
    public boolean openRatingView(Context context) {
        // RatingActivity.showIfSuitable decides whether the view opens, and its boolean is
        // returned unchanged.
        return RatingActivity.showIfSuitable(context);
    }

    /**
     * Activity的onConfigurationChanged方法需要调用的方法
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        LogUtil.d("onConfigurationChanged:" + activity);
        // Pairs the activity with its new configuration for the configuration change task; no
        // listener is given.
        BaseTask.runTask(CmdActivityOnConfigurationChange.class, new ActivityConfigurationChangeStartInfo(activity, newConfig), null);
    }

}
