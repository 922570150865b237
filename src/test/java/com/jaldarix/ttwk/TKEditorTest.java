/*
 * Exercises TKEditor with a simulated microphone and AAC encoder: setUp makes the microphone
 * deliver audio at real-time pace, registers an encoder that writes each input's sample count, and
 * opens TKMainActivity. newDraft presses the main activity's add button, answers the microphone
 * request, builds the editor from the started intent and keeps the edit view as ev. drag feeds
 * touch sequences to ev, and done presses done, tears the editor down and reloads the saved
 * package from disk. The tests check drawing, recording, images, backgrounds, undo, pages and
 * recreation against that package, and the first test also parses sound.aac to match its samples
 * against the total time.
 */
package com.jaldarix.ttwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.engine.ImageUtil;
import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttweike.LWKPkeDGraphics;
import com.jaldarix.ttweike.LWKPkeDPage;
import com.jaldarix.ttweike.LWKUIPkeEditView;
import com.jaldarix.ttwk.editor.BGDChooser;
import com.jaldarix.ttwk.editor.DrawingToolsConfigurator;
import com.jaldarix.ttwk.editor.ImageImporter;
import com.jaldarix.ttwk.ui.ActionSheet;
import com.linchaolong.android.imagepicker.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** J13: a new draft through TKMainMaster's add button, drawn, recorded and saved by TKEditor. */
@RunWith(RobolectricTestRunner.class)
public class TKEditorTest {
    Activity main;
    ActivityController<TKEditor> editor;
    LWKUIPkeEditView ev;
    String dir;

    @Before
    public void setUp() throws Exception {
        Loopback.server();
        // The device: a microphone giving 22050 samples a second; an encoder turning each chunk into
        // a 200-byte frame that holds the chunk's sample count.
        final long[] given = {0}, start = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                if (given[0] == 0) start[0] = System.nanoTime();
                // At most 2205 samples per read, a tenth of a second at 22050 samples a second.
                n = Math.min(n, 2205);
                given[0] += n;
                try {
                    while ((System.nanoTime() - start[0]) / 1000000 < given[0] * 1000 / 22050) Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 256,
                (in, out) -> out.putInt(in.remaining() / 2).position(200)));
        // The main activity opens after the devices are set up, so the editor it leads to uses
        // them.
        main = Robolectric.buildActivity(TKMainActivity.class).setup().get();
    }

    /**
     * Runs the main-looper work that is due now, without advancing the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View withText(View v, String text) {
        return Loopback.find(v, TextView.class, text);
    }

    /** The view last put over parent: popovers go over the activity's content, the image importer over the editor. */
    static <T> T last(View parent, Class<T> type) {
        ViewGroup g = (ViewGroup) parent;
        // Casts the last child; a ClassCastException means that something else was added last.
        return type.cast(g.getChildAt(g.getChildCount() - 1));
    }

    void click(int id) {
        // Each click is followed by an idle, so its posted work runs before the test goes on.
        editor.get().findViewById(id).performClick();
        idle();
    }

    void drag(float... xy) {
        long t = SystemClock.uptimeMillis();
        ev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Moves come 10*i ms after the down event. For drag(20, 20, 80, 60), the down is at
        // (20,20) at t, the one move goes to (80,60) at t+20, and the up is at (80,60) at t+40.
        for (int i = 2; i < xy.length; i += 2) {
            ev.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        ev.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    void recordUntil(int ms) throws Exception {
        // Waits on the edit view's own record clock, which advances with the real-time microphone
        // above.
        Loopback.idleUntil("recording " + ms, () -> ev.currentRecordTime() >= ms);
    }

    /** The add button asks for the microphone; the answer is given as the system gives it. */
    boolean newDraft(int answer) {
        main.findViewById(R.id.addBTN).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // Only a granted answer changes the app's permission state, as with the system.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(main.getApplication()).grantPermissions(req.requestedPermissions);
        // Robolectric doesn't answer the request, so the result is delivered by hand.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {answer});
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A started intent without a component isn't the editor, so newDraft reports that no
        // editor opened.
        if (intent.getComponent() == null) return false;
        dir = intent.getStringExtra("ik_path");
        editor = Robolectric.buildActivity(TKEditor.class, intent).setup();
        idle();
        // The edit view is the first child of editViewBgdFL.
        ev = (LWKUIPkeEditView) ((ViewGroup) editor.get().findViewById(R.id.editViewBgdFL)).getChildAt(0);
        return true;
    }

    LWKPackage done() {
        click(R.id.doneBTN);
        // Pausing, stopping and destroying the editor runs its teardown before the package is read
        // from disk.
        editor.pause().stop().destroy();
        assertTrue(LWKPackage.checkIsWeiKe(dir));
        LWKPackage p = new LWKPackage();
        // A fresh package read back from the folder, so the asserts see what was saved rather than
        // what is in memory.
        assertTrue(p.init(dir, false));
        return p;
    }

    @Test
    public void drawImageRecordAndDoneSaveTheDraft() throws Exception {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        TKEditor e = editor.get();
        click(R.id.penBTN);
        DrawingToolsConfigurator dtc = last(e.findViewById(android.R.id.content), DrawingToolsConfigurator.class);
        ((ViewGroup) dtc.findViewById(R.id.thicknessLL)).getChildAt(4).performClick();
        ((ViewGroup) dtc.findViewById(R.id.color0LL)).getChildAt(1).performClick();
        // Closes the tools popover with the choices made above: the fifth thickness and the second
        // entry of color0LL.
        dtc.dissmissPopover(false);
        click(R.id.recordBTN);
        // Recording starts before the first stroke, so that stroke's animation time is at least
        // 500 ms.
        recordUntil(500);
        TextView rec = e.findViewById(R.id.recordBTN);
        // The record button shows the time left, which begins with 19:5 shortly after the start.
        Loopback.idleUntil("the time left", () -> rec.getText().toString().matches("19:5\\d"));
        drag(20, 20, 40, 30, 60, 50, 80, 60);
        click(R.id.markPenBTN);
        drag(20, 120, 150, 120);
        // A second press pauses recording, and the button then offers to continue.
        click(R.id.recordBTN);
        assertEquals(e.getString(R.string.editor_record_continue), rec.getText());
        click(R.id.eraserBTN);
        // This eraser stroke is drawn while recording is paused.
        drag(20, 200, 150, 200);

        ImageImporter ii = importImage(e);
        // One rotation before placing; the saved orientation number is checked below.
        withText(ii, e.getString(R.string.editor_add_image_menu_rotate)).performClick();
        withText(ii, e.getString(R.string.editor_add_image_menu_ok)).performClick();
        idle();

        click(R.id.recordBTN);
        recordUntil(1000);
        drag(100, 300, 120, 320, 140, 300);
        LWKPackage p = done();
        // Encoding finishes on its own thread after done, so the test waits until no thread whose
        // class name ends in DataEncodeThread is left before reading sound.aac.
        Loopback.idleUntil("the encoder's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("DataEncodeThread")));

        LWKPkeDPage page = p.getData().getPages().get(0);
        assertEquals(10, p.getData().getPagesCount());
        // Four models on the first page: pen, mark pen, eraser and the last pen stroke.
        assertEquals(4, page.getModels().size());
        LWKPkeDGraphics pen = page.getModels().get(0).getGraphics().get(0);
        assertEquals(page.modelThickness(DrawingToolsConfigurator.g_Thickness[4]), pen.getThickness());
        assertEquals(208, pen.getColor()[0]);
        assertTrue(pen.touchCurveAtIndex(0).getLineScale() > 0.72f);
        assertEquals(76, page.getModels().get(1).getGraphics().get(0).getColor()[3]);
        assertEquals(0, page.getModels().get(2).getGraphics().get(0).getColor()[3]);
        // The first stroke was drawn after recordUntil(500).
        assertTrue(page.getModelAnis().get(0).getTime() >= 500);
        assertEquals(1, page.getImages().size());
        // Orientation number 1 matches the single rotate press.
        assertEquals(1, page.getImageAnis().get(0).getStatus().getOrientation().getNumber());
        assertTrue(new File(p.getImagePath(1)).isFile());
        assertTrue(new File(p.getPreviewPath(2)).isFile());
        int total = p.getData().getTotalTime();
        assertTrue(total >= 1000);
        // The package's extra data must report the same length as its total time.
        assertEquals(total, LWKPackage.exDataGet(dir).getLength());
        // sound.aac: ADTS frames end to end, holding every recorded sample.
        long samples = 0;
        try (RandomAccessFile f = new RandomAccessFile(p.getAACPath(), "r")) {
            for (long pos = 0; pos < f.length(); ) {
                byte[] h = new byte[11];
                f.seek(pos);
                f.readFully(h);
                // The 12-bit ADTS sync word must be all ones.
                assertEquals(0xFFF, ((h[0] & 0xFF) << 4) | ((h[1] & 0xF0) >> 4));
                // Adds the 13-bit ADTS frame length, which includes the header, to reach the next
                // frame.
                pos += ((h[3] & 3) << 11) | ((h[4] & 0xFF) << 3) | ((h[5] & 0xE0) >> 5);
                // The sample count sits in payload bytes 7 to 10 and is read in native byte order.
                samples += ByteBuffer.wrap(h, 7, 4).order(ByteOrder.nativeOrder()).getInt();
            }
        }
        // Converts samples to milliseconds at 22050 a second (22050 samples make 1000 ms), so the
        // file must hold all of the recorded audio.
        assertEquals(total, samples * 1000 / 22050);
    }

    /** An image picked from the gallery and cropped, shown over the editor for placing. */
    ImageImporter importImage(TKEditor e) {
        File png = new File(e.getCacheDir(), "pick.png");
        // An empty 100x50 bitmap, saved as the picked file.
        ImageUtil.saveBitmapToLocal(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), png.getPath());
        shadowOf(e.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.addImageBTN);
        Intent chooser = shadowOf(e).getNextStartedActivity();
        // Answers the chooser with the file's URI as the picked image.
        shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(e).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's result is passed back unchanged.
        shadowOf(e).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        // The importer is the last child of the main_container fragment's view.
        return last(e.getSupportFragmentManager().findFragmentById(R.id.main_container).getView(), ImageImporter.class);
    }

    @Test
    public void imageCornerDraggedPastTheOppositeOneKeepsAPositiveScale() throws Exception {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        ImageImporter ii = importImage(editor.get());
        RectF canvas = ReflectionHelpers.getField(ii, "_canvasRect");
        PointF centre = ReflectionHelpers.getField(ii, "_imagePosition");
        Bitmap image = ReflectionHelpers.getField(ii, "_image");
        float scale = ReflectionHelpers.getField(ii, "_imageScale"), w = image.getWidth() * scale, h = image.getHeight() * scale;
        // With w = 100 and h = 50, the handle sits 50 right and 25 below the centre; the move ends
        // 150 left and 75 above it, past the top-left corner at (-50, -25).
        float x = canvas.left + centre.x + w / 2, y = canvas.top + centre.y + h / 2; // the right-bottom handle
        long t = SystemClock.uptimeMillis();
        ii.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ii.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 2 * w, y - 2 * h, 0));
        ii.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 2 * w, y - 2 * h, 0));
        withText(ii, editor.get().getString(R.string.editor_add_image_menu_ok)).performClick();
        idle();
        // Placing must still store a positive scale after the corner crossed over.
        assertTrue(done().getData().getPages().get(0).getImageAnis().get(0).getStatus().getScale() > 0);
    }

    @Test
    public void recreatedScreenShowsTheSameEditView() {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        editor.recreate();
        idle();
        // The same view object must be reattached, not rebuilt, across recreation.
        assertEquals(ev, ((ViewGroup) editor.get().findViewById(R.id.editViewBgdFL)).getChildAt(0));
    }

    @Test
    public void microphoneDeniedOpensNoEditor() {
        assertFalse(newDraft(PackageManager.PERMISSION_DENIED));
        // A denied microphone shows the denied hint instead of opening the editor.
        assertEquals(main.getString(R.string.editor_record_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceNearTheLimitShowsFull() {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        drag(20, 20, 80, 60);
        done();
        // Gives the sound file a stored duration, in ms as a string, close to the recording limit,
        // which the reopened editor reads.
        ShadowMediaMetadataRetriever.addMetadata(LWKPackage.pathOfAAC(dir), MediaMetadataRetriever.METADATA_KEY_DURATION, "1197001");
        TKEditor.show(main, dir, false);
        TKEditor e = Robolectric.buildActivity(TKEditor.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView rec = e.findViewById(R.id.recordBTN);
        // With the sound near full, the record button is disabled and says that it is full.
        assertFalse(rec.isEnabled());
        assertEquals(e.getString(R.string.editor_record_full), rec.getText());
    }

    @Test
    public void undoRedoAndPages() throws Exception {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        TKEditor e = editor.get();
        TextView pageNum = e.findViewById(R.id.pageNumTV);
        assertFalse(e.findViewById(R.id.undoBTN).isEnabled());
        drag(20, 20, 80, 60);
        drag(20, 80, 80, 120);
        click(R.id.undoBTN);
        click(R.id.undoBTN);
        // Undoing both strokes leaves nothing to undo.
        assertFalse(e.findViewById(R.id.undoBTN).isEnabled());
        click(R.id.redoBTN);
        // One redo restores the first stroke, and redo stays enabled for the second.
        assertTrue(e.findViewById(R.id.redoBTN).isEnabled());
        assertFalse(e.findViewById(R.id.pagePrevBTN).isEnabled());
        click(R.id.pageNextBTN);
        // Advances the main looper by 600 ms so the page change completes before the page number
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("2", pageNum.getText().toString());
        drag(20, 20, 80, 60);
        click(R.id.delBTN);
        // The delete button opens an action sheet, and its clear-model item clears page 2.
        withText(last(e.findViewById(android.R.id.content), ActionSheet.class), e.getString(R.string.editor_clear_model)).performClick();
        click(R.id.pagePrevBTN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("1", pageNum.getText().toString());
        LWKPackage p = done();
        LWKPkeDPage p1 = p.getData().getPages().get(0), p2 = p.getData().getPages().get(1);
        // At time 0, page 1 shows the redone stroke but not the still-undone one, and page 2's
        // cleared stroke is hidden.
        assertTrue(p1.modelIsVisible(p1.getModels().get(0), 0));
        assertFalse(p1.modelIsVisible(p1.getModels().get(1), 0));
        assertFalse(p2.modelIsVisible(p2.getModels().get(0), 0));
    }

    @Test
    public void backgroundAloneIsSaved() throws Exception {
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        click(R.id.bgdBTN);
        BGDChooser bc = last(editor.get().findViewById(android.R.id.content), BGDChooser.class);
        ((RecyclerView) bc.getContentView()).getChildAt(2).performClick();
        LWKPackage p = done();
        assertEquals(1, p.getData().getPageBGDImageID());
        assertTrue(new File(p.getBackgroundPath()).isFile());
    }

    @Test
    public void encoderInputHoldsAMicrophoneRead() throws Exception {
        final int[] max = {0};
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 256, new ShadowMediaCodec.CodecConfig.Codec() {
            // The same output as setUp's encoder.
            public void process(ByteBuffer in, ByteBuffer out) { out.putInt(in.remaining() / 2).position(200); }
            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                // Keeps the configured maximum input size, or 0 when the format has none.
                max[0] = f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            }
        }));
        assertTrue(newDraft(PackageManager.PERMISSION_GRANTED));
        click(R.id.recordBTN);
        // Starting and stopping recording at once is enough, since only the encoder's
        // configuration is checked.
        click(R.id.recordBTN);
        done();
        // The encoder's input size must equal one minimum microphone buffer at 22050 Hz, mono,
        // 16-bit.
        assertEquals(AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), max[0]);
    }
}
