/*
 * Drives browsing in TKMainActivity's detail pages over Loopback against a StubServer seeded per
 * test, judging by what the screens show. Each test builds the activity, waits with until, which
 * advances the main looper 50 ms a round so layout and posted replies run, and then reads rows,
 * lists and tags through view searches. expectNames binds every video item of a list's adapter
 * into one spare holder, so it sees items whether or not they are on screen. The paging rule in
 * pages runs on three page types; tap and press send raw touch events so tag bars react as to a
 * finger.
 */
package com.jaldarix.ttwk.main.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.Loopback;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainActivity;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.TKViewer;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.ui.TagView;
import com.jaldarix.ttwk.ui.VideoRecyclerView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** J3-J6: browsing lectures in TKMainActivity's detail pages, over loopback to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * A fresh server each test, seeded before the activity is built; main is set by each test.
     */
    private StubServer server;
    private TKMainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
    }

    @Test
    public void featuredRowsRefreshBannerShowAllAndViewer() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        String li = server.addUser("13800000002", "李老师", "");
        String eq = server.addVideo(wang, "方程", false, 95000, null, StubServer.png(64, 36, 0x3366cc), "初一", "数学");
        String poem = server.addVideo(li, "古诗", false, 45000, null, null, "三年级", "语文");
        // The like gives the equation video "1 赞" in its cell below.
        server.like(li, eq);
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        // Two videos with one grade and one subject each give four row titles.
        until("the featured rows", () -> rowTitles().size() == 4);
        assertEquals(Arrays.asList("三年级", "初一", "语文", "数学"), rowTitles());
        // 95000 ms is shown as "1:35", 95 seconds being one minute 35.
        assertEquals(Arrays.asList("1:35", "方程", "初一", "数学", "王老师", "不足一分钟", "1 赞"),
                texts(row("初一").getChildAt(0)));

        String banner = server.fileUrl("banner.html");
        // The banner URL and a new 初一 video are both added before the refresh, so one refresh must
        // bring both.
        server.setBannerUrl(banner);
        server.addVideo(li, "分数", false, 60000, null, null, "初一");
        ((RefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        // The newer video leads the row.
        expectNames(row("初一"), "分数", "方程");
        View first = ((ViewGroup) main.findViewById(R.id.video_groups_list)).getChildAt(0);
        // The banner sits ahead of the tag rows as a group whose first child is a WebView.
        assertTrue("the banner leads the rows", first instanceof ViewGroup && ((ViewGroup) first).getChildAt(0) instanceof WebView);
        assertEquals(banner, shadowOf((WebView) ((ViewGroup) first).getChildAt(0)).getLastLoadedUrl());

        row("三年级").findViewById(R.id.screenshotIV).performClick();
        // peek waits without taking the intent, so getNextStartedActivity below still finds it.
        Loopback.idleUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(TKViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer's extra names the tapped video by its id.
        assertTrue(viewer.getStringExtra("videoDetail").contains(poem));

        ((View) row("初一").getParent()).findViewById(R.id.showAllBTN).performClick();
        TKMainDTagWeiKe tag = page(TKMainDTagWeiKe.class);
        assertEquals("初一", tag.getTitleBar().getTitle().toString());
        expectNames(list(tag), "分数", "方程");
    }

    @Test
    public void allFiltersCombineGradeAndSubject() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        server.addVideo(wang, "古诗", false, 45000, null, null, "三年级", "语文");
        server.addVideo(wang, "算术", false, 45000, null, null, "三年级", "数学");
        server.addVideo(wang, "作文", false, 45000, null, null, "一年级", "语文");
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        menu("全部");
        TKMainDQuanBu all = page(TKMainDQuanBu.class);
        RecyclerView grades = all.getView().findViewById(R.id.gradeTagsRV);
        RecyclerView subjects = all.getView().findViewById(R.id.subjectTagsRV);
        expectNames(list(all), "作文", "算术", "古诗");
        // 12 grade tags and 8 subject tags, each list led by one "all" entry.
        assertEquals(1 + 12, grades.getAdapter().getItemCount());
        assertEquals(1 + 8, subjects.getAdapter().getItemCount());
        assertEquals(Arrays.asList("全部年级", "一年级", "二年级", "三年级"), texts(grades).subList(0, 4));
        assertEquals(Arrays.asList("全部学科", "语文", "数学"), texts(subjects).subList(0, 3));

        tap(grades, "三年级");
        expectNames(list(all), "算术", "古诗");
        tap(subjects, "语文");
        expectNames(list(all), "古诗");
        // 二年级 with 语文 matches nothing: the no-data text shows while both tag bars stay.
        tap(grades, "二年级");
        expectNames(list(all));
        assertTrue(texts(all.getView()).contains(main.getString(R.string.main_detail_no_data)));
        assertEquals("the filters stay to choose from", View.VISIBLE, grades.getVisibility());
        // Clearing only the grade keeps 语文, so both 语文 videos return.
        tap(grades, "全部年级");
        expectNames(list(all), "作文", "古诗");
        assertFalse(texts(all.getView()).contains(main.getString(R.string.main_detail_no_data)));
    }

    @Test
    public void allShowsTheLastTappedTagAlsoAfterRecreation() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        server.addVideo(wang, "古诗", false, 45000, null, null, "三年级", "语文");
        server.addVideo(wang, "作文", false, 45000, null, null, "一年级", "语文");
        ActivityController<TKMainActivity> screen = Robolectric.buildActivity(TKMainActivity.class).setup();
        main = screen.get();
        menu("全部");
        RecyclerView grades = page(TKMainDQuanBu.class).getView().findViewById(R.id.gradeTagsRV);
        expectNames(list(top()), "作文", "古诗");
        tap(grades, "三年级");
        // press skips tap's pause, so the second tap goes out before the first reply arrives; the
        // list must follow the last tag tapped.
        press(grades, "一年级"); // before the reply for 三年级 lands
        expectNames(list(top()), "作文");

        // After recreation the page keeps 一年级 chosen, shown by the tag's background, and its list.
        main = screen.recreate().get();
        grades = page(TKMainDQuanBu.class).getView().findViewById(R.id.gradeTagsRV);
        expectNames(list(top()), "作文");
        assertTrue(find(grades, TextView.class, "一年级").getBackground() != null);
        // One new video in each grade; the refresh still filters by 一年级 and brings only 日记.
        server.addVideo(wang, "算术", false, 45000, null, null, "三年级", "数学");
        server.addVideo(wang, "日记", false, 45000, null, null, "一年级", "语文");
        ((RefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        expectNames(list(top()), "日记", "作文");
    }

    /** The same paging rule on the three pages that page: 全部, a user's page and a tag's page. */
    @Test
    public void refreshBringsNewerLoadMoreAppendsOlderUntilAnEmptyPage() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        List<String> newestFirst = new ArrayList<>();
        // 21 videos, one more than the first page of 20, so exactly one load-more has items.
        for (int i = 1; i <= 21; i++) {
            server.addVideo(wang, "第" + i + "课", false, 60000, null, null, "初一");
            newestFirst.add(0, "第" + i + "课");
        }
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        menu("全部");
        pages(list(page(TKMainDQuanBu.class)), wang, newestFirst);
        // The first row's avatar opens its author's page, then a 初一 tag there opens the tag's
        // page.
        list(top()).findViewById(R.id.avatarIV).performClick();
        pages(list(page(TKMainDUserWeiKe.class)), wang, newestFirst);
        find(list(top()), TagView.class, "初一").performClick();
        pages(list(page(TKMainDTagWeiKe.class)), wang, newestFirst);
    }

    @Test
    public void followTagTwiceAfterLogin() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        server.addVideo(wang, "方程", false, 95000, null, null, "初一");
        logInAs(server.addUser("13800000009", "我", ""));
        // The one video gives a single 初一 row.
        until("the featured rows", () -> rowTitles().size() == 1);
        ((View) row("初一").getParent()).findViewById(R.id.showAllBTN).performClick();
        TKMainDTagWeiKe tag = page(TKMainDTagWeiKe.class);
        Button follow = tag.getTitleBar().getRightButton();
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        until("followed", () -> follow.getText().toString().equals("取消关注"));
        follow.performClick();
        until("unfollowed", () -> follow.getText().toString().equals("关注"));
    }

    @Test
    public void followUserTwiceFromTheAvatarNotOnOnesOwnPage() throws Exception {
        String wang = server.addUser("13800000001", "王老师", "");
        server.addVideo(wang, "方程", false, 95000, null, null, "初一");
        server.addVideo(wang, "勾股定理", false, 95000, null, null, "初一");
        String me = server.addUser("13800000009", "我", "");
        server.addVideo(me, "我的课", false, 95000, null, null, "三年级");
        logInAs(me);
        until("the featured rows", () -> rowTitles().size() == 2);
        // First round expects the label to go to "取消关注", the second back to "关注".
        for (String next : new String[]{"取消关注", "关注"}) {
            row("初一").findViewById(R.id.avatarIV).performClick();
            TKMainDUserWeiKe user = page(TKMainDUserWeiKe.class);
            assertEquals("王老师", user.getTitleBar().getTitle().toString());
            expectNames(list(user), "勾股定理", "方程");
            until("the follow check", () -> find(user.getTitleBar(), Button.class, null) != null);
            Button follow = user.getTitleBar().getRightButton();
            // The label before the tap is the other of the two, e.g. "取消关注" when next is "关注".
            assertEquals(next.equals("关注") ? "取消关注" : "关注", follow.getText().toString());
            follow.performClick();
            until(next, () -> follow.getText().toString().equals(next));
            // The title bar's ImageButton goes back to the featured page for the next round.
            find(user.getTitleBar(), ImageButton.class, null).performClick();
            until("the featured page again", () -> top() instanceof TKMainDJingXuan);
        }
        // Opening one's own page must add no follow check, so the count taken here must not move.
        int checks = server.hits("/user/follow/check");
        row("三年级").findViewById(R.id.avatarIV).performClick();
        TKMainDUserWeiKe mine = page(TKMainDUserWeiKe.class);
        expectNames(list(mine), "我的课");
        assertEquals(checks, server.hits("/user/follow/check"));
        assertNull("no follow button on one's own page", find(mine.getTitleBar(), Button.class, null));
    }

    // ---- the paging rule ----

    private void pages(RecyclerView rv, String author, List<String> newestFirst) throws Exception {
        // The first page holds the 20 newest.
        expectNames(rv, newestFirst.subList(0, 20).toArray(new String[0]));
        int lists = server.hits("/video/list");
        scrollToEnd(rv);
        expectNames(rv, newestFirst.toArray(new String[0]));
        // One scroll to the end makes exactly one more list request, which brings the rest.
        assertEquals(lists + 1, server.hits("/video/list"));
        scrollToEnd(rv);
        // The next load-more gets an empty page.
        until("the empty page", () -> server.hits("/video/list") == lists + 2);
        scrollToEnd(rv);
        frames();
        // After the empty page, scrolling to the end and running frames makes no further request.
        assertEquals("an empty page stops load-more", lists + 2, server.hits("/video/list"));

        // Built from the list's size, so each call adds a new name; pages also grows newestFirst
        // for the next page type.
        String name = "新课" + newestFirst.size();
        server.addVideo(author, name, false, 60000, null, null, "初一");
        newestFirst.add(0, name);
        ((RefreshLayout) ((View) rv.getParent())).autoRefresh();
        expectNames(rv, newestFirst.toArray(new String[0]));
    }

    private static void scrollToEnd(RecyclerView rv) {
        frames();
        // Scrolling up first makes each call end with a downward scroll to the bottom, even when
        // the list already sat there.
        rv.scrollBy(0, -500);
        rv.scrollBy(0, 100000);
    }

    // ---- the screens ----

    private void logInAs(String userId) throws Exception {
        // Order matters: the login is set up, the app launched, and the saved token confirmed
        // before the main screen is built, so it starts logged in.
        Loopback.loginAs(userId);
        Loopback.launch();
        Loopback.idleUntil("the saved token checked", () -> TKNetwork.shared().isLogined());
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
    }

    private void menu(String item) {
        // Only shown buttons with exactly this text match.
        find(main.findViewById(R.id.master_container), Button.class, item).performClick();
    }

    private TKMainDetail top() {
        return (TKMainDetail) main.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    private <T extends TKMainDetail> T page(Class<T> type) throws Exception {
        // Waits until the top page is of the type and its view exists, so callers can read its
        // views.
        until(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    private static RecyclerView list(TKMainDetail page) {
        return page.getView().findViewById(R.id.videosRV);
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        ViewGroup groups = main.findViewById(R.id.video_groups_list);
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.tagTitleTV);
            // Groups without tagTitleTV, such as the banner, are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private RecyclerView row(String tag) {
        ViewGroup groups = main.findViewById(R.id.video_groups_list);
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.tagTitleTV);
            if (title != null && title.getText().toString().equals(tag)) {
                return groups.getChildAt(i).findViewById(R.id.videoRV);
            }
        }
        // A missing tag fails the test with its name.
        throw new AssertionError("no row " + tag);
    }

    /** Taps a filter tag as a finger does: down and up on it. */
    private static void tap(RecyclerView bar, String text) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // a pause: no double tap
        press(bar, text);
    }

    /** Down and up on a filter tag at once, with no pause before. */
    private static void press(RecyclerView bar, String text) {
        View tag = find(bar, TextView.class, text);
        // The centre of the tag, from its left and top within its parent.
        float x = tag.getLeft() + tag.getWidth() / 2f, y = tag.getTop() + tag.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, a short tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The lecture names the list's cells show, in order, each bound into one cell by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static void expectNames(RecyclerView rv, String... expected) throws Exception {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // One holder of the video type is reused for every item; items of other view types are
        // skipped.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(rv, VideoRecyclerView.VT_VIEW);
        Callable<List<String>> names = () -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemViewType(i) != VideoRecyclerView.VT_VIEW) continue;
                adapter.bindViewHolder(cell, i);
                shown.add(((TextView) cell.itemView.findViewById(R.id.nameTV)).getText().toString());
            }
            return shown;
        };
        List<String> want = Arrays.asList(expected);
        try {
            until("the list " + want, () -> names.call().equals(want));
        } catch (AssertionError timedOut) {
            // On timeout the list is compared once more so the failure shows expected against
            // actual names.
            assertEquals(want, names.call());
        }
    }

    /** Runs the main looper, with its frames (layout), until done holds. */
    private static void until(String what, Callable<Boolean> done) throws Exception {
        Loopback.idleUntil(what, () -> {
            // Frames run before each check, so replies and layout can land between checks.
            frames();
            return done.call();
        });
    }

    private static void frames() {
        // Runs what is due on the main looper and moves its clock 50 ms.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A hidden view is skipped with all its children; empty texts are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first shown view of the type (with the text, if given), depth first; null if none. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // When text is given the match is cast to TextView, so text only suits TextView types.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
