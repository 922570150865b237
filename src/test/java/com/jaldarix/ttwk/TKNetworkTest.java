/*
 * Checks the error paths of TKNetwork against the loopback stub server. A detail request for an
 * unknown video must pass the server's error code and message to the listener. A call that needs a
 * token fails on the device before any request is sent. An expired token makes checkToken report
 * that login is needed and leaves the client logged out, and cancelling by tag ends a running
 * download with the cancelled code. Three tests report through one shared listener that writes
 * into the error and done fields.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlVideoDetail_C;
import com.jaldarix.ttwk.net.MlVideoDetail_S;
import com.jaldarix.ttwk.net.MlVideoMine_C;
import com.jaldarix.ttwk.net.MlVideoMine_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network layer's error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TKNetworkTest {
    private StubServer server;
    /**
     * One-element arrays let the anonymous listeners store results in final fields that the test
     * then reads.
     */
    private final TKError[] error = new TKError[1];
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
    }

    private TKNetwork.RecvListener listener() {
        return new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError e, TKNwModel.Response res) {
                error[0] = e;
                done[0] = true;
            }
        };
    }

    @Test
    public void serverErrorCodeAndMessageReachTheListener() throws Exception {
        MlVideoDetail_C req = new MlVideoDetail_C();
        req.setVideoId("none");
        // The test object is passed as the tag that groups requests; cancel uses the same tag.
        TKNetwork.send(this, "/video/detail", req, TKNetwork.TokenUse.NoNeed, MlVideoDetail_S.class, listener());
        Loopback.idleUntil("the reply", () -> done[0]);
        assertEquals(StubServer.EC_SERVER, error[0].getCode());
        assertEquals("微课不存在", error[0].getMsg());
    }

    @Test
    public void needTokenCallWithoutTokenFailsOnTheDevice() {
        // No idling happens before the asserts: the missing token is detected and reported
        // synchronously inside send.
        TKNetwork.send(this, "/video/mine", new MlVideoMine_C(), TKNetwork.TokenUse.Need, MlVideoMine_S.class, listener());
        assertEquals(true, done[0]);
        assertEquals(TKNetwork.EC_NO_TOKEN, error[0].getCode());
    }

    @Test
    public void expiredTokenMakesCheckTokenAskForLogin() throws Exception {
        // loginAs returns the token it stores on the device; expiring it on the server makes the
        // next check fail.
        server.expireToken(Loopback.loginAs(server.addUser("13800000001", "王老师", "")));
        // -1 marks that no result has arrived yet; the wait loops until the listener overwrites
        // it.
        final int[] result = {-1};
        TKNetwork.checkToken(null, new TKNetwork.TokenListener() {
            @Override
            public void onCompletion(int r, TKError e) {
                result[0] = r;
            }
        });
        Loopback.idleUntil("the token check", () -> result[0] != -1);
        assertEquals(TKNetwork.CTR_FailNeedLogin, result[0]);
        assertEquals(false, TKNetwork.shared().isLogined());
    }

    @Test
    public void cancelByTagEndsADownload() throws Exception {
        // A 1 MiB file makes it unlikely the download finishes before the cancel that follows at
        // once.
        server.putFile("lecture.zip", new byte[1 << 20]);
        File to = new File(TKApplication.getContext().getCacheDir(), "lecture.zip");
        TKNetwork.download(this, server.fileUrl("lecture.zip"), to.getPath(), new TKNetwork.DownloadListener() {
            @Override
            public void onProgress(long curBytes, long allBytes) {
            }

            @Override
            public void onProgressDoneInWorkThread(TKNetwork.Error[] e) {
            }

            @Override
            public void onCompletion(TKError e) {
                error[0] = e;
                done[0] = true;
            }
        });
        // Cancelling right after the start, before any idling, must still end in onCompletion with
        // the cancelled code.
        TKNetwork.cancel(this);
        Loopback.idleUntil("the download's end", () -> done[0]);
        assertEquals(TKNetwork.EC_CANCELLED, error[0].getCode());
    }
}
