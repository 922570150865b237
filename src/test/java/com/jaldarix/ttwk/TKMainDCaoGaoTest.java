/*
 * Drives the drafts screen of the main activity end to end under Robolectric, with a TKEditorTest
 * instance used as a helper that creates drafts, draws, records and finishes. Two drafts are made,
 * one recorded with voice and one without, and their list cells are checked for a bitmap
 * screenshot, the data file's modification time and a publish button shown only for the voiced
 * one. The voiced draft is then reopened in a TKEditor built from the started intent, the silent
 * one is deleted through its confirm dialog, and publishing the voiced one after logging in must
 * start TKPublisher. Each step depends on the drafts made earlier, so the order matters.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttweike.LWKUIPkeEditView;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.core.TKWeiKeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;

/** J14: the drafts list hears of saved drafts, reopens one in the editor, deletes one and offers publishing. */
@RunWith(RobolectricTestRunner.class)
public class TKMainDCaoGaoTest {
    /**
     * Its setUp is called by hand inside the test, and its fields (main, dir, ev) are read and
     * written directly between steps.
     */
    private final TKEditorTest t = new TKEditorTest();

    /**
     * Finds the cell of a draft folder by its index in the manager's path list plus one, because
     * the adapter holds one extra row before the drafts: its count is 1 with no drafts and 3 with
     * two. A folder not in the list gives index -1, which lands on that extra row.
     */
    private View cell(RecyclerView rv, String dir) {
        int i = TKWeiKeManager.shared().draftAllPaths().indexOf(dir);
        return rv.getLayoutManager().findViewByPosition(i + 1);
    }

    @Test
    public void listReopenDeleteAndPublish() throws Exception {
        t.setUp();
        // TKWeiKeManager keeps the first test's draft folder for the whole run: start from no drafts.
        for (String d : TKWeiKeManager.shared().draftAllPaths()) TKWeiKeManager.shared().draftRemove(d);
        // Opens the drafts page by tapping the master list item whose text is the drafts label,
        // then idles so the list is filled.
        TKEditorTest.withText(t.main.findViewById(R.id.master_content), t.main.getString(R.string.main_master_item_caogao)).performClick();
        TKEditorTest.idle();
        RecyclerView rv = t.main.findViewById(R.id.videosRV);
        assertEquals(1, rv.getAdapter().getItemCount());

        // A: a stroke on page 2, drawn while recording. B: a stroke, no voice.
        t.newDraft(PackageManager.PERMISSION_GRANTED);
        // Recording starts before the page turn, so the stroke on page 2 is drawn while voice is
        // being recorded.
        t.click(R.id.recordBTN);
        t.click(R.id.pageNextBTN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        t.drag(20, 20, 80, 60);
        // The total time read from done() is kept so that the audio duration can later be faked
        // for the reopened editor.
        t.recordUntil(1000);
        String a = t.dir;
        int length = t.done().getData().getTotalTime();
        t.newDraft(PackageManager.PERMISSION_GRANTED);
        t.drag(20, 20, 80, 60);
        String b = t.dir;
        t.done();
        TKEditorTest.idle();

        assertEquals(3, rv.getAdapter().getItemCount());
        for (String d : new String[] {a, b}) {
            View c = cell(rv, d);
            assertTrue(((ImageView) c.findViewById(R.id.screenshotIV)).getDrawable() instanceof BitmapDrawable);
            assertEquals(TKEngine.timeString(new File(LWKPackage.pathOfData(d)).lastModified()),
                    ((TextView) c.findViewById(R.id.lastTimeTV)).getText().toString());
            // Comparing d == a by reference works because d walks the same String objects that
            // were stored in a and b.
            assertEquals(d == a ? View.VISIBLE : View.INVISIBLE, c.findViewById(R.id.publishBTN).getVisibility());
        }

        // Reopened, A shows page 2 with its stroke, at the end of its voice.
        ShadowMediaMetadataRetriever.addMetadata(LWKPackage.pathOfAAC(a),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
        // The screenshot tap only records a started intent, so the editor is built from that
        // intent by hand.
        cell(rv, a).findViewById(R.id.screenshotIV).performClick();
        Intent open = shadowOf(t.main).getNextStartedActivity();
        TKEditor e = Robolectric.buildActivity(TKEditor.class, open).setup().get();
        TKEditorTest.idle();
        assertEquals("2", ((TextView) e.findViewById(R.id.pageNumTV)).getText().toString());
        // The edit view is taken as the first child of the editor's background frame and stored in
        // the helper so its state can be read.
        t.ev = (LWKUIPkeEditView) ((ViewGroup) e.findViewById(R.id.editViewBgdFL)).getChildAt(0);
        assertEquals(length, t.ev.currentRecordTime());
        // Page index 1 is the second page, which must hold exactly the one dragged stroke.
        assertEquals(1, t.ev.getPackageData().getPages().get(1).getModels().size());

        cell(rv, b).findViewById(R.id.delBTN).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the negative button is the one that confirms the delete, as the checks on
        // the folder and the row count show.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TKEditorTest.idle();
        assertFalse(new File(b).exists());
        assertEquals(2, rv.getAdapter().getItemCount());

        // Publishing needs a logged-in user on the loopback server; earlier started intents are
        // cleared so only the publisher's intent is seen.
        Loopback.loginAs(Loopback.server().addUser("13800000000", "Li", "School"));
        shadowOf(t.main).clearNextStartedActivities();
        cell(rv, a).findViewById(R.id.publishBTN).performClick();
        // The publisher is started only after network work, so the test waits for the intent
        // instead of reading it at once.
        Loopback.idleUntil("the publisher", () -> shadowOf(t.main).peekNextStartedActivity() != null);
        assertEquals(TKPublisher.class.getName(), shadowOf(t.main).getNextStartedActivity().getComponent().getClassName());
    }
}
