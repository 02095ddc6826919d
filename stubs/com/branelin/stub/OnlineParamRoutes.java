// Part of the SDK server stand-in: the online-parameter route, from the data file online_params.json.
package com.branelin.stub;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * {@code sdk/online_params}: the game's online parameters ({@code open_params} and, when one is set up,
 * {@code update_info}), found by the package name in the request's {@code package_info}. The game's distributor
 * in {@code pub_info} is kept by that package name.
 */
public class OnlineParamRoutes {
    static void register(SdkServerStub server) {
        server.route("sdk/online_params", request -> {
            if (request.body.optLong("timestamp") <= 0 || !request.body.has("sign")) {
                throw new SdkServerStub.Failure(1001, "bad request");
            }
            String packageName = request.body.getJSONObject("package_info").optString("package_name");
            JSONObject params = server.store.onlineParams.optJSONObject(packageName);
            if (params == null) {
                throw new SdkServerStub.Failure(1002, "unknown game " + packageName);
            }
            server.store.distributors.put(packageName, request.body.getJSONObject("pub_info").optString("distributor"));
            server.store.game = packageName;
            return params;
        });
    }

    static JSONObject load() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/branelin/stub/online_params.json")), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("online_params.json", e);
        }
    }
}
