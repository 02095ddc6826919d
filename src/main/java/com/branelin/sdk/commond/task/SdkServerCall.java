/*
 * Sends SDK server calls that only need a yes or no. It hands the Retrofit call to
 * SDKRetrofitHelper.executeWithRetry and turns the response or failure it reports into a Listener
 * callback. The caller's reason string is stamped on every error, so one sender serves several
 * commands.
 */
package com.branelin.sdk.commond.task;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A request to the SDK server whose answer is only success or failure, with up to 3 tries 5 s apart. Errors:
 * 10012 transport, 10013 HTTP status, 10014 server state, each with the given reason.
 */
final class SdkServerCall {
    interface Listener {
        void onSuccess();

        void onError(BranelinSDKError error);
    }

    private SdkServerCall() {
    }

    static void send(Call<SDKServerRespone> call, final String reason, final Listener listener) {
        SDKRetrofitHelper.getInstance().executeWithRetry(call, new SDKRetrofitHelper.RetryCallback<SDKServerRespone>() {
            @Override
            public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
                // The HTTP status is checked first, so the body of a non-2xx reply is never read
                // for its state.
                if (!response.isSuccessful()) {
                    listener.onError(BranelinSDKError.newBuilder(10013).setReason(reason)
                            .setStatusCode(response.code()).setDomain("SDKErrorDomainSDKServer").build());
                } else if (SDKRetrofitHelper.isSuccess(response.body().getState())) {
                    listener.onSuccess();
                } else {
                    // The status is 2xx here, so the status code recorded is the HTTP one, and the
                    // detail carries the body text to show which state the server returned.
                    listener.onError(BranelinSDKError.newBuilder(10014).setReason(reason)
                            .setStatusCode(response.code()).setDetail(response.body().toString())
                            .setDomain("SDKErrorDomainSDKServer").build());
                }
            }

            @Override
            public void onFailure(Call<SDKServerRespone> call, Throwable throwable) {
                // No response was received; the throwable is kept as the error's cause.
                listener.onError(BranelinSDKError.newBuilder(10012).setReason(reason)
                        .setThrowable(throwable).setDomain("SDKErrorDomainSDKServer").build());
            }

            // Nothing is done between tries, so the listener hears only the final outcome.
            @Override
            public void onRetry(Call<SDKServerRespone> call, Throwable throwable, int times) {
            }

            @Override
            public long getRetryDelay(int times) {
                // A fixed 5000 ms before every retry, whatever the try count.
                return 5 * 1000;
            }
        }, 3);
    }
}
