/*
 * Mutable description of one download: the target folder, the URL, a checksum and the callback to
 * report to. DownLoadWorker reads the url, path and callback, and writes back the full file path.
 */
package com.branelin.sdk.apkupdate.download;

public class DownloadInfo {
    private String path;
    private String url;
    private String md5;
    private String filePath;
    private ResumeCallback resumeCallback;

    /** Folder under the app's files folder that the file goes to. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /** The downloaded file, set by the worker when the download starts. */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Package-private, so only code in this package, such as the worker, sets it.
     */
    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ResumeCallback getResumeCallback() {
        return resumeCallback;
    }

    public void setResumeCallback(ResumeCallback resumeCallback) {
        this.resumeCallback = resumeCallback;
    }
}
