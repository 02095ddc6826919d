/*
 * Task start info for an activity result. The constructor takes only the activity, and the request
 * code, result code and intent are filled in afterward by setters. Until they are set, the codes
 * read 0 and the data reads null, so all three should be set before the info is handed on.
 */
package com.branelin.sdk.commond.Info;

import android.app.Activity;
import android.content.Intent;

import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * An activity's onActivityResult, handed on to the SDK.
 */
public class ActivityResultInfo extends BaseTaskStartInfo {
    private int requestCode;
    private int resultCode;
    private Intent data;

    public ActivityResultInfo(Activity activity) {
        super(activity);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}
