/*
 * Keeps the application context from app init, reads the SDK server address from the game's config
 * with it, and builds Retrofit services on that address. One Retrofit is cached and rebuilt only
 * when the configured address changes, so services created earlier keep the old address. Every
 * method that needs the address throws IllegalStateException until init has run with a context
 * whose config sets sdk_server_url.
 */
package com.branelin.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.network.retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.Retrofit;

/**
 * The SDK server's addresses. The server is the game's setting {@code sdk_server_url} in {@code sdkinfo.res};
 * {@link #init(Context)} (app init) hands the context that setting is read with.
 */
public class UrlManager {
    private static Context appContext;
    private static Retrofit retrofit;
    private static String retrofitBaseUrl;
    private static final UrlManager INSTANCE = new UrlManager();

    private UrlManager() {
    }

    public static void init(Context context) {
        if (context != null) {
            // The application context is stored in place of an activity; when
            // getApplicationContext returns null, the given context is kept.
            appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    public static UrlManager getInstance() {
        return INSTANCE;
    }

    /**
     * The server's address from the config, ending with "/".
     */
    public static String getBaseUrl() {
        String url = appContext == null ? null
                : SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_SDK_SERVER_URL, appContext);
        // An empty value counts as unset, as does a missing context.
        if (url == null || url.length() == 0) {
            throw new IllegalStateException("sdk_server_url is not set in sdkinfo.res");
        }
        // Retrofit rejects a base URL without a trailing slash, and the log URLs are built by
        // plain concatenation: a value ending in v1 gives v1/log/post.
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getLogPostUrl() {
        return getBaseUrl() + "log/post";
    }

    public static String getLogTimeUrl() {
        return getBaseUrl() + "log/time";
    }

    /**
     * The online-param and payment services share the one Retrofit, and so the same server.
     */
    public static Retrofit getOnlineParamRetrofit() {
        return getRetrofit();
    }

    public static Retrofit getPaymentRetrofit() {
        return getRetrofit();
    }

    public <T> T create(Class<T> request) {
        return getRetrofit().create(request);
    }

    public <T> T createRequest(Class<T> request) {
        return create(request);
    }

    /**
     * Synchronized so that concurrent callers neither build two instances nor see retrofit and
     * retrofitBaseUrl out of step.
     */
    private static synchronized Retrofit getRetrofit() {
        String baseUrl = getBaseUrl();
        // The address is re-read on every call, so a changed config takes effect at the next
        // create.
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // As Retrofit does on a device: callbacks run on the main thread.
                    .callbackExecutor(mainHandler::post)
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
