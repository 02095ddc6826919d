/*
 * Tests the permission helpers. PermissionFix.requestStoragePermission asks for storage and
 * reports granted or the refused names, and PermissionHelper remembers a refusal and a shoot-asked
 * flag. PermissionDelegateFragment holds a request until it is attached. The static answer method
 * plays the system's part by turning the recorded request into a result, and ApkUpdateTest reuses
 * it.
 */
package com.branelin.update;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.branelin.sdk.permission.PermissionDelegateFragment;
import com.branelin.sdk.permission.PermissionFix;
import com.branelin.sdk.permission.PermissionHelper;
import com.branelin.sdk.permission.inteface.PermissionCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * Callback outcomes in order. A denial is recorded with its refused list, for example denied
     * followed by the bracketed WRITE_EXTERNAL_STORAGE name.
     */
    final List<String> events = new ArrayList<>();
    final PermissionCallBack callBack = new PermissionCallBack() {
        @Override
        public void onGranted() {
            events.add("granted");
        }

        @Override
        public void onDenied(List<String> refused) {
            events.add("denied " + refused);
        }
    };

    /** Answers the permission request the fragment made through the activity, as the system would. */
    static void answer(Activity activity, boolean grant) {
        // Idling the main looper first lets a queued request run, so its intent is among the
        // started activities before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Robolectric records requestPermissions as a started activity whose extras list the asked
        // names. The reply reuses those names with one result per name.
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also changes the application's permission state, not only the result passed
            // back, so later permission checks see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void storagePermissionGrantedOrDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionFix.requestStoragePermission(activity, callBack);
        answer(activity, false);
        assertEquals(Arrays.asList("denied [" + WRITE_EXTERNAL_STORAGE + "]"), events);
        // The denial is remembered, so isHasRefused reads true afterwards.
        assertTrue(PermissionHelper.isHasRefused(activity));

        PermissionFix.requestStoragePermission(activity, callBack);
        answer(activity, true);
        assertEquals("granted", events.get(1));

        // With storage now granted, a third request reports granted at once, without another
        // system answer.
        PermissionFix.requestStoragePermission(activity, callBack);
        assertEquals(Arrays.asList("granted", "granted"), events.subList(1, 3));
    }

    @Test
    public void fragmentQueuesRequestsUntilAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionDelegateFragment fragment = new PermissionDelegateFragment();
        // Nothing is reported before the fragment is attached, even though the permission is
        // already granted. Adding it with commitNow runs the held request straight away.
        fragment.checkAndRequest(activity, callBack, new String[]{WRITE_EXTERNAL_STORAGE});
        assertTrue(events.isEmpty());
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertEquals(Arrays.asList("granted"), events);
    }

    @Test
    public void shootAskedFlagReadsBack() {
        // Reads false before setShootAsked and true after it, both for type 16.
        assertFalse(PermissionHelper.isShootAskedForType(RuntimeEnvironment.getApplication(), 16));
        PermissionHelper.setShootAsked(RuntimeEnvironment.getApplication());
        assertTrue(PermissionHelper.isShootAskedForType(RuntimeEnvironment.getApplication(), 16));
    }
}
