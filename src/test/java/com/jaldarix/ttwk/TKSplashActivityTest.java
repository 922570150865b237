/*
 * Tests the launch screen's hand-over to the main activity and its update flow against the stub
 * server's release settings. With no release it goes straight on; an optional release shows a
 * dialog whose later button continues and is not asked again; a forced release offers only exit or
 * update. A failed APK download shows a failure dialog whose retry leads to an install intent for
 * the fully written file. Helpers wait for the next started activity or the latest alert dialog
 * and click dialog buttons with a main-looper idle.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.jaldarix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** J1: launch, update check, APK download and install. */
@RunWith(RobolectricTestRunner.class)
public class TKSplashActivityTest {
    /**
     * The class name is compared as a string to the component of the started intent.
     */
    private static final String MAIN = "com.jaldarix.ttwk.TKMainActivity";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
    }

    /**
     * Waits until an activity has been started from the given one and then consumes that intent,
     * so a later peek sees only newer ones.
     */
    private Intent handedOver(final Activity a) throws Exception {
        Loopback.idleUntil("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Idling the main looper after the click runs whatever the button handler posted, such as the
     * next dialog or activity start.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog updateDialog() throws Exception {
        Loopback.idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noUpdateGoesToMainScreen() throws Exception {
        Activity a = Loopback.launch().get();
        assertEquals(MAIN, handedOver(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalUpdateLaterGoesOnAndIsNotAskedAgain() throws Exception {
        // The first two release arguments differ here; in the forced-update test they are equal,
        // which is what makes that update forced.
        server.setRelease("2.5.0", "2.0.0", "新功能", new byte[10]);
        Activity a = Loopback.launch().get();
        AlertDialog d = updateDialog();
        assertEquals("有新版本(V2.5.0)!", shadowOf(d).getTitle().toString());
        assertEquals("新功能", shadowOf(d).getMessage().toString());
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MAIN, shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Clearing the recorded dialogs lets the null check below see only what the second launch
        // shows.
        ShadowAlertDialog.reset();
        Activity again = Loopback.launch().get();
        assertEquals(MAIN, handedOver(again).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forcedUpdateOffersOnlyExitOrUpdate() throws Exception {
        server.setRelease("2.5.0", "2.5.0", "必须更新", new byte[10]);
        Activity a = Loopback.launch().get();
        AlertDialog d = updateDialog();
        assertEquals("退出", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("立刻更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Exiting finishes the splash and starts no activity at all.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsApkRetriesAfterFailureAndInstalls() throws Exception {
        // With no APK bytes set on the server, the download fails and the failure dialog appears.
        server.setRelease("2.5.0", "2.0.0", null, null);
        Activity a = Loopback.launch().get();
        click(updateDialog(), DialogInterface.BUTTON_POSITIVE);
        Loopback.idleUntil("the failure dialog", () -> "下载失败啦!".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        // The last byte is set so the byte comparison catches a file that is truncated or left all
        // zeros.
        byte[] apk = new byte[100000];
        apk[99999] = 7;
        server.setRelease("2.5.0", "2.0.0", null, apk);
        // The failure dialog's positive button retries with the release that now carries the APK.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent install = handedOver(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The progress dialog must reach 100 before the install intent is sent.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("com.xiaonengtech.ttwk.bj.hwzx.dl.install", install.getData().getAuthority());
        // The APK is found in the files directory under the last path segment of the install URI,
        // then compared byte for byte.
        File file = new File(a.getFilesDir(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertTrue(a.isFinishing());
    }
}
