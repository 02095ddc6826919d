/*
 * Routes permission requests through one delegate fragment per activity, added without a view and
 * found by its tag. The fragment is created on first use, and that fragment then checks the
 * permissions, asks for them and answers on the callback.
 */
package com.branelin.sdk.permission;

import android.app.Activity;
import android.app.FragmentManager;

import com.branelin.sdk.permission.inteface.PermissionCallBack;

/**
 * Asks Android for permissions through a {@link PermissionDelegateFragment} added to the activity.
 */
public class PermissionManager {
    private static final String FRAGMENT_TAG = "branelin_permission_delegate";

    public static void requestPermissions(Activity activity, PermissionCallBack callBack, String[] permissions) {
        FragmentManager manager = activity.getFragmentManager();
        PermissionDelegateFragment fragment = (PermissionDelegateFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionDelegateFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, where commit would throw.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // queued by the fragment until it is attached
        fragment.checkAndRequest(activity, callBack, permissions);
    }
}
