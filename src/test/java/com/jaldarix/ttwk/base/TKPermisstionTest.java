/*
 * Checks TKPermisstion's static request and result path on a bare Activity, recording every
 * callback into calls as "granted N" or "denied N". A permission already held is answered at once
 * without asking the system. Otherwise the request goes to the activity, and the answer arrives
 * only when a result is passed to onRequestPermissionsResult under the same code, and only once
 * per request.
 */
package com.jaldarix.ttwk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The microphone request as TKEditor.show makes it, answered as BaseActivity / BaseFragment forward it. */
@RunWith(RobolectricTestRunner.class)
public class TKPermisstionTest {
    /**
     * Callbacks in the order they arrive, so both what was answered and how often are checked.
     */
    private final List<String> calls = new ArrayList<>();
    private final TKPermisstion.OnPermissionResult recorder = new TKPermisstion.OnPermissionResult() {
        @Override
        public void granted(int requestCode) {
            calls.add("granted " + requestCode);
        }

        @Override
        public void denied(int requestCode) {
            calls.add("denied " + requestCode);
        }
    };

    @Test
    public void heldPermissionIsGrantedWithoutAsking() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting before the request makes it answer straight away; the null below shows no
        // system request was made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TKPermisstion.requestPermissions(activity, TKPermisstion.MICROPHONE, 1000, "why", recorder);
        assertEquals(Arrays.asList("granted 1000"), calls);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void forwardedResultsAnswerOnceUnderTheirOwnCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TKPermisstion.requestPermissions(activity, TKPermisstion.MICROPHONE, 1000, "why", recorder);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The caller's request code reaches the activity unchanged.
        assertEquals(1000, request.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A fragment's own request comes through under another code: not ours.
        TKPermisstion.onRequestPermissionsResult(0x10000 + 1000, request.requestedPermissions, denied);
        TKPermisstion.onRequestPermissionsResult(1000, request.requestedPermissions, denied);
        // A second result for the same code adds nothing, so each request answers once.
        TKPermisstion.onRequestPermissionsResult(1000, request.requestedPermissions, denied);
        assertEquals(Arrays.asList("denied 1000"), calls);

        // A new request arms the code again; the old request's permission array is reused since it
        // names the same permission.
        TKPermisstion.requestPermissions(activity, TKPermisstion.MICROPHONE, 1000, "why", recorder);
        TKPermisstion.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("denied 1000", "granted 1000"), calls);
    }
}
