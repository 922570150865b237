/*
 * Robolectric tests that drive the main activity against a local stub server. They cover a drawer
 * menu item that needs login and so starts the login screen, logging in with a phone number and
 * SMS code to open the page, the saved token being checked at the next start, logout making the
 * item ask again, and the feed listing lectures newest first and in pages. The helpers find views
 * by their visible text, click them and drain the main looper, while Loopback.idleUntil waits for
 * results that arrive asynchronously. The login activity built by asksLogin is kept in a field so
 * tearDown can destroy it.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.main.detail.TKMainDDongTai;
import com.jaldarix.ttwk.main.detail.TKMainDJingXuan;
import com.jaldarix.ttwk.main.detail.TKMainDSheZhi;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.VideoRecyclerView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J7: login from a menu item that needs it, the saved token at the next start, logout. J8: the feed. */
@RunWith(RobolectricTestRunner.class)
public class LoginFeedTest {
    /**
     * The user name asserted after the first login, 用户0007, ends with this number's last four
     * digits.
     */
    private static final String PHONE = "13900000007";
    private StubServer server;
    /**
     * Set by asksLogin to the last login screen a test built; null when a test never asked for
     * login.
     */
    private ActivityController<TKLoginer> loginer;

    @Before
    public void setUp() throws Exception {
        // Each test takes its server from Loopback, and the users, codes, tokens and videos below
        // are set up on it.
        server = Loopback.server();
    }

    /** A login screen left open ends as its activity does, so the next test's check is not "already checked". */
    @After
    public void tearDown() {
        if (loginer != null) loginer.destroy();
    }

    private static View find(View v, String text) {
        // A view that is not visible is skipped together with its whole subtree, so an item is
        // found only where a user could see it.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // Searches depth first in child order and returns the first match, so for duplicate texts
        // the earliest view in the tree wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // The searched text is the failure message, naming the item that was not found.
        assertNotNull(text, v);
        v.performClick();
        // Runs whatever the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment detail(TKMainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    private static TKMainActivity main(Intent intent) {
        return Robolectric.buildActivity(TKMainActivity.class, intent).setup().get();
    }

    /** A menu item, clicked in the drawer swiped open and its list scrolled to the end. */
    private static void menu(TKMainActivity m, String item) {
        ((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        RecyclerView rv = m.findViewById(R.id.master_content);
        // Scrolled to the last row so items low in the menu are laid out and can be found by their
        // text.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        click(m, item);
    }

    /** The menu item 动态 opened its page (no login screen asked for). */
    private static void opensFeed(final TKMainActivity m) throws Exception {
        menu(m, "动态");
        Loopback.idleUntil("the feed page", () -> detail(m) instanceof TKMainDDongTai);
        // No activity was started, which tells this path apart from the one that asks for login.
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    /** The menu item 动态 started the login screen. */
    private TKLoginer asksLogin(final TKMainActivity m) throws Exception {
        menu(m, "动态");
        // peek leaves the intent queued so that getNextStartedActivity below can take it.
        Loopback.idleUntil("the login screen", () -> shadowOf(m).peekNextStartedActivity() != null);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(TKLoginer.class.getName(), i.getComponent().getClassName());
        // setup takes the activity through create, start and resume so its views exist before the
        // test uses them.
        loginer = Robolectric.buildActivity(TKLoginer.class, i).setup();
        return loginer.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toast() throws Exception {
        Loopback.idleUntil("a message", () -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Cleared so the next call waits for a new message instead of returning this one again.
        ShadowToast.reset();
        return text;
    }

    private void askCode(TKLoginer l) throws Exception {
        type(l, R.id.phoneET, PHONE);
        l.findViewById(R.id.codeBTN).performClick();
        // The code sent is read from the server rather than from an SMS.
        Loopback.idleUntil("the code", () -> server.smsCode(PHONE) != null);
        Loopback.idleUntil("the countdown", () -> "60秒后重试".equals(
                ((TextView) l.findViewById(R.id.codeBTN)).getText().toString()));
        // The button stays disabled during the countdown, so no second code can be requested.
        assertFalse(l.findViewById(R.id.codeBTN).isEnabled());
    }

    @Test
    public void menuItemAsksLoginThenOpensItsPage() throws Exception {
        TKMainActivity m = main(null);
        TKLoginer l = asksLogin(m);
        askCode(l);
        type(l, R.id.codeET, server.smsCode(PHONE));
        l.findViewById(R.id.loginBTN).performClick();
        Loopback.idleUntil("the page", () -> detail(m) instanceof TKMainDDongTai);
        // A successful login finishes the login screen, and the main activity shows the page the
        // menu item asked for.
        assertTrue(l.isFinishing());
        assertTrue(TKNetwork.shared().isLogined());
        assertEquals("用户0007", TKUser.shared().getName());
        // The token has been saved in the network preferences by the time the page opens.
        assertNotNull(l.getSharedPreferences("network", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void loginGoesOnOnARecreatedScreen() throws Exception {
        TKMainActivity m = main(null);
        asksLogin(m);
        // recreate rebuilds the login screen as after a configuration change, and the login must
        // still complete on the new instance.
        TKLoginer l = loginer.recreate().get();
        askCode(l);
        type(l, R.id.codeET, server.smsCode(PHONE));
        l.findViewById(R.id.loginBTN).performClick();
        Loopback.idleUntil("the page", () -> detail(m) instanceof TKMainDDongTai);
    }

    @Test
    public void wrongCodeOrEmptyPhoneIsShownAndCancelLeavesThePage() throws Exception {
        TKMainActivity m = main(null);
        TKLoginer l = asksLogin(m);
        l.findViewById(R.id.codeBTN).performClick();
        // An empty phone number is refused with a message and no countdown, so the code button
        // stays enabled.
        assertEquals("请输入手机号", toast());
        assertTrue(l.findViewById(R.id.codeBTN).isEnabled());

        askCode(l);
        // Picks a code that cannot match the one sent: 000000, or 111111 if 000000 happens to be
        // the real code.
        type(l, R.id.codeET, "000000".equals(server.smsCode(PHONE)) ? "111111" : "000000");
        l.findViewById(R.id.loginBTN).performClick();
        assertEquals("验证码错误", toast());
        assertFalse(l.isFinishing());
        assertFalse(TKNetwork.shared().isLogined());

        // Cancelling finishes the login screen and leaves the main activity on the TKMainDJingXuan
        // page rather than the requested one.
        click(l, "取消");
        assertTrue(l.isFinishing());
        assertTrue(detail(m) instanceof TKMainDJingXuan);
        // The cancelled check is over: the item asks again rather than failing as "already checked".
        asksLogin(m);
    }

    @Test
    public void savedTokenIsCheckedAtTheNextStart() throws Exception {
        String me = server.addUser(PHONE, "我", "");
        Loopback.loginAs(me);
        final Activity splash = Loopback.launch().get();
        // Waits both for the token check to log the user in and for the splash screen to start the
        // next activity.
        Loopback.idleUntil("the check", () -> TKNetwork.shared().isLogined()
                && shadowOf(splash).peekNextStartedActivity() != null);
        opensFeed(main(shadowOf(splash).getNextStartedActivity()));

        // The token from a second loginAs is expired on the server, so at the next start the check
        // fails, the main activity still starts, and the menu item asks for login.
        server.expireToken(Loopback.loginAs(me));
        final Activity again = Loopback.launch().get();
        Loopback.idleUntil("the hand-over", () -> shadowOf(again).peekNextStartedActivity() != null);
        asksLogin(main(shadowOf(again).getNextStartedActivity()));
        assertFalse(TKNetwork.shared().isLogined());
    }

    @Test
    public void logoutMakesTheMenuItemAskAgain() throws Exception {
        Loopback.loginAs(server.addUser(PHONE, "我", ""));
        final TKMainActivity m = main(null);
        menu(m, "设置");
        Loopback.idleUntil("the settings page", () -> detail(m) instanceof TKMainDSheZhi);
        // Logout asks for confirmation; the dialog's positive button confirms it, and then the
        // main activity falls back to the TKMainDJingXuan page.
        click(m, "退出登录");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TKNetwork.shared().isLogined());
        assertTrue(detail(m) instanceof TKMainDJingXuan);
        asksLogin(m);
    }

    /** The lectures' names as the feed's list binds them. */
    @SuppressWarnings("unchecked")
    private static List<String> names(RecyclerView rv) {
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            // Only lecture rows are read; rows of any other view type are skipped.
            if (a.getItemViewType(p) != VideoRecyclerView.VT_VIEW) continue;
            // Creates and binds a fresh holder for each row, so names are read even for rows that
            // are not on screen.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, VideoRecyclerView.VT_VIEW);
            a.bindViewHolder(h, p);
            out.add(((TextView) h.itemView.findViewById(R.id.nameTV)).getText().toString());
        }
        return out;
    }

    @Test
    public void feedShowsFollowedUsersAndTagsNewestFirstAndPages() throws Exception {
        String me = server.addUser(PHONE, "我", "");
        String a = server.addUser("13900000001", "甲", "");
        String b = server.addUser("13900000002", "乙", "");
        server.follow(me, a);
        server.followTags(me, "数学");
        List<String> expected = new ArrayList<>();
        // Fourteen lectures from the followed user and fourteen from a user who is not followed;
        // of the latter, only the even-numbered ones carry the followed tag 数学 and are expected.
        for (int i = 0; i < 14; i++) {
            server.addVideo(a, "甲" + i, false, 1000, null, null, "语文");
            server.addVideo(b, "乙" + i, false, 1000, null, null, i % 2 == 0 ? "数学" : "英语");
            expected.add("甲" + i);
            if (i % 2 == 0) expected.add("乙" + i);
        }
        // A private lecture with a followed tag and the user's own lecture are left out of
        // expected, so the feed must leave them out too.
        server.addVideo(a, "私有", true, 1000, null, null, "数学");
        server.addVideo(me, "自己", false, 1000, null, null, "语文");
        // The lectures were added oldest first, so reversing gives newest first: 甲13, 乙12, 甲12,
        // 甲11 and so on, 21 names in all.
        Collections.reverse(expected);
        Loopback.loginAs(me);
        final TKMainActivity m = main(null);
        opensFeed(m);
        final RecyclerView rv = m.findViewById(R.id.videosRV);
        // The first page holds 20 of the 21 expected lectures.
        Loopback.idleUntil("the first page", () -> names(rv).size() == 20);
        assertEquals(expected.subList(0, 20), names(rv));

        // Scrolling far past the end loads the next page, which adds the one remaining lecture.
        rv.scrollBy(0, 100000);
        Loopback.idleUntil("the next page", () -> names(rv).size() == expected.size());
        assertEquals(expected, names(rv));

        server.addVideo(b, "乙新", false, 1000, null, null, "数学");
        ((RefreshLayout) m.findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh reloads from the top, so the lecture added last leads the list.
        Loopback.idleUntil("the refresh", () -> names(rv).size() == expected.size() + 1);
        assertEquals(Arrays.asList("乙新", "甲13", "乙12"), names(rv).subList(0, 3));
    }
}
