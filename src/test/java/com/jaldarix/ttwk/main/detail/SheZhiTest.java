/*
 * Drives the settings page of the main activity through Robolectric against a local stub server,
 * with one test per feature. Each test seeds the server, opens the page through the shared menu
 * opener, clicks cells, answers the latest AlertDialog, then polls with Loopback.idleUntil until
 * the page shows the server's reply. Every helper reads through top(), the fragment now in the
 * detail container, so after a push the helpers address the pushed page instead of the settings
 * page. Before each test, setUp builds a new server, registers one user and logs in as that user;
 * the activity starts only later, in open().
 */
package com.jaldarix.ttwk.main.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.Loopback;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKApplication;
import com.jaldarix.ttwk.TKMainActivity;
import com.jaldarix.ttwk.TKWebActivity;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.TagSelecter;
import com.linchaolong.android.imagepicker.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** J11 settings, behind login: avatar, name, school, followed users and tags, logout, privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SheZhiTest {
    /**
     * Rebuilt before each test by Loopback.server(); tests seed users, follows and tags on it
     * before calling open(), so the page loads them.
     */
    private StubServer server;
    /**
     * Id returned by addUser for the logged-in user, used as the follower in server.follow and
     * server.followTags.
     */
    private String me;
    /**
     * Assigned only by open(); every helper dereferences it, so each test must call open() before
     * any helper.
     */
    private TKMainActivity act;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        // The user is added before loginAs needs it; the school given here is what
        // cancelledDialogsChangeNothing expects the school cell to still show.
        me = server.addUser("13800000001", "王老师", "一中");
        Loopback.loginAs(me);
    }

    private void open() throws Exception {
        // Returns only once a TKMainDSheZhi sits in the detail container.
        act = WeiKeShouCangTest.open("设置", TKMainDSheZhi.class);
    }

    private Fragment top() {
        // Looked up on each call rather than cached, so after a push or a back press it returns
        // whichever page now holds the container.
        return act.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    private String desc(int cellId) {
        // Reads descTV inside the given cell of the current page; as the assertions show, values
        // end in " >", so a count of 2 reads "2 >".
        return ((TextView) top().getView().findViewById(cellId).findViewById(R.id.descTV)).getText().toString();
    }

    /** The first view under root of the type, with the text when text is not null. */
    private static View find(View root, Class<? extends View> type, String text) {
        return Loopback.find(root, type, text);
    }

    /** Types text (if any) into the dialog now showing and presses its button. */
    private static AlertDialog answer(String text, int button) {
        // Only the newest dialog is reachable, so this must run right after the click that opens
        // the dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text leaves the dialog's fields alone, which is how confirm-only dialogs such as
        // logout and unfollow are answered.
        if (text != null) ((EditText) find(d.getWindow().getDecorView(), EditText.class, null)).setText(text);
        d.getButton(button).performClick();
        // Drains the main looper so the button's listener and its posted work run; a server reply
        // can still lag, which is why callers poll with idleUntil afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The titles of the rows of the pushed page's list. */
    private List<String> rows(int listId) {
        // Only rows that are laid out are read, since texts walks the RecyclerView's children.
        return WeiKeShouCangTest.texts((RecyclerView) top().getView().findViewById(listId), R.id.titleTV);
    }

    /**
     * Clicks the title's parent view, the row itself, rather than the text view.
     */
    private void clickRow(String title) {
        ((View) find(top().getView(), TextView.class, title).getParent()).performClick();
    }

    private void push(int cellId, final Class<? extends Fragment> page) throws Exception {
        top().getView().findViewById(cellId).performClick();
        // Polls until top() is an instance of the expected class, so later helpers read the pushed
        // fragment and not the settings page.
        Loopback.idleUntil("the pushed page", () -> page.isInstance(top()));
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndShown() throws Exception {
        // Granted before open() so the avatar button goes straight on to start an activity for
        // result, which the test reads as the image chooser.
        shadowOf((Application) TKApplication.getContext()).grantPermissions(Manifest.permission.CAMERA);
        open();
        act.findViewById(R.id.changeAvatarBTN).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        File picked = new File(act.getCacheDir(), "picked.png");
        // An 800 by 600 PNG in the cache directory is returned as the chooser's result Uri, as if
        // the user had picked it.
        Files.write(picked.toPath(), StubServer.png(800, 600, 0xFF0000));
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(act).getNextStartedActivityForResult().intent;
        // The crop activity is built from the very intent the page sent, and its result code and
        // intent are fed back to the page.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(act).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Upload is done once the shared TKUser holds an avatar.
        Loopback.idleUntil("the upload", () -> TKUser.shared().getAvatar() != null);

        String url = TKUser.shared().getAvatar().getUrl();
        // Removing the server's file URL prefix from the avatar URL leaves the key under which the
        // server stored the uploaded bytes.
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.file(url.substring(server.fileUrl("").length()))));
        // The 800 by 600 pick is stored as a 512 square, so cropping and scaling happen before
        // upload.
        assertEquals(512, stored.getWidth());
        assertEquals(512, stored.getHeight());
        // The unsigned shift keeps only the alpha byte; a signed shift would turn an opaque 0xFF
        // into -1.
        assertEquals(0, stored.getRGB(0, 0) >>> 24); // outside the oval
        // The avatar view shows the 512-pixel upload, not the 800-pixel original.
        assertEquals(512, ((BitmapDrawable) ((ImageView) act.findViewById(R.id.avatarIV)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void nameChangesAndAnEmptyOneIsRefused() throws Exception {
        open();
        // The cell shows the name registered in setUp followed by " >".
        assertEquals("王老师 >", desc(R.id.nameCell));
        act.findViewById(R.id.nameCell).performClick();
        answer("张老师", DialogInterface.BUTTON_POSITIVE);
        Loopback.idleUntil("the new name", () -> "张老师 >".equals(desc(R.id.nameCell)));

        act.findViewById(R.id.nameCell).performClick();
        // An empty name is answered with a toast; the cell is checked only after the toast, so the
        // refusal has already run.
        answer("", DialogInterface.BUTTON_POSITIVE);
        Loopback.idleUntil("the refusal", () -> "请输入姓名".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张老师 >", desc(R.id.nameCell));
    }

    @Test
    public void schoolChanges() throws Exception {
        open();
        act.findViewById(R.id.schoolCell).performClick();
        answer("实验小学", DialogInterface.BUTTON_POSITIVE);
        Loopback.idleUntil("the new school", () -> "实验小学 >".equals(desc(R.id.schoolCell)));
    }

    @Test
    public void cancelledDialogsChangeNothing() throws Exception {
        open();
        act.findViewById(R.id.schoolCell).performClick();
        // The negative button cancels; the typed school must not reach the server.
        answer("二中", DialogInterface.BUTTON_NEGATIVE);
        act.findViewById(R.id.logoutCell).performClick();
        AlertDialog logout = answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertSame(logout, ShadowDialog.getLatestDialog()); // no spinner: nothing was sent
        assertEquals("一中 >", desc(R.id.schoolCell));
        // The login token in the "network" preferences survives a cancelled logout.
        assertNotNull(act.getSharedPreferences("network", Context.MODE_PRIVATE).getString("token", null));
        // No navigation happened either.
        assertEquals(TKMainDSheZhi.class, top().getClass());
    }

    @Test
    public void followedUsersListAndUnfollowOne() throws Exception {
        // An empty school is enough for users who are only followed.
        String li = server.addUser("13800000002", "李老师", "");
        server.follow(me, li);
        server.follow(me, server.addUser("13800000003", "赵老师", ""));
        open();
        // The count reflects the two follows seeded before open().
        assertEquals("2 >", desc(R.id.followUserCell));
        push(R.id.followUserCell, TKMainDSZFollowUser.class);
        // The later follow is listed first.
        assertEquals(Arrays.asList("赵老师", "李老师"), rows(R.id.usersRV));

        clickRow("李老师");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        Loopback.idleUntil("the unfollow", () -> rows(R.id.usersRV).equals(Arrays.asList("赵老师")));
        // The first ImageButton in the pushed page's title bar acts as back.
        find(top().getView().findViewById(R.id.detail_title_bar), ImageButton.class, null).performClick();
        Loopback.idleUntil("the settings again", () -> top() instanceof TKMainDSheZhi);
        // Back on settings, the count is recomputed after the unfollow: 2 minus 1.
        assertEquals("1 >", desc(R.id.followUserCell));
    }

    @Test
    public void followedTagsAddAGradeAndRemoveOne() throws Exception {
        server.followTags(me, "一年级", "数学");
        open();
        assertEquals("2 >", desc(R.id.followTagCell));
        push(R.id.followTagCell, TKMainDSZFollowTag.class);
        // Followed tags come first in seed order, then the two rows that add a grade or a subject.
        assertEquals(Arrays.asList("一年级", "数学", "添加年级标签", "添加学科标签"), rows(R.id.tagsRV));

        clickRow("添加年级标签");
        final View content = act.findViewById(android.R.id.content);
        // The grade picker is a TagSelecter added under the activity's content view once its
        // grades load, so the test polls for it.
        Loopback.idleUntil("the grades", () -> find(content, TagSelecter.class, null) != null);
        View popover = find(content, TagSelecter.class, null);
        assertNull(find(popover, TextView.class, "一年级")); // followed already
        find(popover, TextView.class, "三年级").performClick();
        // The picked grade joins the list once the server accepts it.
        Loopback.idleUntil("the added tag", () -> rows(R.id.tagsRV).contains("三年级"));

        clickRow("一年级");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The removed grade goes; the new grade stays after the remaining subject and before the
        // two add rows.
        Loopback.idleUntil("the removal", () -> rows(R.id.tagsRV).equals(Arrays.asList("数学", "三年级", "添加年级标签", "添加学科标签")));
    }

    @Test
    public void privacyPolicyOpensAndLogoutForgetsTheToken() throws Exception {
        open();
        act.findViewById(R.id.ppBTN).performClick();
        // The button starts TKWebActivity; building it from that intent shows which URL its
        // WebView loads.
        Activity web = Robolectric.buildActivity(TKWebActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("https://www.sample-app.example/s/privacy_policy.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        act.findViewById(R.id.logoutCell).performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // After logout the detail container falls back to TKMainDJingXuan.
        Loopback.idleUntil("the default page", () -> top() instanceof TKMainDJingXuan);
        // Logout also clears the stored token.
        assertNull(act.getSharedPreferences("network", Context.MODE_PRIVATE).getString("token", null));
    }
}
