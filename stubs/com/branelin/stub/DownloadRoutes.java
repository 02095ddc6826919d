// Part of the SDK server stand-in: serves the update's apk file (the url a DOWNLOAD update_info names).
package com.branelin.stub;

final class DownloadRoutes {
    private DownloadRoutes() {
    }

    /** download/update.apk answers the bytes of {@link ServerStore#updateApk}, or 404 when none is set. */
    static void register(final SdkServerStub server) {
        server.route("download/update.apk", request -> {
            byte[] apk = server.store.updateApk;
            return apk == null ? new SdkServerStub.RawAnswer(404, "text/plain", new byte[0])
                    : new SdkServerStub.RawAnswer(200, "application/vnd.android.package-archive", apk);
        });
    }
}
