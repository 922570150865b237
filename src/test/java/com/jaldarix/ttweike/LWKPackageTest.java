/*
 * Robolectric tests for saving and reading back a lecture package, and for the package's play
 * view. The first test builds a draft package with one page and one model holding a two-point red
 * stroke, sets a total time and saves it. It then reads the package back through a fresh
 * LWKPackage and checks the time, the model's visibility, the stroke's points and colour, and the
 * extra data's length. The second test counts error events and checks the state of each
 * MediaPlayer created, using Robolectric's shadow media player to decide whether an audio source
 * exists.
 */
package com.jaldarix.ttweike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.jaldarix.ttwk.core.TKWeiKeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A lecture package saved to its folder and read back. */
@RunWith(RobolectricTestRunner.class)
public class LWKPackageTest {

    @Test
    public void savedStrokeReadsBack() {
        String dir = TKWeiKeManager.shared().draftNewPath();
        // A fresh draft folder is not yet a lecture package; it becomes one only after the save
        // below, as the later check shows.
        assertFalse(LWKPackage.checkIsWeiKe(dir));
        LWKPackage pkg = new LWKPackage();
        assertTrue(pkg.init(dir, true));
        LWKPkeDPage page = pkg.getData().getPages().get(0);
        LWKPkeDModel model = new LWKPkeDModel(page);
        model.init(null);
        LWKPkeDGraphics stroke = new LWKPkeDGraphics(model);
        stroke.init(null);
        stroke.setType(0);
        stroke.setThickness(6);
        stroke.setColor(255, 0, 0, 255);
        stroke.touchCurvesAdd(0, 0, 100, 0.7f);
        stroke.touchCurvesAdd(30, -20, 180, 0.8f);
        model.graphicsAdd(stroke);
        // With 50, 60 and 100 passed here, the reloaded model counts as visible at time 150 and
        // not at 50, as the assertions after the reload check.
        page.modelAdd(model, 50, 60, 100);
        pkg.getData().setTotalTime(2000);
        pkg.getData().save();
        assertTrue(LWKPackage.checkIsWeiKe(dir));

        LWKPackage read = new LWKPackage();
        assertTrue(read.init(dir, false));
        assertEquals(2000, read.getData().getTotalTime());
        LWKPkeDPage readPage = read.getData().getPages().get(0);
        assertEquals(1, readPage.getModels().size());
        LWKPkeDModel readModel = readPage.getModels().get(0);
        assertTrue(readPage.modelIsVisible(readModel, 150));
        assertFalse(readPage.modelIsVisible(readModel, 50));
        LWKPkeDGraphics g = readModel.getGraphics().get(0);
        assertEquals(2, g.touchCurveCount());
        // The second point keeps its negative y through the save and reload.
        assertEquals(-20, g.touchCurveAtIndex(1).getY());
        assertEquals(255, g.getColor()[0]);
        // The extra data read from the folder carries the same 2000 set as the total time.
        assertEquals(2000, LWKPackage.exDataGet(dir).getLength());
    }

    @Test
    public void playViewReportsMissingAudioReleasesReplacedPlayerAndDropsLateTick() throws Exception {
        LWKPackage pkg = new LWKPackage();
        assertTrue(pkg.init(TKWeiKeManager.shared().draftNewPath(), true));
        List<MediaPlayer> made = new ArrayList<>();
        // Records every MediaPlayer created during the test in order, so made.get(0) belongs to
        // the first reset and made.get(1) to the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        final int[] errors = {0};
        LWKUIPkePlayView view = new LWKUIPkePlayView(RuntimeEnvironment.getApplication());
        view.setEventListener(new LWKUIPkePlayView.Event() {
            public void onCanPlay(LWKUIPkePlayView sender) { }
            public void onError(LWKUIPkePlayView sender) { errors[0]++; }
            public void onTimeupdate(LWKUIPkePlayView sender, int currentTime, int duration) { }
            public void onEnded(LWKUIPkePlayView sender) { }
            public void onPlay(LWKUIPkePlayView sender) { }
            public void onPause(LWKUIPkePlayView sender) { }
            public void onSeekTo(LWKUIPkePlayView sender, int time) { }
        });
        view.reset(pkg, 0); // no sound.aac yet
        // With no source registered yet, one reset reports exactly one error, and the next line
        // checks that its player has already been released.
        assertEquals(1, errors[0]);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());

        // Registers a 3000 ms source at the package's audio path, so the resets below find audio
        // they can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pkg.getAACPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        view.reset(pkg, 0);
        view.reset(pkg, 0);
        // The second reset's player is released once the third reset replaces it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(1)).getState());
        shadowOf(Looper.getMainLooper()).idle();
        view.play();
        // The sleep lets a timer tick be queued; stop runs before the looper processes it, and the
        // idle afterwards must run that late tick without failing the test.
        Thread.sleep(120); // the 50 ms timer queues a tick
        view.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
