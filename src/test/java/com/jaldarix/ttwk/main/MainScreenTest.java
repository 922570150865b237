/*
 * Runs TKMainActivity against a StubServer holding one user and one video, and checks the master
 * menu, the detail fragment in R.id.detail_container, the title bar's navigation button and back
 * handling. start builds the activity through a controller, kept so a configuration change can
 * reach the same activity. Helpers find menu buttons and the navigation button by walking view
 * children. In portrait the navigation button opens and closes the DrawerLayout; in landscape it
 * collapses and restores the master column's width.
 */
package com.jaldarix.ttwk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.Loopback;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKEditor;
import com.jaldarix.ttwk.TKMainActivity;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.main.detail.TKMainDJingXuan;
import com.jaldarix.ttwk.main.detail.TKMainDQuanBu;
import com.jaldarix.ttwk.main.detail.TKMainDTagWeiKe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J2: the main screen's menu, details, drawer or column, and the two-press exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<TKMainActivity> controller;
    private TKMainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer server = Loopback.server();
        String author = server.addUser("13800000001", "王老师", "第一中学");
        // The video carries a zip with one 2048-byte entry and a 64x36 png as its screenshot.
        server.addVideo(author, "一元一次方程", false, 60000, StubServer.zip("sound.aac", new byte[2048]),
                StubServer.png(64, 36, 0x3366cc), "初一", "数学");
    }

    private void start() {
        controller = Robolectric.buildActivity(TKMainActivity.class).setup();
        activity = controller.get();
        // Idling runs the posts made during setup, so the first detail page is in place when tests
        // look.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensDetailsAndPushedDetailPops() throws Exception {
        // texts reads only laid-out children, so a tall screen is set before start for all eight
        // menu items to be among them.
        RuntimeEnvironment.setQualifiers("h1000dp");
        start();
        List<String> menu = texts(activity.findViewById(R.id.master_content));
        for (String name : new String[]{"精选", "动态", "全部", "微课", "草稿箱", "收藏", "资源", "设置"}) {
            assertTrue(name + " in " + menu, menu.contains(name));
        }
        final TKMainDJingXuan jingXuan = (TKMainDJingXuan) detail();
        // The featured page fills after its reply lands, so the test waits for a row with its
        // showAllBTN.
        Loopback.idleUntil("a featured row", () -> find(jingXuan.getView(), R.id.showAllBTN) != null);

        find(jingXuan.getView(), R.id.showAllBTN).performClick();
        ShadowLooper.idleMainLooper();
        TKMainDetail pushed = detail();
        assertTrue(pushed instanceof TKMainDTagWeiKe);
        // One detail is pushed above the root page.
        assertEquals(1, activity.DetailGetCount(pushed));
        // On a pushed page the navigation button pops it, bringing back the very same root
        // instance.
        navigationButton(pushed).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(jingXuan, detail());

        // A detail still pushed when another menu item is chosen is dropped with its root.
        find(jingXuan.getView(), R.id.showAllBTN).performClick();
        ShadowLooper.idleMainLooper();
        menuItem("全部").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(detail() instanceof TKMainDQuanBu);
        // A count of 0 means nothing stayed pushed on the new root.
        assertEquals(0, activity.DetailGetCount(detail()));
    }

    @Test
    public void titleButtonTogglesDrawerInPortraitAndColumnInLandscape() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View master = activity.findViewById(R.id.master_container);
        // In portrait the master view lives in master_parent, inside the drawer.
        assertSame(activity.findViewById(R.id.master_parent), master.getParent());
        navigationButton(detail()).performClick();
        // The drawer slides, so it is drawn through its frames before its state is checked.
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        navigationButton(detail()).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Both the qualifiers and the Configuration are changed, so resources and the activity see
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        ViewGroup column = activity.findViewById(R.id.linear_layout);
        // In landscape the master view is the first child of the linear_layout column.
        assertSame(master, column.getChildAt(0));
        // 178 dp in pixels through DensityUtil; the width drops to 0 and back with no settle, as
        // it is set at once.
        int width = DensityUtil.dip2px(activity, 178);
        assertEquals(width, master.getLayoutParams().width);
        navigationButton(detail()).performClick();
        assertEquals(0, master.getLayoutParams().width);
        navigationButton(detail()).performClick();
        assertEquals(width, master.getLayoutParams().width);
    }

    @Test
    public void backTwiceExitsAndAddStartsEditor() {
        start();
        pressBack();
        // The first back only shows the exit toast and leaves the activity running.
        assertEquals(activity.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        // A second back with no time passed finishes it.
        assertTrue(activity.isFinishing());

        // With RECORD_AUDIO held, the add button starts TKEditor at once rather than asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.addBTN).performClick();
        assertEquals(TKEditor.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the drawer's slide, which moves a step each time its parent draws it. */
    private void settle() {
        // The bitmap matches the decor view's size so a whole frame is drawn each round.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 rounds of 16 ms advance about 960 ms of clock, with a draw before each.
        for (int i = 0; i < 60; i++) {
            root.draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private TKMainDetail detail() {
        // Throws ClassCastException if the container holds a fragment that is not a TKMainDetail.
        return (TKMainDetail) activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    private void pressBack() {
        // Both halves of the key press are sent, as a real key sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Button menuItem(String name) {
        ViewGroup list = activity.findViewById(R.id.master_content);
        // Only attached menu rows are searched; a missing name fails the test with the menu item
        // named.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.button);
            if (button != null && name.equals(((Button) button).getText().toString())) return (Button) button;
        }
        throw new AssertionError("no menu item " + name);
    }

    private static ImageButton navigationButton(TKMainDetail detail) {
        ViewGroup bar = detail.getTitleBar();
        // The first ImageButton child of the title bar is taken as its navigation button.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) return (ImageButton) bar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    private static View find(View root, int id) {
        // Null-safe because a page's view can still be null while idleUntil polls.
        return root == null ? null : root.findViewById(id);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views are included, and texts are gathered depth first.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
