/*
 * Checks what TKApplication sets up when Robolectric creates it: the shared instance, a device id
 * kept in the device preferences under ID, an existing folder for drafts, and timers driven by the
 * main looper. An anonymous TKTimer counts its ticks over simulated time and is then stopped, to
 * show that the ticks stop with it.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldarix.ttwk.base.TKTimer;
import com.jaldarix.ttwk.core.TKWeiKeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The app's start, as Robolectric creates the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class TKApplicationTest {

    @Test
    public void startLoadsEngineKeepsDeviceIdAndTicksTimers() {
        Context context = TKApplication.getContext();
        assertNotNull("TKApplication.onCreate ran", TKApplication.shared());
        String id = TKApplication.getDeviceID();
        assertEquals(id, context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("ID", null));

        String draft = TKWeiKeManager.shared().draftNewPath();
        // draftNewPath only gives a path, but its parent folder must already exist.
        assertTrue(new File(draft).getParentFile().isDirectory());

        final int[] ticks = {0};
        TKTimer timer = new TKTimer(0) {
            @Override
            public void idle() {
                ticks[0]++;
            }
        };
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // 1600 ms of main-looper time must give exactly three ticks.
        assertEquals(3, ticks[0]);
        timer.stop();
        int before = ticks[0];
        // After stop, another 1100 ms brings no further tick.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(before, ticks[0]);
    }
}
