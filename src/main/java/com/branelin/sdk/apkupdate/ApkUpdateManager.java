/*
 * Runs an in-app update flow from a server JSON. checkUpdate parses its update_info object, shows
 * either a download dialog or a store dialog, and reports onUpdateNeeded or onUpdateSkipped. On
 * the download path, a button tap requests storage permission and starts a DownLoadWorker for the
 * APK entry. ExplicitDownloadCallback then drives the progress UI, the MD5 check, retries and
 * installation. Before installing, checkInstallPermission may show a blocking dialog, open the
 * unknown-sources settings and wait for an activity resume to recheck. The fields are shared by
 * all these callbacks, so checkUpdate must run before any of them.
 */
package com.branelin.sdk.apkupdate;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.base.util.LogUtil;
import com.base.util.PackageUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.util.encrypt.MD5Util;
import com.base.util.ui.ToastUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.apkupdate.download.DownLoadWorker;
import com.branelin.sdk.apkupdate.download.DownloadInfo;
import com.branelin.sdk.apkupdate.download.ResumeCallback;
import com.branelin.sdk.permission.ApiCompat;
import com.branelin.sdk.permission.PermissionFactory;
import com.branelin.sdk.permission.inteface.IPermRequestCallBackExt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更新管理器 根据json 判断是否需要更新 根据情况调用下载或者跳转商店
 */

public class ApkUpdateManager {
    /**
     * Request code used when opening the unknown-sources settings screen.
     */
    private final static int REQUEST_CODE_UNKNOWN_SOURCES = 1;

    /**
     * Replaced by prepareDownloadWorker on every start and retry. onComplete, checkAndInstall and
     * installApk read the file path and md5 from it, so a worker must have been prepared first.
     */
    DownloadInfo downloadInfo;

    ApkUpdateUIHelper uiHelper;

    /**
     * When false, onProgress returns at once, leaving both progress and the UI unchanged.
     */
    boolean progressEnabled = true;

    private ApkUpdateInfo updateInfo;

    /**
     * Latest download percentage, 0 to 100, computed in onProgress.
     */
    int progress = 0;

    /**
     * Stops a second download from starting while one is running. It is set after the worker
     * starts and cleared in onComplete, either on success or once retries run out.
     */
    private boolean downloading = false;

    /**
     * With a limit of 5, the download runs at most five times. After the fifth failure retryCount
     * reaches 5, and no restart happens.
     */
    private final int maxRetries = 5;
    private int retryCount = 0;

    /**
     * Debounces the update button. It is cleared before the permission request and restored on
     * both outcomes, so taps while the permission prompt is open are ignored.
     */
    private boolean clickEnabled = true;



    /**
     * Continuation that runs once installing is allowed, either at once or after the user grants
     * it in settings.
     */
    interface InstallPermissionCallback {
        void onGranted();
    }

    private ApkUpdateManager() {

    }

    /**
     * Each call returns a manager with its own independent state.
     */
    public static ApkUpdateManager create(){
        return new ApkUpdateManager();
    }


    /**
     * Builds a fresh DownloadInfo for the APK entry each time, replacing the previous one. The
     * same callback can be passed again for retries. The APK entry is present for DOWNLOAD records
     * because ApkUpdateInfo.isValid requires one.
     */
    private DownLoadWorker prepareDownloadWorker(Context context,ResumeCallback resumeCallback) {

        ApkUpdateInfo.DownloadFileBean downloadFileBean = updateInfo.findDownloadFile(ApkUpdateInfo.DownloadFileBean.TYPE_APK);
        downloadInfo = new DownloadInfo();
        String apkPath = "branelin";
        downloadInfo.setPath(apkPath);
        LogUtil.e("DownloadUtilspath==" + apkPath);
        downloadInfo.setResumeCallback(resumeCallback);
        downloadInfo.setUrl(downloadFileBean.getUrl());
        downloadInfo.setMd5(downloadFileBean.getMd5());
       return new DownLoadWorker(downloadInfo, context);
    }

    /**
     * 根据path路径查看文件是否存在，存在则检查安装权限，通过后安装apk
     */
    private void checkAndInstall(final Context context) {
        // Shows a toast and stops if the downloaded file is missing. Otherwise installation waits
        // for the permission callback.
        File apkFile = new File(downloadInfo.getFilePath());
        if (!apkFile.exists()) {
            ToastUtil.bottom("apk下载错误", context);
            return;
        }
        checkInstallPermission(context, new InstallPermissionCallback() {
            @Override
            public void onGranted() {
                installApk(context);
            }
        });
    }

    private void showDownloadDialog(final Context context, final View.OnClickListener cancelCallback) {

        LogUtil.d("testLogClickToDownLoadExplict");

        // Passes the negation of isMandatory as the second argument and forwards cancelCallback
        // unchanged for the not-now action.
        uiHelper = ApkUpdateUIHelper.show(context, !updateInfo.isMandatory(), updateInfo.getMessageUrl(), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 立即更新这里开始点击按钮触发
                final ApkUpdateInfo.DownloadFileBean downloadFileBean = updateInfo.findDownloadFile(ApkUpdateInfo.DownloadFileBean.TYPE_APK);
                // Acts only when an APK entry exists whose url starts with "http", which also
                // covers https. Otherwise the tap does nothing and clickEnabled stays as it was.
                if (downloadFileBean != null && downloadFileBean.getUrl().startsWith("http")) {
                    if(!clickEnabled)return;
                    clickEnabled = false;
                    // Storage permission is requested before downloading. Both outcomes below set
                    // clickEnabled back to true.
                    PermissionFactory.create(v.getContext(), 0x20, Manifest.permission.WRITE_EXTERNAL_STORAGE).request(v.getContext(), new IPermRequestCallBackExt() {

                        @Override
                        public void onDenied() {
                            clickEnabled = true;
                        }

                        @Override
                        public void onGranted() {
                            // The downloading check stops a repeated grant from starting a
                            // parallel download. The progress UI is shown and made non-cancelable
                            // before the worker starts.
                            if (!downloading) {
                                if (uiHelper != null) {
                                    uiHelper.showProgress(context);
                                    uiHelper.setCancelable(false);
                                }
                                prepareDownloadWorker(context, new ExplicitDownloadCallback(context)).start();
                                downloading = true;
                            }
                            clickEnabled = true;
                        }
                    });
                }
            }
        }, cancelCallback);
    }


    /**
     * Store path. The OK tap opens the shop url together with its package name through
     * PackageUtil, and the not-now listener goes to the dialog helper.
     */
    private void showShopDialog(final Context context, final ApkUpdateInfo updateInfo, View.OnClickListener notnowCallBack) {

        LogUtil.d("testLogClickToOpen");
        // 这里点击也就是去商店立即更新按钮触发
        View.OnClickListener okCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getShopInfo is non-null here, because ApkUpdateInfo accepts SHOP only with shop
                // info.
                PackageUtil.startAppWithUrl(context, updateInfo.getShopInfo().getUrl(), updateInfo.getShopInfo().getPackageName());
            }
        };
        uiHelper = ApkUpdateUIHelper.show(context, !updateInfo.isMandatory(), updateInfo.getMessageUrl(), okCallback, notnowCallBack);
    }

    /**
     * Calls onGranted directly below API 26, when the manifest does not declare
     * REQUEST_INSTALL_PACKAGES, or when canRequestPackageInstalls already returns true. Otherwise
     * it registers a lifecycle listener and shows a blocking dialog. Each later activity resume
     * rechecks, then either unregisters and continues or shows the dialog again.
     */
    private void checkInstallPermission(Context context, InstallPermissionCallback callback) {
        // api < 26 直接安装
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback.onGranted();
            return;
        }
        // api >= 26，且在androidManifest中配置了安装权限，判断是否已安装
         PackageManager manager = context.getPackageManager();
         try {
                 LogUtil.d("check-androidManifest-install-Permission-start");
                 // If reading the package info throws, the error is only logged and the flow falls
                 // through to the runtime check below.
                 PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                 String[] permissions = packageInfo.requestedPermissions;
                 boolean hasPermission=false;
                 for (int i = 0; i < permissions.length; i++) {
                 if (permissions[i].equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                         hasPermission=true;
                         break;
                     }
                 }
                 LogUtil.d("check-androidManifest-install-Permission-result: "+hasPermission);
                 // Without the manifest entry, the settings detour is skipped and installation
                 // proceeds directly.
                 if(!hasPermission) {
                 callback.onGranted();
                 return;
                 }
             } catch (Exception e) {
                 LogUtil.d("check-androidManifest-install-Permission-e");
                 e.printStackTrace();
             }


        // Listens to every activity of the app, so returning from settings to any activity
        // triggers the recheck.
        Application.ActivityLifecycleCallbacks lifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                boolean hasInstallPermission;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                } else {
                    hasInstallPermission = true;
                }
                LogUtil.d("ApiCompat: onActivityResume---hasInstallPermission: " + hasInstallPermission);
                // 已安装权限，不再监听，移除listener，执行回调
                if (hasInstallPermission) {
                    ((Application) activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
                    // The listener is unregistered first, so onGranted fires only once even if
                    // more resumes follow.
                    callback.onGranted();
                }else{
                    // Shown again on every resume while permission is still missing, for example
                    // when the user comes back from settings without enabling it.
                    showInstallPermissionDialog(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        boolean hasInstallPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
        } else {
            hasInstallPermission = true;
        }
        LogUtil.d("ApiCompat: hasInstallPermission: " + hasInstallPermission);
        if (!hasInstallPermission) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallback);
            showInstallPermissionDialog(context);
        } else {
            callback.onGranted();
        }
    }

    /**
     * Receives DownLoadWorker events. Its context may be swapped for the dialog helper's context
     * when a download completes.
     */
    class ExplicitDownloadCallback implements ResumeCallback {

        Context context;
        String progressText = null;

        public ExplicitDownloadCallback(final Context context) {
            this.context = context;
        }

        @Override
        public void onStart() {
            if (uiHelper != null) {
                uiHelper.refresh();
            }
        }

        @Override
        public void onPathReady(String downPath) {
            if (uiHelper != null) {
                uiHelper.showDownloading();
            }
        }

        @Override
        public void onProgress(int totalLength, int downLength) {
            if (!progressEnabled) {
                return;
            }
            // For example, downLength 512 and totalLength 2048 give 0.25, shown as 25.
            ApkUpdateManager.this.progress = (int) (((double) downLength / (double) totalLength) * 100);
            if (uiHelper != null) {
                // The label is resolved once and cached for the life of this callback, with a
                // fixed fallback when there is no context.
                if (progressText == null) {
                    if (context == null) {
                        progressText = "Downloading...";
                    }else{
                        progressText = ResourceUtil.getResourceString(context, "branelin_apkupdate_download_tips");
                    }
                }
                uiHelper.setProgress(ApkUpdateManager.this.progress, progressText + " " + ApkUpdateManager.this.progress + "%");
            }
        }

        @Override
        public void onComplete(final int errorCode) {
            if (uiHelper != null) {
                uiHelper.refresh();
                // Prefers the dialog helper's context for the toast and the install steps that
                // follow.
                if (uiHelper.getContext() != null) {
                    context = uiHelper.getContext();
                }
            }
            // Success needs both errorCode 0 and a matching md5. Any other outcome deletes the
            // file, so no mismatched APK stays at that path.
            if (errorCode == 0 && checkApkMd5(downloadInfo.getFilePath(), downloadInfo.getMd5())) {
                checkAndInstall(context);
            } else {
                File file =new File(downloadInfo.getFilePath());
                if (file.exists()) {
                    file.delete();
                    LogUtil.d("ExplictDownLoadCallback error check eroor:");
                }
                LogUtil.d("ExplictDownLoadCallback error code:"+errorCode);
                ToastUtil.bottom("DownLoad Error Please Try Later", context);

                // Example trace: the first failure raises retryCount to 1, which is below 5, so
                // the download restarts.
                retryCount++;

                // 未超过最大重试次数时重新下载
                if(retryCount<maxRetries){
                    // Reuses this callback, keeping progressText. The early return leaves
                    // downloading true while the retry runs.
                    prepareDownloadWorker(context,this).start();
                    return;
                }
            }

            // Reached on success or after the last failed attempt. The reset lets a later tap
            // start a new download.
            retryCount = 0;
            downloading = false;
        }

        @Override
        public void onProgressUpdate(final int progress) {
        }
    }

    /**
     * A blank expected md5 skips the check and returns true. Comparison ignores case through
     * toUpperCase, and any exception while hashing the file counts as a mismatch.
     */
    private boolean checkApkMd5(String path, String downloadMd5) {
        // 服务器返回的md5可能为空，为空时不校验
        if (!StringUtil.isBlank(downloadMd5)) {
            try {
                String currentMd5 = MD5Util.getMD5String2(new File(path));

                LogUtil.d("addtion resource md5==" + currentMd5);
                if (!currentMd5.toUpperCase().equals(downloadMd5.toUpperCase())) {
                    LogUtil.d("checkApkMD5 error");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d("checkApkMD5 exception");
                return false;
            }
        }
        LogUtil.d("checkApkMD5 succeed");
        return true;
    }

    private void installApk(Context context) {
        File file = new File(downloadInfo.getFilePath());
        // Below API 26, if non-market installs are disabled, it shows a tip and opens security
        // settings instead of installing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !PackageUtil.enableInstallNonMarketApps(context)) {
            ToastUtil.centerL(ResourceUtil.getResourceString(context, "branelin_nomaket_tips"), context);
            Intent installAppsIntent = new Intent();
            installAppsIntent.setAction(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(installAppsIntent);
        } else {
            Intent installApkIntent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets the install screen start even when the context is not an
            // Activity.
            installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installApkIntent.setAction(Intent.ACTION_VIEW);
            // The content uri comes from ApiCompat.getUriForFile, which also receives the intent,
            // and the package-archive MIME type tells the system to open the installer.
            Uri uri = ApiCompat.getUriForFile(installApkIntent, file, context);
            installApkIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(installApkIntent);
        }
    }

    /**
     * The dialog is not cancelable, and its key listener consumes every key including back. The
     * only exit is the positive button, which opens settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showInstallPermissionDialog(final Context context) {
        String titleText = ResourceUtil.getResourceString(context, "branelin_install_permission_title","Update prompt");
        String messageText = ResourceUtil.getResourceString(context, "branelin_install_permission_message","We need APK installation authority for game update, please click OK to jump to settings and allow.");
        String btnText = ResourceUtil.getResourceString(context, "branelin_install_permission_btn","Sure");
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUnknownSourcesSettings(context);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    //监听手动输入;按钮输入
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        // 禁止返回键
                        else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        } else {
                            //禁止其他按键
                            return true;
                        }
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Opens this app's unknown-sources settings page. It casts context to Activity, so an Activity
     * context is required. ActivityNotFoundException is only logged.
     */
    private void openUnknownSourcesSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_UNKNOWN_SOURCES);
        } catch (ActivityNotFoundException e) {
            LogUtil.e("ApicomPat Settings activity not found for action: "
                    + android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        }
    }


    /**
     * A missing or non-object update_info makes the toString call throw, which is logged as a
     * parse failure. A null result or a null context reports onUpdateSkipped. For DOWNLOAD or
     * SHOP, the dialog is shown and onUpdateNeeded fires at once. A later not-now tap then fires
     * onUpdateSkipped, so a caller can receive both.
     */
    public void checkUpdate(Context context, String json, CheckCallback callback) {
        LogUtil.d("testLogcheckUpdate:" + json);
        try {
            updateInfo = ApkUpdateInfo.parse(new JSONObject(json).optJSONObject("update_info").toString());
        } catch (final Exception e) {
            Map<String, String> error = new HashMap<>();
            error.put("errorMsg", e.getMessage());
            BranelinSDKEvents.logSDKError("parse_update_info_from_json_fail", error,
                    new BranelinSDKError.Builder(10027).setException(e).build(),
                    new BranelinSDKModuleInfo("apkupdate", "apkupdatemanager"));
        }
        if (updateInfo == null || context == null) {
            BranelinSDKEvents.logSDKInfo("SDK_apkNotNeedToUpdate", new HashMap() {{
                put("reason", "paramError");
            }}, new BranelinSDKModuleInfo("sdk", "apkupdate"));
            if (callback != null) {
                callback.onUpdateSkipped();
            }
            return;
        }
        LogUtil.d("testLogupdateInfo:" + updateInfo.toString());
        if (ApkUpdateInfo.TYPE_DOWNLOAD.equals(updateInfo.getMethod())) {
            BranelinSDKEvents.logSDKInfo("SDK_apkNeedToUpdateWithDownload", new BranelinSDKModuleInfo("sdk", "apkupdate"));
            showDownloadDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onUpdateSkipped();
                    }
                }
            });
            if (callback != null) {
                callback.onUpdateNeeded();
            }
        } else if (ApkUpdateInfo.TYPE_SHOP.equals(updateInfo.getMethod())) {
            BranelinSDKEvents.logSDKInfo("SDK_apkNeedToUpdateWithGotoShop", new BranelinSDKModuleInfo("sdk", "apkupdate"));
            showShopDialog(context, updateInfo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onUpdateSkipped();
                    }
                }
            });
            if (callback != null) {
                callback.onUpdateNeeded();
            }
        } else {
            BranelinSDKEvents.logSDKInfo("SDK_apkNotNeedToUpdate", new HashMap() {{
                put("reason", "methodError");
                put("method", updateInfo.getMethod());
            }}, new BranelinSDKModuleInfo("sdk", "apkupdate"));
            if (callback != null) {
                callback.onUpdateSkipped();
            }
        }
    }

    /**
     * onUpdateNeeded fires as soon as an update dialog is shown. onUpdateSkipped fires on unusable
     * input or when the user taps not-now.
     */
    public interface CheckCallback {
        /**
         * 需要更新。
         */
        void onUpdateNeeded();

        /**
         * 不需要更新，或玩家选择暂不更新。
         */
        void onUpdateSkipped();
    }
}
