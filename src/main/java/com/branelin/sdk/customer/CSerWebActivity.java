/*
 * Shows a customer-service web page in a WebView, loading the URL passed in the intent extra
 * "cser_url_key". A JavaScript bridge named "customer" is given this activity as its callback.
 * When notifyGetSDKInfo runs, it gathers game, account, player and language data into JSON and
 * passes it to the page's sendSDKInfo function. File uploads take this path: onShowFileChooser
 * stores the WebView's callback and asks for camera and storage permission. A dialog then offers
 * camera or gallery, and onActivityResult returns the chosen image through setFileResult. The
 * stored filePathCallback is shared state: each path answers it once, with null on cancel or
 * failure, and then clears it.
 */
package com.branelin.sdk.customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.base.id.Puid;
import com.branelin.sdk.permission.PermissionFactory;
import com.branelin.sdk.permission.inteface.IPermRequestCallBack;
import com.base.util.LogUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.erasuper.common.util.Json;
import com.branelin.sdk.R;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSerWebActivity extends Activity implements CSerInternalCallback {

    private WebView webView;
    /**
     * Set in onShowFileChooser and cleared right after any onReceiveValue call, so the same
     * request is never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The camera writes its photo to this URI, which setFileResult reads back instead of using the
     * result intent.
     */
    private Uri cameraImageUri;

    /**
     * These request codes let onActivityResult tell a camera result from a gallery pick.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_PICK_IMAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branelin_activity_cser_webview);

        // initWebView must run first because it assigns webView and registers the bridge, which
        // the page can only see on a load that starts after registration.
        initWebView();

        loadUrlFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    private void initWebView() {
        webView = findViewById(R.id.cus_ser_web_view);

        // 设置 WebView 设置
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(true);

        // 添加 JavaScript Bridge
        webView.addJavascriptInterface(new CSerJSToAndroid(this), "customer");

        // 设置 WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.e( "CSerWebActivity----onReceivedError---" + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtil.e( "CSerWebActivity----onReceivedError---" + error.toString());
            }
        });

        // 设置 WebChromeClient，处理定位权限和文件选择
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 允许访问地理位置权限
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
                // The callback is stored before the asynchronous permission request and answered
                // later, from the dialog's cancel handler or from onActivityResult.
                CSerWebActivity.this.filePathCallback = filePathCallback;

                int requestCode = 0;

                String[] permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // The chooser dialog is only ever opened from this permission callback.
                PermissionFactory.create(CSerWebActivity.this,requestCode,permissions).askPermission(CSerWebActivity.this,new IPermRequestCallBack() {
                    @Override
                    public void onFinishPermissionAsk() {
                        LogUtil.e("CSerWebActivity---权限已获取");
                        showFileChooserDialog();
                    }
                });

                // Returning true tells the WebView that the app owns this request and will call
                // filePathCallback itself.
                return true;
            }
        });

        ImageView backButton = findViewById(R.id.cus_ser_btn_close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadUrlFromIntent() {
        String targetUrl  = getIntent().getStringExtra("cser_url_key");
        webView.loadUrl(targetUrl);
    }



    /**
     * 显示文件选择对话框
     * **/
    private void showFileChooserDialog() {
        // 创建对话框的Builder对象
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A cancel, by the back key or a tap outside, answers null so the page's file input is
        // released. Picking an item dismisses the dialog without calling this, and the answer then
        // comes from onActivityResult.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        });

        // 设置对话框的标题
        builder.setTitle(ResourceUtil.getResourceString(this,"branelin_play_dialog_choose_file_title"));

        // 设置选项数组，并指定点击监听器
        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 根据选择执行相应操作
                if (which == 0) {
                    // 启动拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The URI is kept in a field because onActivityResult has to read it back
                    // after the camera activity returns.
                    cameraImageUri = createImageUri();

                    LogUtil.d("CSerWebActivity---fileUri=" + String.valueOf(cameraImageUri));

                    intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);

                    // 启动相机并等待返回结果
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                } else {
                    // 从相册选择
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }
            }
        });

        // 显示对话框
        builder.show();
    }

    private Uri createImageUri() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            return Uri.fromFile(FileManager.getCameraImageFile(this));
        }else {
            String authority = this.getPackageName() + ".CustomerProvider";
            return FileProvider.getUriForFile(this, authority, FileManager.getCameraImageFile(this));
        }
    }


    /**
     * 获取多语言标识
     */
    private String getLanguageTag() {
        Locale lang = Locale.getDefault();
        String language = lang.getLanguage();
        String country  = lang.getCountry().toLowerCase();
        // Examples: zh_CN gives "zh-CN", zh_TW gives "zh-TW", zh_SG stays "zh", and fr_FR gives
        // "en".
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            } else if ("hk".equals(country)) {
                language = "zh-HK";
            }
        } else {
            language = "en";
        }
        return language;
    }


    @Override
    public void notifyGetSDKInfo() {
        LogUtil.i("CSerWebActivity----notifyGetSDKInfo");

        // Starts from game_id, publisher and distributor taken from the SDK config.
        JSONObject params = SDKConfigManager.getGameInfo(this);

        try {
            params.put("puid",Puid.getPuid(this));

            CommonAccount currentAccount = CommonAccountManager.getInstance(this).getCurrentAccount();
            // Account fields are added only when someone is logged in, which is also what is_login
            // reports.
            if(currentAccount!=null) {
                params.put("account_id", currentAccount.getGameAccountId());
                params.put("access_token", currentAccount.getSessionToken());
            }

            // The preference holds a JSON array of player records, and only the last element is
            // used. A key missing from that record gives null, and org.json's put with null leaves
            // the entry out.
            String playerInfoString = PreferencesUtil.getString(this, "player_info_key");
            if (!StringUtil.isBlank(playerInfoString)) {
                JSONArray jsonArray = new JSONArray(playerInfoString);
                if(jsonArray.length()>=1) {
                    String lastPlayerInfoString = jsonArray.get(jsonArray.length() - 1).toString();
                    Map<String, String> playerInfoMap = Json.jsonStringToMap(lastPlayerInfoString);
                    params.put("character_name",playerInfoMap.get("characterName"));
                    params.put("character_id",playerInfoMap.get("characterID"));
                    params.put("character_level",playerInfoMap.get("characterLevel"));
                    params.put("server_name",playerInfoMap.get("serverName"));
                    params.put("server_id",playerInfoMap.get("serverID"));
                }
            }
            params.put("is_login",currentAccount!=null?"true":"false");
            params.put("language", getLanguageTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.e( "CSerWebActivity---SDKInfo---"+ params.toString());

        // The JSON is inserted as a JavaScript object literal, for example
        // sendSDKInfo({"game_id":"g1","is_login":"false"}).
        String jsString = String.format("sendSDKInfo(%s)", params.toString());

        // evaluateJavascript exists from KitKat on and returns the script's result; older versions
        // run the script through a javascript: URL, which gives no result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsString, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    // value is the script's result encoded as a JSON string.
                    logReceivedValue((String) value);
                }

                public void logReceivedValue(String value) {
                    LogUtil.d("CSerWebActivity---onReceiveValue:" + value);
                }
            });
        } else {
            webView.loadUrl("javascript:" + jsString);
        }
    }

    /**
     * 文件选择结果
     * @param fromCamera 是否从相机获取
     * @param imageUri 图片的URI，仅当 fromCamera==false 时有效
     * **/
    public void setFileResult(boolean fromCamera, Uri imageUri) {
        if(fromCamera){
            // For a camera result, the passed URI is replaced by the stored camera URI.
            imageUri = cameraImageUri;
        }
        if (filePathCallback != null) {
            // A null image is passed on as a null array, which the WebView treats as a cancelled
            // choice.
            Uri[] results = imageUri == null ? null : new Uri[]{imageUri};
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            LogUtil.e( "CSerWebActivity---callback is null");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("CSerWebActivity---requestCode="+requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                setFileResult(true,null);
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                // A gallery result may have no data intent, so this guards against null before
                // reading the URI.
                Uri selectedImageUri = data == null ? null : data.getData();
                //处理返回的图片URI
                if(selectedImageUri!=null) {
                    setFileResult(false,selectedImageUri);
                }else {
                    LogUtil.e("CSerWebActivity---uri is null");
                    setFileResult(false, null);
                }
            }

        }else {
            // Any result other than RESULT_OK, such as the user backing out of the camera, answers
            // null so the page can ask again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

}
