/*
 * Holds one process-wide helper that keeps a mutable map of headers and runs Retrofit calls
 * synchronously on a new thread, retrying when execution throws. executeWithRetry clones the call
 * before every attempt because a Retrofit Call can be executed only once. It reports the outcome
 * through a RetryCallback on that background thread, not the caller's thread. isSuccess reads the
 * server state code, where 0 means success.
 */
package com.branelin.sdk.network.retrofit2.sdk;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

public class SDKRetrofitHelper {
    /**
     * Shared by every user of the singleton; getHeaders returns this same map, not a copy.
     */
    private Map<String,String> headers = new HashMap<>();//header
    private SDKRetrofitHelper(){

    }

    public static SDKRetrofitHelper getInstance(){
        // The holder class defers creating the instance until the first call, and class
        // initialization makes that creation happen once.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static SDKRetrofitHelper INSTANCE = new SDKRetrofitHelper();
    }

    public static boolean isSuccess(SDKServerResponeState state){
        if (state == null){
            return false;
        }
        // A state parsed without a "code" keeps -1, so it counts as failure.
        return state.getCode() == 0;
    }

    private boolean isEmpty(String str){
        return str == null || str.trim().length() == 0;
    }

    /**
     * 移除字段
     */
    public SDKRetrofitHelper removeHeader(String key){
        if (!isEmpty(key)){
            headers.remove(key);
        }
        return this;
    }

    /**
     * 添加字段
     */
    public SDKRetrofitHelper addHeader(String key, String value){
        if (!isEmpty(key) && !isEmpty(value)){
            headers.put(key, value);
        }
        return this;
    }

    public interface RetryCallback<T> extends Callback<T> {

        /**
         * 失败后重试前调用，可以拿到重试次数
         */
        void onRetry(Call<T> call, Throwable error, int retryCount);

        /**
         * 重试请求的延迟时间，单位毫秒
         * @param retryCount 当前已经重试几次
         */
        long getRetryDelay(int retryCount);
    }

    public <T> void executeWithRetry(final Call<T> call, final RetryCallback<T> callback , final int retryCount){
        if (call == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // retryCount is the total number of executions, not extra retries: with 3 the call
                // runs at most three times, and with 0 or a negative value the first exception
                // goes straight to onFailure.
                final int maxTryCount = retryCount > 0 ? retryCount : 0; //重试次数
                Call<T> currentCall = call;
                int tryCount = 1;
                long sleepTime = 0;

                Response<T> response;
                do {
                    // The clone is taken before executing so the next attempt has an unexecuted
                    // copy.
                    Call<T> newCall = currentCall.clone();
                    response = null;

                    try {
                        response = currentCall.execute();
                    } catch (Throwable e) {
                        if (tryCount >= maxTryCount) {
                            if (callback != null){
                                callback.onFailure(currentCall, e);
                            }
                            return;
                        }

                        //网络错误，触发重试
                        if (callback != null){
                            callback.onRetry(currentCall, e, tryCount);
                            // With no callback, sleepTime stays 0 and retries run back to back; a
                            // negative delay is clamped to 0 below.
                            sleepTime = callback.getRetryDelay(tryCount);
                        }

                        //重试请求的延迟时间
                        if (sleepTime < 0){
                            sleepTime = 0;
                        }

                        tryCount ++;

                        try {
                            Thread.sleep(sleepTime);
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }

                        currentCall = newCall;
                    }
                } while (response == null);

                if (callback != null){
                    // onResponse gets the call of the attempt that succeeded; a response with an
                    // HTTP error status still lands here, since only exceptions trigger retries.
                    callback.onResponse(currentCall, response);
                }
            }
        }).start();

    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
