/*
 * Runs Android runtime permission requests from inside a Fragment and routes each result to the
 * callback that asked for it. checkAndRequest builds a task that filters out permissions already
 * granted, then either requests the rest or reports success at once. The task runs now if the
 * fragment is attached, or waits in pendingTasks until onAttach. Callbacks are stored under the
 * joined names of the permissions actually requested, and onRequestPermissionsResult looks them up
 * by the same join of the names the system returns.
 */
package com.branelin.sdk.permission;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.branelin.sdk.permission.inteface.PermissionCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionDelegateFragment extends Fragment {

    /**
     * Every request uses this one code, so callers are told apart only by the permission key in
     * callbacks.
     */
    private static final int REQUEST_CODE = 10001;
    private ArrayList<Runnable> pendingTasks;
    private boolean attached;
    private HashMap<String, PermissionCallBack> callbacks;


    @TargetApi(Build.VERSION_CODES.M)
    public void checkAndRequest(final Context context, final PermissionCallBack callBack, final String[] permissions) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }
        if (callbacks == null) {
            callbacks = new HashMap<>();
        }

        final Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                List<String> realRequestPermissions = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                        realRequestPermissions.add(permission);
                    }
                }
                if (realRequestPermissions.size() > 0) {
                    // keyed by the permissions actually requested, as they come back in the result
                    String[] requestArray = realRequestPermissions.toArray(new String[0]);
                    // A second request for the same permission set replaces the first callback
                    // under that key.
                    callbacks.put(PermissionHelper.joinPermissions(requestArray), callBack);
                    requestPermissions(requestArray, REQUEST_CODE);
                } else {
                    // When every permission is already granted no system dialog appears and
                    // onGranted runs synchronously.
                    callBack.onGranted();
                }
            }
        };
        if (attached) {
            checkTask.run();
        } else {
            pendingTasks.add(checkTask);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // attached is set before the queued tasks run, since their requestPermissions call needs
        // the fragment attached to its host.
        attached = true;
        try {
            // An exception from one task is caught and printed, and the tasks after it in the list
            // are skipped.
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                for (int i = 0; i < pendingTasks.size(); i++) {
                    pendingTasks.get(i).run();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = getActivity();
        if (requestCode == REQUEST_CODE) {
            // An empty result reaches neither onGranted nor onDenied.
            if (grantResults != null && grantResults.length > 0) {
                ArrayList<String> refusedPermissions = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        refusedPermissions.add(permissions[i]);
                    }
                }
                PermissionCallBack callBack = callbacks.get(PermissionHelper.joinPermissions(permissions));
                if (refusedPermissions.size() > 0) {
                    // Recording the refusal makes PermissionHelper.shouldShowRationale ask the
                    // system from now on instead of returning true.
                    PermissionHelper.setHasRefused(context);
                    callBack.onDenied(refusedPermissions);
                } else {
                    callBack.onGranted();

                }
            }
        }

    }


}
