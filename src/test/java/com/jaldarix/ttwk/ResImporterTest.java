package com.jaldarix.ttwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.stubserver.StubServer;
import com.jaldarix.ttwk.editor.ImageImporter;
import com.jaldarix.ttwk.editor.ResImporter;
import com.jaldarix.ttwk.ui.popup_menu.OptionMenuView;
import com.linchaolong.android.imagepicker.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** J13's import from resources: the editor's resource button, ResImporter's list, the download, the cropper, the image on the page. */
@RunWith(RobolectricTestRunner.class)
public class ResImporterTest {
    private StubServer server;
    private String me;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        // ZiYuanTest.loggedIn returns the logged-in user's id, which owns the seeded resources.
        me = ZiYuanTest.loggedIn(server);
    }

    private TKEditor newEditor() throws Exception {
        // Granting the microphone first lets the add button open the editor without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TKMainActivity main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        // Each idle runs the posted main-thread work, so the click and the activity's setup take
        // effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.addBTN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent that the add button started carries what the editor needs, so the editor is
        // built from it.
        Intent i = shadowOf(main).getNextStartedActivity();
        TKEditor editor = Robolectric.buildActivity(TKEditor.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The next activity the editor started for result, skipping the others. */
    static ShadowActivity.IntentForResult startedForResult(Activity a, Class<?> c) throws Exception {
        final ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
        // Intents come off Robolectric's queue one per pass; those for other activities are
        // dropped and can't be fetched again.
        Loopback.idleUntil(c.getSimpleName(), () -> {
            ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
            // Matches by the component's class name; the first match wins and ends the wait.
            if (i != null && c.getName().equals(i.intent.getComponent().getClassName())) got[0] = i;
            return got[0] != null;
        });
        return got[0];
    }

    @Test
    public void imageFromAFolderIsDownloadedCroppedAndPlaced() throws Exception {
        byte[] png = StubServer.png(64, 48, 0xcc6633);
        // A null parent puts the folder at the top level; its id becomes the parent of the PNG.
        String folder = server.addResource(me, null, "图片", null, null);
        server.addResource(me, folder, "图一", "png", png);
        server.addResource(me, null, "讲义", "pdf", new byte[3000]);
        TKEditor editor = newEditor();
        editor.findViewById(R.id.resBTN).performClick();
        ShadowActivity.IntentForResult started = startedForResult(editor, ResImporter.class);
        Activity importer = Robolectric.buildActivity(ResImporter.class, started.intent).setup().get();
        View list = importer.findViewById(R.id.main_container);
        // Rows read as the name, or name|extension for files, in the order they were added: the
        // folder, then the PDF.
        assertEquals(Arrays.asList("图片", "讲义|pdf"), ZiYuanTest.rows(list, "the importer's list"));

        ZiYuanTest.row(list, 0).findViewById(R.id.contentLL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup folderPage = (ViewGroup) list;
        // Opening a folder adds its page as the last child of the container.
        View inFolder = folderPage.getChildAt(folderPage.getChildCount() - 1);
        assertEquals(Arrays.asList("图一|png"), ZiYuanTest.rows(inFolder, "the folder's list"));
        ZiYuanTest.row(inFolder, 0).findViewById(R.id.contentLL).performClick();
        // The download runs off the main thread; the importer finishes once the file is saved.
        Loopback.idleUntil("the download", importer::isFinishing);
        Intent result = shadowOf(importer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // The file at imagePath must hold exactly the PNG bytes the server sent.
        assertArrayEquals(png, Files.readAllBytes(new File(result.getStringExtra("imagePath")).toPath()));

        // Delivering the importer's result to the editor makes the editor start the cropper.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult crop = startedForResult(editor, CropImageActivity.class);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper's own result code and intent are passed on as they are, with no user input.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) ZiYuanTest.find(editor.getWindow().getDecorView(), OptionMenuView.class);
        assertFalse(editor.findViewById(R.id.undoBTN).isEnabled());
        // The menu's third child commits the image, as the asserts show: the importer is gone and
        // the edit can be undone.
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ZiYuanTest.find(editor.getWindow().getDecorView(), ImageImporter.class));
        assertTrue(editor.findViewById(R.id.undoBTN).isEnabled());
    }
}
