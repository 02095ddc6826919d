// Stand-in for the SDK's own server (not rebuilt): a small HTTP server on 127.0.0.1, for the example and the tests.
package com.branelin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Answers each route of the SDK's {@code routers} interfaces in the {@code {"state":{"code","msg"},"data":...}}
 * form, computing the answer from the request and the in-memory store of {@link ServerStore}.
 * Route groups add themselves in {@link #registerRoutes()}.
 */
public class SdkServerStub {
    /** One route: the request in, the answer's data out (or a {@link Failure}). */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A request: its headers (lower-case names), the JSON body and the raw body. */
    public static class Request {
        public final Map<String, String> headers = new HashMap<>();
        public String rawBody = "";
        public JSONObject body = new JSONObject();

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    /** Thrown by a route to answer with a non-zero state code. */
    public static class Failure extends Exception {
        public final int code;

        public Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A raw answer: status, content type and bytes, for routes that don't answer JSON. */
    public static class RawAnswer {
        public final int status;
        public final String contentType;
        public final byte[] bytes;

        public RawAnswer(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final ServerStore store = new ServerStore();
    /** The last request each route received. */
    public final Map<String, Request> received = new ConcurrentHashMap<>();
    private HttpServer server;

    public SdkServerStub() {
        registerRoutes();
    }

    private void registerRoutes() {
        OnlineParamRoutes.register(this);
        DownloadRoutes.register(this);
        PurchaseRoutes.register(this);
        LoginRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts on 127.0.0.1 at the given port (0: any free port). */
    public SdkServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address to give {@code sdk_server_url}. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        request.rawBody = read(exchange.getRequestBody());
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] bytes;
        Route route = routes.get(exchange.getRequestURI().getPath().substring(1));
        if (route == null) {
            status = 404;
            bytes = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            JSONObject answer;
            Object raw = null;
            try {
                if (request.rawBody.trim().startsWith("{")) {
                    request.body = new JSONObject(request.rawBody);
                }
                received.put(exchange.getRequestURI().getPath().substring(1), request);
                raw = route.handle(request);
                answer = answer(0, "ok").put("data", raw == null ? JSONObject.NULL : raw);
            } catch (Failure failure) {
                answer = answer(failure.code, failure.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = answer(-1, String.valueOf(e));
            }
            if (raw instanceof RawAnswer) {
                status = ((RawAnswer) raw).status;
                contentType = ((RawAnswer) raw).contentType;
                bytes = ((RawAnswer) raw).bytes;
            } else {
                bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(int code, String msg) {
        try {
            return new JSONObject().put("state", new JSONObject().put("code", code).put("msg", msg));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
