// Stand-in for the com.base utility library's FingerInfo (device finger): a small working replacement written for this project.
package com.base.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.base.id.Puid;

public class FingerInfo {
    public interface CompleteListener {
        void onFinish(FingerInfo fingerInfo);
    }

    private final Context context;

    private FingerInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FingerInfo getFinger(Context context) {
        return new FingerInfo(context);
    }

    /** The app's versionName, or "" when it cannot be read. */
    public String getSelfvc() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Null: there is no advertising-id service here. */
    public String getIdfa() {
        return null;
    }

    /** The install's Puid. */
    public String getUid(Context context) {
        return Puid.getPuid(context);
    }

    /** Nothing is gathered in the background here, so the listener is called at once. */
    public void complete(Context context, CompleteListener listener) {
        listener.onFinish(this);
    }
}
