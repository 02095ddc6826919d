/*
 * Checks SDKRetrofitHelper.executeWithRetry against the stub server and against a closed port, and
 * checks how the Gson converter reads the server's state and data. Recorder puts the final
 * response or throwable into one reference and counts retries, with zero delay so retries follow
 * each other at once.
 */
package com.branelin.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.branelin.TestSupport;
import com.branelin.sdk.network.UrlManager;
import com.branelin.sdk.network.retrofit2.converter.gson.GsonConverterFactory;
import com.branelin.sdk.network.retrofit2.sdk.SDKRetrofitHelper;
import com.branelin.sdk.network.retrofit2.sdk.SDKServerRespone;
import com.branelin.sdk.network.routers.PurchaseGetCatalogRequest;
import com.branelin.stub.SdkServerStub;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static class Recorder implements SDKRetrofitHelper.RetryCallback<SDKServerRespone> {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        final AtomicInteger retries = new AtomicInteger();

        @Override
        public void onResponse(Call<SDKServerRespone> call, Response<SDKServerRespone> response) {
            // Response and failure share one slot; tests wait for it to be non-null to know the
            // call ended, then cast it to the kind they expect.
            outcome.set(response);
        }

        @Override
        public void onFailure(Call<SDKServerRespone> call, Throwable t) {
            outcome.set(t);
        }

        @Override
        public void onRetry(Call<SDKServerRespone> call, Throwable error, int retryCount) {
            retries.incrementAndGet();
        }

        @Override
        public long getRetryDelay(int retryCount) {
            // Zero delay keeps the failing test from waiting between attempts.
            return 0;
        }
    }

    private Call<SDKServerRespone> catalogCall() {
        // A fresh catalog call built through UrlManager goes to whatever sdk_server_url was
        // configured last.
        return UrlManager.getInstance().create(PurchaseGetCatalogRequest.class).getCatalog(Collections.emptyMap());
    }

    @Test
    public void executeWithRetryGetsTheServersAnswer() throws Exception {
        SdkServerStub server = TestSupport.startServer();
        // The stub answers purchase/catalog with the string answer, which comes back in getData as
        // JSON text, quotes included.
        server.route("purchase/catalog", request -> "answer");
        try {
            Recorder recorder = new Recorder();
            // Three tries are allowed; a first-try success leaves the retry count at zero.
            SDKRetrofitHelper.getInstance().executeWithRetry(catalogCall(), recorder, 3);
            TestSupport.waitFor(() -> recorder.outcome.get() != null);
            Response<?> response = (Response<?>) recorder.outcome.get();
            assertEquals("\"answer\"", ((SDKServerRespone) response.body()).getData());
            assertEquals(0, recorder.retries.get());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void executeWithRetryTriesTheGivenNumberOfTimesThenFails() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that was free and now has nothing
        // listening, so every attempt fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The changed URL only takes effect once UrlManager is re-initialised on the next line.
        TestSupport.config().put("sdk_server_url", "http://127.0.0.1:" + closedPort + "/");
        UrlManager.init(TestSupport.app());
        Recorder recorder = new Recorder();
        SDKRetrofitHelper.getInstance().executeWithRetry(catalogCall(), recorder, 3);
        TestSupport.waitFor(() -> recorder.outcome.get() != null);
        // Three tries are the first attempt plus two retries, so onRetry runs twice before
        // onFailure delivers the throwable.
        assertEquals(2, recorder.retries.get());
        assertNotNull((Throwable) recorder.outcome.get());
    }

    @Test
    public void converterReadsStateAndDataAndMissingStateGivesNull() throws Exception {
        GsonConverterFactory factory = GsonConverterFactory.create();
        @SuppressWarnings("unchecked")
        retrofit2.Converter<ResponseBody, SDKServerRespone> converter =
                (retrofit2.Converter<ResponseBody, SDKServerRespone>) factory.responseBodyConverter(SDKServerRespone.class, null, null);
        MediaType json = MediaType.parse("application/json");
        // The code comes as the string 7 and is read as the number 7, while data is kept as raw
        // JSON text rather than as an object.
        SDKServerRespone answer = converter.convert(ResponseBody.create(json, "{\"state\":{\"code\":\"7\",\"msg\":\"m\"},\"data\":{\"id\":5}}"));
        assertEquals(7, answer.getState().getCode());
        assertEquals("m", answer.getState().getMsg());
        assertEquals("{\"id\":5}", answer.getData());
        // A body with no state key gives a response whose state is null rather than a conversion
        // error.
        assertNull(converter.convert(ResponseBody.create(json, "{\"data\":1}")).getState());
    }
}
