/*
 * Listener for one download's lifecycle; all calls come on the main thread.
 */
package com.branelin.sdk.apkupdate.download;

/**
 * Download events, in this order, on the main thread: onStart, onPathReady, onProgress/onProgressUpdate
 * (repeatedly), onComplete.
 */
public interface ResumeCallback {
    /**
     * When the status is not 200 or the connection fails first, onPathReady and the progress calls
     * are skipped; onStart and onComplete always come.
     */
    void onStart();

    /**
     * @param downPath the file being written
     */
    void onPathReady(String downPath);

    /**
     * @param totalLength the file's total length in bytes
     * @param downLength the bytes written so far
     */
    void onProgress(int totalLength, int downLength);

    /**
     * @param progress percent written
     */
    void onProgressUpdate(int progress);

    /**
     * @param errorCode 0 when the whole file was written, else the HTTP status or -1 for an I/O error
     */
    void onComplete(int errorCode);
}
