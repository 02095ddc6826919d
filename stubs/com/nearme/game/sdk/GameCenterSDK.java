// Plain stand-in for the OPPO game SDK (sign-in, role report, pay): not the real service, which is not served here.
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player signed in on the device is {@link #ssoid} (null: nobody, login fails). Payments answer unpaid unless a
 * test sets {@link #paid}; a paid one is posted to its callback URL, as OPPO's own server would. Role reports are
 * kept and succeed unless a test sets {@link #reportFails}.
 */
public class GameCenterSDK {
    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    public static String ssoid = "oppo-player-1";
    public static boolean paid;
    public static boolean reportFails;
    public static final List<ReportUserGameInfoParam> reports = new ArrayList<>();
    public static final List<PayInfo> payments = new ArrayList<>();

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void doLogin(Context context, ApiCallback callback) {
        if (ssoid == null) {
            callback.onFailure("not signed in", 1010);
        } else {
            callback.onSuccess("login success");
        }
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        if (ssoid == null) {
            callback.onFailure("not signed in", 1010);
        } else {
            callback.onSuccess("{\"token\":\"oppo-token-" + ssoid + "\",\"ssoid\":\"" + ssoid + "\"}");
        }
    }

    public void doPay(Activity activity, PayInfo payInfo, ApiCallback callback) {
        payments.add(payInfo);
        if (paid) {
            notifyPaid(payInfo);
            callback.onSuccess("paid");
        } else {
            callback.onFailure("unpaid", 1004);
        }
    }

    /** Posts {"order","amount"} of the paid request to its callback URL. */
    private static void notifyPaid(PayInfo payInfo) {
        try {
            String body = new JSONObject().put("order", payInfo.order).put("amount", payInfo.amount).toString();
            new OkHttpClient().newCall(new Request.Builder().url(payInfo.callbackUrl)
                    .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        reports.add(param);
        if (reportFails) {
            callback.onFailure("report refused", 1);
        } else {
            callback.onSuccess("reported");
        }
    }
}
