/*
 * Tests the lecture list and favourite list pages reached from the main menu, each against a stub
 * server seeded before the activity starts. open and texts are package-visible and reused by the
 * settings tests: open clicks a menu button by its label and waits for the matching fragment in
 * the detail container. Each test waits for the list to show the expected names, removes one entry
 * through its action button and confirmation dialog, then pulls to refresh and checks that the
 * server agrees with the local removal.
 */
package com.jaldarix.ttwk.main.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.Loopback;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainActivity;
import com.jaldarix.ttwk.TKViewer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J9 my lectures and J10 favourites, each through its menu item, behind login. */
@RunWith(RobolectricTestRunner.class)
public class WeiKeShouCangTest {
    private StubServer server;
    /**
     * Two users, so lists can be checked to leave out another user's videos.
     */
    private String me, other;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        me = server.addUser("13800000001", "王老师", "一中");
        other = server.addUser("13800000002", "李老师", "二中");
        Loopback.loginAs(me);
    }

    /** The main screen (tall, so that the whole menu and lists show) with the menu item clicked, once its page shows. */
    static TKMainActivity open(String item, final Class<? extends Fragment> page) throws Exception {
        // The height qualifier makes the screen tall enough that every menu button and list row is
        // laid out; the helpers only read laid-out children.
        RuntimeEnvironment.setQualifiers("+h1200dp");
        final TKMainActivity a = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        RecyclerView menu = a.findViewById(R.id.master_content);
        // Walks the laid-out menu rows, skipping rows with no button view, and clicks each button
        // whose label matches.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View b = menu.getChildAt(i).findViewById(R.id.button);
            if (b != null && item.equals(((Button) b).getText().toString())) b.performClick();
        }
        // Returns only once the detail container holds an instance of page; otherwise idleUntil
        // fails under the item's label.
        Loopback.idleUntil(item, () -> page.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.detail_container)));
        return a;
    }

    /** The texts of the views with the id in the list's rows now shown. */
    static List<String> texts(RecyclerView rv, int id) {
        List<String> l = new ArrayList<>();
        // Only the children now laid out are read, not the adapter's whole data; rows lacking the
        // id are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(id);
            if (tv != null) l.add(tv.getText().toString());
        }
        return l;
    }

    private static List<String> names(RecyclerView rv) {
        return texts(rv, R.id.nameTV);
    }

    private static View cell(RecyclerView rv, String name) {
        // Returns the row whose nameTV equals name, or null when no such row is laid out; callers
        // dereference the result, so the name must be on screen.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.nameTV);
            if (tv != null && name.equals(tv.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    /** Confirms the action of the cell named name, refreshes from the server, and waits for the list to read want. */
    private static void removeAndRefresh(TKMainActivity a, final RecyclerView rv, String name, final List<String> want) throws Exception {
        cell(rv, name).findViewById(R.id.actionBTN).performClick();
        // The negative button carries the OK label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Loopback.idleUntil("the removal", () -> want.equals(names(rv)));
        // Refreshing reloads from the server, so the final check shows the removal persisted and
        // not only the local list changed.
        final SmartRefreshLayout refresh = a.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        Loopback.idleUntil("the refresh", () -> !refresh.isRefreshing());
        assertEquals(want, names(rv));
    }

    @Test
    public void myLecturesListPrivateOnesDeleteOneAndOpenOne() throws Exception {
        // Two of my lectures, one of them private, and one by the other user that must not list.
        server.addVideo(me, "公开课", false, 60000, null, null, "数学");
        server.addVideo(other, "别人的课", false, 60000, null, null, "数学");
        server.addVideo(me, "私密课", true, 60000, null, null, "语文");
        final TKMainActivity a = open("微课", TKMainDWeiKe.class);
        final RecyclerView rv = a.findViewById(R.id.videosRV);
        // Newest first, and the owner sees the private lecture.
        Loopback.idleUntil("my lectures", () -> names(rv).equals(Arrays.asList("私密课", "公开课")));

        removeAndRefresh(a, rv, "公开课", Arrays.asList("私密课"));

        // Tapping the remaining lecture's screenshot opens the viewer.
        cell(rv, "私密课").findViewById(R.id.screenshotIV).performClick();
        Loopback.idleUntil("the viewer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(TKViewer.class.getName(), viewer.getComponent().getClassName());
        // The lecture detail travels as a string extra that holds the lecture's name.
        assertTrue(viewer.getStringExtra("videoDetail").contains("私密课"));
    }

    @Test
    public void favouritesListAndRemoveOne() throws Exception {
        String v1 = server.addVideo(other, "课一", false, 60000, null, null, "数学");
        String v2 = server.addVideo(other, "课二", false, 60000, null, null, "数学");
        server.addVideo(other, "课三", false, 60000, null, null, "数学");
        // Only two of the three videos are favourited, so the third must not appear.
        server.favorite(me, v1);
        server.favorite(me, v2);
        final TKMainActivity a = open("收藏", TKMainDShouCang.class);
        final RecyclerView rv = a.findViewById(R.id.videosRV);
        // Favourites list in reverse order of favouriting.
        Loopback.idleUntil("my favourites", () -> names(rv).equals(Arrays.asList("课二", "课一")));

        removeAndRefresh(a, rv, "课二", Arrays.asList("课一"));
    }
}
