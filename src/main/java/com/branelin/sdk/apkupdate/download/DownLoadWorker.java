/*
 * Fetches a URL into a file on its own thread. The constructor fixes the target path and stores it
 * in the DownloadInfo, and run does the HTTP request and copy. Every callback is posted to the
 * main looper, so they arrive in the order posted. A status other than 200 ends with that status,
 * any exception ends with -1, and onComplete always comes last.
 */
package com.branelin.sdk.apkupdate.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.base.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads {@link DownloadInfo#getUrl()} into files/&lt;path&gt;/&lt;last url segment&gt; on a thread of its own,
 * reporting to the info's {@link ResumeCallback} on the main thread.
 */
public class DownLoadWorker extends Thread {
    private final DownloadInfo info;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File file;

    public DownLoadWorker(DownloadInfo info, Context context) {
        this.info = info;
        // The file is named after the URL's last path segment, or "update.apk" when there is none.
        // For example, a URL ending in /game.apk is saved as game.apk in the path folder under the
        // files folder.
        String name = Uri.parse(info.getUrl()).getLastPathSegment();
        file = new File(new File(context.getFilesDir(), info.getPath()), name == null ? "update.apk" : name);
        // Set in the constructor, before the thread starts, so the info already holds the path
        // when run begins.
        info.setFilePath(file.getAbsolutePath());
    }

    @Override
    public void run() {
        final ResumeCallback callback = info.getResumeCallback();
        main.post(callback::onStart);
        int errorCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            // Any status other than 200 is reported as-is in onComplete, with no onPathReady and
            // no progress calls.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = connection.getResponseCode();
            } else {
                file.getParentFile().mkdirs();
                main.post(() -> callback.onPathReady(file.getAbsolutePath()));
                // getContentLength gives -1 when the server sends no length, and the percent below
                // then stays 0.
                final int total = connection.getContentLength();
                int done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The running total is copied to a final local because the posted lambda
                        // cannot capture the changing done.
                        final int written = done;
                        main.post(() -> {
                            callback.onProgress(total, written);
                            // The percent uses long math so that written * 100 cannot overflow an
                            // int; for example, 3 MB written out of 12 MB gives 25.
                            callback.onProgressUpdate(total > 0 ? (int) (written * 100L / total) : 0);
                        });
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // -1 marks an exception, as distinct from an HTTP status.
            errorCode = -1;
        } finally {
            if (connection != null) {
                // The connection is closed in every case before the final report.
                connection.disconnect();
            }
        }
        final int code = errorCode;
        main.post(() -> callback.onComplete(code));
    }
}
