package com.jaldarix.ttwk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the stand-in server with some state, the app launched from the manifest's
 * launcher activity under Robolectric, and what the screens show printed. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer s = Loopback.server();
        seed(s);
        System.out.println("stand-in server: " + s.baseUrl());

        final Activity splash = Loopback.launch().get();
        print(splash);
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        Loopback.idleUntil("the hand-over", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash handed over to: " + next.getComponent().getClassName());

        final TKMainActivity main = Robolectric.buildActivity(TKMainActivity.class, next).setup().get();
        // showAllBTN appears only once the featured rows have loaded.
        Loopback.idleUntil("the featured rows", () -> main.findViewById(R.id.showAllBTN) != null);
        System.out.println("== menu (the drawer)");
        print(main.findViewById(R.id.master_container));
        System.out.println("== detail");
        print(main.findViewById(R.id.detail_container));
    }

    static void seed(StubServer s) {
        String wang = s.addUser("13800000001", "王老师", "第一中学");
        String li = s.addUser("13800000002", "李老师", "实验小学");
        String zhang = s.addUser("13800000003", "张老师", "");
        byte[] zip = StubServer.zip("sound.aac", new byte[2048]);
        String[][] lectures = {{wang, "一元一次方程", "初一", "数学"}, {wang, "勾股定理", "初二", "数学"},
                {li, "古诗两首", "三年级", "语文"}, {li, "认识钟表", "一年级", "数学"},
                {zhang, "牛顿第一定律", "初二", "物理"}, {zhang, "现在进行时", "初一", "英语"}};
        int colour = 0x3366cc;
        for (String[] l : lectures) {
            // colour is raised before each use, so the screenshots differ; the first is 0x3366cc +
            // 0x202010 = 0x5386dc.
            s.addVideo(l[0], l[1], false, 95000, zip, StubServer.png(640, 360, colour += 0x202010), l[2], l[3]);
        }
        // Adds a follow link between the third and first users and tags for the third user, so
        // that follow-based screens have data.
        s.follow(zhang, wang);
        s.followTags(zhang, "初一", "数学");
        s.addResource(wang, null, "课件图片", "png", StubServer.png(320, 240, 0xcc6633));
    }

    /** The text of every shown TextView, in layout order. */
    static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // An invisible or gone view hides its whole subtree, so its children are skipped as well.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text print nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
