/*
 * Drives the 资源 page of TKMainActivity against a StubServer that setUp seeds with one logged-in
 * user, and checks listing, opening a folder, the detail page, rename and delete through the real
 * views. Each test adds resources first, then openResources builds the activity and taps the menu
 * entry. Every navigation pushes a fragment, and top() takes the last fragment of the support
 * fragment manager as the page on show, so push, delete and the assertions all rely on pages
 * stacking in that list. rows and row read the list's attached children directly, and each list
 * holds two children besides the resource rows, one of them ahead of the rows.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.stubserver.StubServer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12: 资源 from the main menu, behind login: list, open a folder, file detail, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class ZiYuanTest {
    /**
     * Owns every resource the tests add; me is the id addUser returns for that owner.
     */
    private StubServer server;
    private String me;
    /**
     * Set only by openResources, so top(), push and delete must not run before it.
     */
    private TKMainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        me = loggedIn(server);
    }

    /** A user of the server, logged in as a login would leave it. */
    static String loggedIn(StubServer server) throws Exception {
        // The user must exist on the server before its id is given to Loopback.loginAs; static so
        // other tests can share it.
        String me = server.addUser("13800000001", "王老师", "第一中学");
        Loopback.loginAs(me);
        return me;
    }

    /** The page on top of the detail stack. */
    private View top() {
        // An empty fragment list throws here, and getView is null until the page's view exists,
        // which is why openResources waits on top() != null.
        List<Fragment> fs = main.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1).getView();
    }

    /** The top list's rows as "name|badge", once the list has rows. */
    static List<String> rows(final View page, String what) throws Exception {
        final RecyclerView rv = page.findViewById(R.id.resourceRV);
        // More than two adapter items means the two extra items plus at least one resource, so an
        // empty list makes this wait give up.
        Loopback.idleUntil(what, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 2);
        // Idling once more lets layout bind child views for the new items before they are read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are not returned.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.nameTV);
            TextView badge = rv.getChildAt(i).findViewById(R.id.exNameTV);
            // Children without nameTV, the extra items, are skipped; the badge is appended only
            // when VISIBLE, e.g. "讲义" with a shown "pdf" gives "讲义|pdf", while the folder "课件"
            // with a hidden badge gives just "课件".
            if (name != null) out.add(name.getText() + (badge.getVisibility() == View.VISIBLE ? "|" + badge.getText() : ""));
        }
        return out;
    }

    static View row(View page, int i) {
        // The +1 skips the child ahead of the rows, so row(page, 0) is the first resource.
        return ((RecyclerView) page.findViewById(R.id.resourceRV)).getChildAt(i + 1);
    }

    private void openResources() throws Exception {
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = main.findViewById(R.id.master_content);
        // click below searches only attached children, so the menu is scrolled to its last item to
        // have the 资源 entry laid out.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(click(menu, "资源"));
        Loopback.idleUntil("the resources page", () -> top() != null && top().findViewById(R.id.resourceRV) != null);
    }

    private static boolean click(View v, String text) {
        // Button extends TextView, so buttons match too; the first depth-first match wins and its
        // performClick result is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static View find(View v, Class<? extends View> type) {
        return Loopback.find(v, type, null);
    }

    private AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the name into the rename dialog that a tap on the name opens, and confirms. */
    private void rename(View detail, String name) {
        detail.findViewById(R.id.nameTV).performClick();
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void delete(View detail, final View under) throws Exception {
        detail.findViewById(R.id.delBTN).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // under is compared by identity, so this holds only once the detail page is popped and the
        // given page is on top again.
        Loopback.idleUntil("the page to pop", () -> top() == under);
        // An extra idle lets the page underneath reload its list after the pop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View push(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    @Test
    public void openFolderRenameAndDeleteAFile() throws Exception {
        byte[] png = StubServer.png(64, 48, 0xcc6633);
        String folder = server.addResource(me, null, "课件", null, null);
        server.addResource(me, folder, "图一", "png", png);
        // A 3000-byte file with type "pdf" at the root, shown later with its "pdf" badge.
        server.addResource(me, null, "讲义", "pdf", new byte[3000]);
        openResources();
        assertEquals(Arrays.asList("课件", "讲义|pdf"), rows(top(), "the root list"));

        // contentLL on a folder row opens the folder's own list.
        final View folderPage = push(row(top(), 0).findViewById(R.id.contentLL));
        assertEquals(Arrays.asList("图一|png"), rows(folderPage, "the folder's list"));

        final View detail = push(row(folderPage, 0).findViewById(R.id.contentLL));
        final TextView name = detail.findViewById(R.id.nameTV);
        // The name is shown with a trailing ">", e.g. "图一" as "图一>".
        assertEquals("图一>", name.getText().toString());
        // The size is the byte count followed by "字节", here the png's length.
        assertEquals(png.length + "字节", ((TextView) detail.findViewById(R.id.sizeTV)).getText().toString());
        Loopback.idleUntil("the preview", () -> ((ImageView) detail.findViewById(R.id.iconIV)).getDrawable() != null);

        rename(detail, "封面");
        Loopback.idleUntil("the new name", () -> name.getText().toString().equals("封面>"));
        // The folder's list under the detail already shows the new name, so renaming refreshes the
        // page beneath too.
        assertEquals(Arrays.asList("封面|png"), rows(folderPage, "the renamed row"));

        delete(detail, folderPage);
        // After deleting the only file, just the two extra children remain.
        assertEquals(2, ((RecyclerView) folderPage.findViewById(R.id.resourceRV)).getChildCount());
    }

    @Test
    public void pullToRefreshKeepsTheUnchangedResources() throws Exception {
        server.addResource(me, null, "课件", null, null);
        server.addResource(me, null, "讲义", "pdf", new byte[3000]);
        openResources();
        assertEquals(Arrays.asList("课件", "讲义|pdf"), rows(top(), "the root list"));

        final SmartRefreshLayout refresh = top().findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        // Waits for the refresh to finish before reading the list again.
        Loopback.idleUntil("the refresh", () -> !refresh.isRefreshing());
        assertEquals(Arrays.asList("课件", "讲义|pdf"), rows(top(), "the refreshed list"));
    }

    @Test
    public void folderDetailKeepsItsNameWhenRefusedAndDeletes() throws Exception {
        String folder = server.addResource(me, null, "课件", null, null);
        server.addResource(me, folder, "图一", "png", StubServer.png(8, 8, 0));
        server.addResource(me, null, "讲义", "pdf", new byte[3000]);
        openResources();
        final View list = top();
        rows(list, "the root list");

        // detailBTN on a folder row opens the folder's detail page instead of its contents.
        View detail = push(row(list, 0).findViewById(R.id.detailBTN));
        // Folders have no type, so the badge is INVISIBLE on their detail.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.exNameTV).getVisibility());
        // An empty name is refused with a toast and the shown name stays as it was.
        rename(detail, "");
        Loopback.idleUntil("the refusal", () -> "请输入名称".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("课件>", ((TextView) detail.findViewById(R.id.nameTV)).getText().toString());

        delete(detail, list);
        // Deleting the folder removes its row, with the file it held, and only the pdf is left.
        assertEquals(Arrays.asList("讲义|pdf"), rows(list, "the list without the folder"));
    }
}
