/*
 * Exercises the lecture viewer opened by tapping a lecture's cell on the main activity, with
 * lectures served by the stub server and audio played by Robolectric's shadow media player. The
 * tests cover pause, resume, full screen, playback to the end, the share card and replay. They
 * also cover a hidden player that plays again when shown, like, follow and favourite toggles
 * checked against the server's own state, and the login prompt when logged out. Further tests
 * cover the author's other lectures, retrying after a failed download, overall Downloader
 * progress, destroying the viewer while playing and a player view with no lecture. A create
 * listener keeps the newest MediaPlayer in a field so tests can follow it even when a new one
 * replaces it.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldarix.engine.Downloader;
import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttweike.WKTPlayerView;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.core.TKPlayer;
import com.jaldarix.ttwk.net.TKNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J16: watching a lecture opened from a list cell. */
@RunWith(RobolectricTestRunner.class)
public class TKViewerTest {
    /**
     * The lecture length in milliseconds, given both to the server's video and to the shadow media
     * info, so the seek bar's maximum and the end of playback both equal it.
     */
    private static final int LENGTH = 3000;
    private StubServer server;
    private String author;
    private MediaPlayer media;
    private ActivityController<TKViewer> viewer;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        author = server.addUser("13800000001", "王老师", "第一中学");
        // Every MediaPlayer created overwrites media, so after a reload media is a new instance,
        // which the hidden-player test relies on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
    }

    /** A public lecture of the author, its audio known to the device's media player. */
    private String lecture(String name, byte[] zip) {
        String id = server.addVideo(author, name, false, LENGTH, zip, StubServer.png(64, 36, 0x3366cc), "初二", "数学");
        // ShadowMediaPlayer plays only data sources it has media info for, so the audio URL is
        // registered here with the same length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl(id)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        return id;
    }

    private String lecture(String name) {
        // The default package is a zip holding a data entry and a sound.aac entry.
        return lecture(name, StubServer.zip("data", new byte[16], "sound.aac", new byte[2048]));
    }

    private String audioUrl(String id) {
        return server.fileUrl("v/" + id + "/sound.aac");
    }

    /** The featured page, a tap on the lecture's cell, and the viewer it starts. */
    private Activity open(String name) throws Exception {
        // A fresh main activity is built on each call, and the test waits for the cell's text
        // before tapping it.
        final Activity main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        Loopback.idleUntil("the cell", () -> text(main.getWindow().getDecorView(), name) != null);
        text(main.getWindow().getDecorView(), name).performClick();
        Loopback.idleUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The controller is kept in a field so tearDown can destroy the viewer.
        viewer = Robolectric.buildActivity(TKViewer.class, shadowOf(main).getNextStartedActivity()).setup();
        return viewer.get();
    }

    @After
    public void tearDown() {
        if (viewer != null) viewer.destroy(); // the next test's tap opens a new viewer
    }

    private static TextView text(View v, String text) {
        // Loopback.find looks for a view of the given type with the given text; a null text
        // matches any view of that type.
        return Loopback.find(v, TextView.class, text);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return Loopback.find(v, type, null);
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsFromListCellToReplayAndSharesCard() throws Exception {
        String id = lecture("勾股定理");
        Activity viewer = open("勾股定理");
        TKPlayer player = find(viewer.getWindow().getDecorView(), TKPlayer.class);

        Loopback.idleUntil("playback", () -> media != null && media.isPlaying());
        assertEquals(DataSource.toDataSource(audioUrl(id)), shadowOf(media).getDataSource());
        // Once playback runs, the view with id valuePB is no longer in the player.
        assertNull(player.findViewById(R.id.valuePB));
        click(player.findViewById(R.id.playBTN));
        assertFalse(media.isPlaying());
        click(player.findViewById(R.id.playBTN));
        assertTrue(media.isPlaying());
        click(player.findViewById(R.id.fullBTN));
        // Full screen moves the player into the window's decor view, and back returns it to the
        // container with id player_container.
        assertEquals(viewer.getWindow().getDecorView(), player.getParent());
        click(player.findViewById(R.id.backBTN));
        assertEquals(R.id.player_container, ((View) player.getParent()).getId());

        // Advancing the main looper by the whole length plays to the end, leaving the seek bar at
        // its maximum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        SeekBar bar = player.findViewById(R.id.timeSB);
        assertEquals(LENGTH, bar.getMax());
        assertEquals(LENGTH, bar.getProgress());
        click(player.findViewById(R.id.btn_card_sns));

        // The started activity carries the real share intent in EXTRA_INTENT, and its stream URI
        // points at the card written to the cache directory.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.xiaonengtech.ttwk.bj.hwzx.dl.install", uri.getAuthority());
        Bitmap card = BitmapFactory.decodeFile(new File(viewer.getCacheDir(), "sns_card.png").getPath());
        assertEquals(840, card.getHeight()); // the template; its QR code cannot be read back here (legacy graphics)
        assertEquals("/cache/sns_card.png", uri.getPath());
        // The receiving app needs the read grant to open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Replay restarts playback from position 0 and removes the replay button.
        click(player.findViewById(R.id.btn_replay));
        assertTrue(media.isPlaying());
        assertEquals(0, media.getCurrentPosition());
        assertNull(player.findViewById(R.id.btn_replay));

        // The share button with this label shares a text link to the lecture's share page instead
        // of the card.
        click(text(viewer.getWindow().getDecorView(), "分享"));
        share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.fileUrl("v/" + id + "/share.html"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hiddenPlayerPlaysAgainWhenShownAndLeavesNoDownload() throws Exception {
        lecture("勾股定理");
        Activity viewer = open("勾股定理");
        TKPlayer player = find(viewer.getWindow().getDecorView(), TKPlayer.class);
        Loopback.idleUntil("playback", () -> media != null && media.isPlaying());
        // Hiding and showing the player must create a new MediaPlayer, so the wait looks for a
        // different playing instance.
        MediaPlayer first = media;
        player.hide();
        player.show(true);
        Loopback.idleUntil("playback again", () -> media != first && media.isPlaying());
        // The viewer is destroyed here and the field cleared so tearDown does not destroy it a
        // second time.
        this.viewer.destroy();
        this.viewer = null;
        // No such folder may be left in the cache directory once the viewer is gone.
        assertEquals(0, viewer.getCacheDir().listFiles(f -> f.getName().length() == 36).length); // UUID folders
    }

    /** The server's liked / favorited / followed for the user, read as the app's /video/detail_ex. */
    private JsonObject serverState(String token, String videoId) throws Exception {
        // Posts the same JSON the app sends for /video/detail_ex, with the token inside
        // tk_headers, so the server's stored flags can be read without the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/video/detail_ex").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"videoId\":\"" + videoId + "\",\"tk_headers\":{\"token\":\"" + token + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void toggle(Activity viewer, String button, String token, String id, String field, boolean to, String shows)
            throws Exception {
        // Taps the labelled button, then waits until both the new label appears and the server's
        // flag has the expected value.
        click(text(viewer.getWindow().getDecorView(), button));
        Loopback.idleUntil(shows, () -> text(viewer.getWindow().getDecorView(), shows) != null
                && serverState(token, id).get(field).getAsBoolean() == to);
    }

    @Test
    public void likeFavouriteAndFollowToggleOnServer() throws Exception {
        String id = lecture("勾股定理");
        String token = Loopback.loginAs(server.addUser("13800000002", "李老师", ""));
        // The token check sets the client's logged-in state from the stored token, which the
        // viewer needs to load the user's state.
        TKNetwork.checkToken(null, new TKNetwork.TokenListener() { // as the splash does
            @Override
            public void onCompletion(int result, TKError error) {
            }
        });
        Loopback.idleUntil("the token check", () -> TKNetwork.shared().isLogined());
        Activity viewer = open("勾股定理");
        // The follow label appears only once the user's state for the lecture has loaded.
        Loopback.idleUntil("the user's state", () -> text(viewer.getWindow().getDecorView(), "关注") != null);

        toggle(viewer, "赞 0", token, id, "liked", true, "赞 1");
        toggle(viewer, "赞 1", token, id, "liked", false, "赞 0");
        toggle(viewer, "关注", token, id, "followed", true, "已关注");
        toggle(viewer, "已关注", token, id, "followed", false, "关注");
        TextView fav = text(viewer.getWindow().getDecorView(), "收藏");
        // The favourite button keeps its text, so its state is read from the identity of its top
        // drawable's ConstantState.
        Object fav0 = fav.getCompoundDrawables()[1].getConstantState();
        click(fav);
        Loopback.idleUntil("favourite", () -> fav.getCompoundDrawables()[1].getConstantState() != fav0);
        assertTrue(serverState(token, id).get("favorited").getAsBoolean());
        click(fav);
        Loopback.idleUntil("unfavourite", () -> fav.getCompoundDrawables()[1].getConstantState() == fav0);
        assertFalse(serverState(token, id).get("favorited").getAsBoolean());
    }

    @Test
    public void likeAsksLoginFirstWhenLoggedOut() throws Exception {
        lecture("勾股定理");
        Activity viewer = open("勾股定理");
        click(text(viewer.getWindow().getDecorView(), "赞 0"));
        Intent login = shadowOf(viewer).getNextStartedActivity();
        assertEquals(TKLoginer.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(TKLoginer.class, login).setup().destroy(); // the user leaves the login
    }

    private static List<String> names(Activity viewer) {
        List<String> l = new ArrayList<>();
        RecyclerView list = find(viewer.getWindow().getDecorView(), RecyclerView.class);
        // Measuring and laying out at 320 by 9000 pixels makes every cell a child of the list, so
        // reading children sees them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY)); // every cell laid out
        list.layout(0, 0, 320, 9000);
        // Child 0 is skipped; only the later children are read as lecture cells with a name view.
        for (int i = 1; i < list.getChildCount(); i++) {
            l.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTV)).getText().toString());
        }
        return l;
    }

    @Test
    public void otherLecturesLeaveOutTheShownOneAndReplaceIt() throws Exception {
        lecture("勾股定理");
        lecture("一元一次方程");
        lecture("平方差公式");
        Activity viewer = open("一元一次方程");
        // Of three lectures the shown one is left out, leaving two, listed in reverse of the order
        // they were added.
        Loopback.idleUntil("the other lectures", () -> names(viewer).size() == 2);
        assertEquals("[平方差公式, 勾股定理]", names(viewer).toString());
        assertNotNull(text(viewer.getWindow().getDecorView(), "作者的其他微课"));

        TKPlayer first = find(viewer.getWindow().getDecorView(), TKPlayer.class);
        // Tapping another lecture replaces the player with a new one and recomputes the list
        // without the newly shown lecture.
        click(text(viewer.getWindow().getDecorView(), "勾股定理"));
        Loopback.idleUntil("the other lecture", () -> names(viewer).toString().equals("[平方差公式, 一元一次方程]"));
        assertTrue(find(viewer.getWindow().getDecorView(), TKPlayer.class) != first);
    }

    @Test
    public void failedDownloadShowsErrorAndRetryLoadsAgain() throws Exception {
        // A null package means the server has no zip to serve, so loading fails and the error view
        // shows a retry button.
        String id = lecture("勾股定理", null);
        Activity viewer = open("勾股定理");
        TKPlayer player = find(viewer.getWindow().getDecorView(), TKPlayer.class);
        Loopback.idleUntil("the error view", () -> player.findViewById(R.id.retryBTN) != null);
        assertEquals("视频加载失败", ((TextView) player.findViewById(R.id.titleTV)).getText().toString());

        // The file is placed at the prepare.zip path of the video, so the retry that follows can
        // succeed and playback starts.
        server.putFile("v/" + id + "/prepare.zip", StubServer.zip("data", new byte[16]));
        click(player.findViewById(R.id.retryBTN));
        Loopback.idleUntil("playback", () -> media != null && media.isPlaying());
        assertNull(player.findViewById(R.id.retryBTN));
    }

    @Test
    public void downloaderProgressOfSeveralFilesStaysWithinOne() throws Exception {
        // Two 10000-byte files are queued on one Downloader to check that the reported progress
        // covers all items together.
        Downloader d = new Downloader();
        for (String name : new String[] {"a.bin", "b.bin"}) {
            server.putFile(name, new byte[10000]);
            d.addItem(server.fileUrl(name), new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath());
        }
        final float[] max = {0};
        final boolean[] end = {false};
        d.setEventListener(new Downloader.EventListener() {
            public void onEnd(Downloader downloader) { end[0] = true; }
            public void onProgress(Downloader downloader, float progress) { max[0] = Math.max(max[0], progress); }
            public void onError(Downloader downloader) { }
        });
        d.start();
        Loopback.idleUntil("the downloads", () -> end[0]);
        // The highest progress seen must be 1, so the value never went past 1 across the two
        // files.
        assertEquals(1f, max[0], 0.0001f);
    }

    @Test
    public void leavingWhilePlayingDropsTheQueuedTick() throws Exception {
        lecture("勾股定理");
        open("勾股定理");
        Loopback.idleUntil("playback", () -> media != null && media.isPlaying());
        Thread.sleep(120); // the player's 50 ms timer queues a tick
        viewer.destroy();
        viewer = null;
        // Idling after destroy runs the tick queued while playing; the test passes as long as that
        // run throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerViewWithoutLectureKeepsReportingIt() {
        // Init is called twice on a path that has no lecture; each call must return a non-null
        // result and the times stay at 0.
        WKTPlayerView view = new WKTPlayerView(TKApplication.getContext());
        String none = new File(TKApplication.getContext().getCacheDir(), "none").getPath();
        assertNotNull(view.init(none, null));
        assertNotNull(view.init(none, null));
        assertEquals(0, view.currentTime());
        assertEquals(0, view.timeDuration());
    }
}
