/*
 * Gives the fixed path for the camera photo, creating its directory first.
 */
package com.branelin.sdk.customer;

import android.content.Context;

import java.io.File;

public class FileManager {
    /** The file the camera writes the page's photo to (under the CustomerProvider's "customer/" root). */
    public static File getCameraImageFile(Context context) {
        File dir = new File(context.getFilesDir(), "customer");
        // The result is ignored: an existing directory is fine, and the file path is returned even
        // if creation fails.
        dir.mkdirs();
        return new File(dir, "cser_camera.jpg");
    }
}
