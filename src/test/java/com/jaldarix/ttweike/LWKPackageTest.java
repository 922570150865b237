package com.jaldarix.ttweike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldarix.ttwk.core.TKWeiKeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lecture package saved to its folder and read back. */
@RunWith(RobolectricTestRunner.class)
public class LWKPackageTest {

    @Test
    public void savedStrokeReadsBack() {
        String dir = TKWeiKeManager.shared().draftNewPath();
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
        assertEquals(-20, g.touchCurveAtIndex(1).getY());
        assertEquals(255, g.getColor()[0]);
        assertEquals(2000, LWKPackage.exDataGet(dir).getLength());
    }
}
