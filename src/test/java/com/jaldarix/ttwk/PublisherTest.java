package com.jaldarix.ttwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttweike.LWKPkeDGraphics;
import com.jaldarix.ttweike.LWKPkeDModel;
import com.jaldarix.ttweike.LWKPkeDPage;
import com.jaldarix.ttweike.WKTPlayerView;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.jaldarix.ttwk.net.MlVideoList_C;
import com.jaldarix.ttwk.net.MlVideoList_S;
import com.jaldarix.ttwk.net.MlVideoMine_C;
import com.jaldarix.ttwk.net.MlVideoMine_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** J15: a recorded draft published from the publisher, then listed by the server. */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest {
    private StubServer server;
    private String draft;
    /**
     * The draft's sound file contents, compared byte for byte with what the server stores after
     * the upload.
     */
    private final byte[] sound = new byte[2048];

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        // Login must come after Loopback.server(), which resets the server and drops TKNetwork;
        // loginAs saves the token so the publisher's requests carry it.
        Loopback.loginAs(server.addUser("13800000001", "老师", "一中"));
        // A fresh draft folder path from the manager; the package below is created in it.
        draft = TKWeiKeManager.shared().draftNewPath();
        LWKPackage pkg = new LWKPackage();
        pkg.init(draft, true);
        LWKPkeDPage page = pkg.getData().getPages().get(0);
        // Builds one model holding one stroke and adds it to the first page, so the draft has
        // drawn content to publish.
        LWKPkeDModel model = new LWKPkeDModel(page);
        model.init(null);
        LWKPkeDGraphics stroke = new LWKPkeDGraphics(model);
        stroke.init(null);
        stroke.touchCurvesAdd(0, 0, 100, 0.7f);
        model.graphicsAdd(stroke);
        page.modelAdd(model, 0, 0, 100);
        // The published video's length is checked against these 3000 ms.
        pkg.getData().setTotalTime(3000);
        pkg.getData().save();
        // A non-zero byte, so the uploaded sound.aac can be told apart from an all-zero buffer.
        sound[7] = 42;
        write(LWKPackage.pathOfAAC(draft), sound);
        // Three preview PNGs of growing sizes: i = 0, 1, 2 give 16x9, 32x18 and 48x27.
        for (int i = 0; i < 3; i++) write(LWKPackage.pathOfPreview(draft, i), StubServer.png(16 * (i + 1), 9 * (i + 1), 0x3366cc));
        // Registers the sound file with Robolectric's MediaPlayer and gives it a 3000 ms duration,
        // so the publisher's player can start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LWKPackage.pathOfAAC(draft)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void publishedDraftIsListed() throws Exception {
        Activity a = open();
        // The publisher starts previewing the draft as soon as it opens.
        assertTrue(find(a.getWindow().getDecorView(), WKTPlayerView.class).isPlaying());
        name(a, "勾股定理");
        tag(a, R.id.addGradeTagCell, "初二");
        tag(a, R.id.addSubjectTagCell, "数学");
        a.findViewById(R.id.publishBTN).performClick();
        // Publishing uploads over OkHttp on its own threads, so the test polls the main looper
        // until the activity finishes itself.
        Loopback.idleUntil("publish", a::isFinishing);
        assertEquals(a.getString(R.string.publisher_hint_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A successful publish removes the draft folder.
        assertFalse(new File(draft).exists());

        TKNwModel.VideoShort v = mine().get(0);
        assertEquals("勾股定理", v.getName());
        assertEquals(3000, v.getLength());
        // Tags come back in the order they were chosen: grade first, then subject.
        assertEquals("初二", v.getTags().get(0).getTagId());
        assertEquals("数学", v.getTags().get(1).getTagId());
        assertNotNull(v.getScreenshot().getUrl());
        // The public list shows the video both with no tag filter and when filtered by its subject
        // tag.
        assertEquals(1, list(null).size());
        assertEquals(1, list("数学").size());
        String dir = "v/" + v.getVideoId() + "/";
        assertArrayEquals(sound, server.file(dir + "sound.aac"));
        assertNotNull(server.file(dir + "prepare.zip"));
    }

    @Test
    public void publishingWithoutTagShowsHint() throws Exception {
        Activity a = open();
        name(a, "无标签");
        a.findViewById(R.id.publishBTN).performClick();
        // Publishing with no tag is refused on the spot with a hint: nothing is sent, the screen
        // stays open and the draft is kept.
        assertEquals(a.getString(R.string.publisher_cell_tag_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(new File(draft).exists());
        assertEquals(0, mine().size());
    }

    @Test
    public void privateLectureIsOnlyMineAndKeptOnARecreatedScreen() throws Exception {
        Intent intent = new Intent(TKApplication.getContext(), TKPublisher.class).putExtra("rootPath", draft);
        ActivityController<TKPublisher> c = Robolectric.buildActivity(TKPublisher.class, intent).setup();
        name(c.get(), "私密课");
        tag(c.get(), R.id.addSubjectTagCell, "英语");
        c.get().findViewById(R.id.setPrivateCell).performClick();
        // Picks the private option from the menu that the private cell opens.
        click(c.get(), c.get().getString(R.string.publisher_cell_private_private_as));
        // Recreating the activity before publishing checks that the name, the tag and the private
        // choice survive it.
        Activity a = c.recreate().get();
        a.findViewById(R.id.publishBTN).performClick();
        Loopback.idleUntil("publish", a::isFinishing);
        assertEquals("私密课", mine().get(0).getName());
        assertEquals(1, mine().size());
        // A private video is in its owner's list but in neither public list.
        assertEquals(0, list(null).size());
        assertEquals(0, list("英语").size());
    }

    private Activity open() {
        Intent intent = new Intent(TKApplication.getContext(), TKPublisher.class).putExtra("rootPath", draft);
        return Robolectric.buildActivity(TKPublisher.class, intent).setup().get();
    }

    private void name(Activity a, String name) throws Exception {
        a.findViewById(R.id.nameTV).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name reaches nameTV only after the dialog closes, hence the wait; findText also
        // matches nameTV itself when it is a TextView.
        Loopback.idleUntil("name", () -> findText(a.findViewById(R.id.nameTV), name) != null);
    }

    private void tag(Activity a, int cell, String tagId) throws Exception {
        a.findViewById(cell).performClick();
        // The tag cell shows its choices only after they load, so the test waits until the wanted
        // tag's text is on screen before clicking it.
        Loopback.idleUntil("tags", () -> findText(a.getWindow().getDecorView(), tagId) != null);
        click(a, tagId);
    }

    private void click(Activity a, String text) {
        findText(a.getWindow().getDecorView(), text).performClick();
    }

    private ArrayList<TKNwModel.VideoShort> mine() throws Exception {
        // A one-element array lets the callback lambda hand back its result; idleUntil polls it
        // until the reply has arrived.
        Object[] r = new Object[1];
        // TokenUse.Need, because this list belongs to the logged-in user.
        TKNetwork.send(this, "/video/mine", new MlVideoMine_C(), TKNetwork.TokenUse.Need, MlVideoMine_S.class,
                (e, res) -> r[0] = ((MlVideoMine_S) res).getVideos());
        Loopback.idleUntil("mine", () -> r[0] != null);
        return (ArrayList<TKNwModel.VideoShort>) r[0];
    }

    private ArrayList<TKNwModel.VideoShort> list(String tagId) throws Exception {
        Object[] r = new Object[1];
        MlVideoList_C c = new MlVideoList_C();
        // In these tests, a null tagId yields the whole public list and a tag yields only that
        // tag's videos.
        c.setTagId(tagId);
        // AddIfHas: the public list is asked for with the token when one is kept.
        TKNetwork.send(this, "/video/list", c, TKNetwork.TokenUse.AddIfHas, MlVideoList_S.class,
                (e, res) -> r[0] = ((MlVideoList_S) res).getVideos());
        Loopback.idleUntil("list", () -> r[0] != null);
        return (ArrayList<TKNwModel.VideoShort>) r[0];
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return Loopback.find(v, type, null);
    }

    private static View findText(View v, String text) {
        return Loopback.find(v, TextView.class, text);
    }

    private static void write(String path, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }
}
