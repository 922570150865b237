/*
 * An Android view that records a timed drawing session over a package of pages. The current time
 * is the audio duration found at reset plus the recorder's elapsed time. Pans and taps become
 * stroke models on the current page, and page switches are stored as page animations. reset must
 * run before any time-based call, because currentRecordTime uses the recorder created there. While
 * recording, a Timer posts through a weakly held Handler to report time to the delegate and stop
 * at the 20-minute cap. The pan handlers share _inputModelForPan, _panPoints and the timestamp
 * fields, so begin must come before changed and end.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.jaldarix.engine.AACRecorder;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.proto.LuWeiKeVideo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LWKUIPkeEditView extends LWKUIPkeView
{
    /**
     * Input modes chosen through setInputMode; the pan and tap handlers switch on them, and
     * panCreatePath picks the paint blend mode from them.
     */
    static public final int IModePen = 0;
    static public final int IModeMarkPen = 1;
    static public final int IModeEraser = 2;
    /**
     * Recording cap of 20 minutes in milliseconds (1,200,000), returned by totalRecordTime;
     * timerFun stops recording once the current time reaches it.
     */
    static private final int TOTAL_TIME = 20 * 60 * 1000;

    /**
     * Pen settings read when a stroke begins. color holds r, g, b, a at indexes 0 to 3, the order
     * panCreatePath also uses when it sets the paint's ARGB.
     */
    public static class IPen {
        private int [] color;

        private int thickness;


        /**
         * Defaults to thickness 5 and opaque black, with alpha 255 at index 3.
         */
        public IPen()
        {
            thickness = 5;
            color = new int[4];
            color[0] = 0;
            color[1] = 0;
            color[2] = 0;
            color[3] = 255;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int th) {
            thickness = th;
        }

        /**
         * Returns the live array, so writing into it changes the pen itself.
         */
        public int[] getColor() {
            return color;
        }

        /**
         * Color.argb takes alpha first, so index 3 is moved to the front; for example {255, 0, 0,
         * 255} gives opaque red.
         */
        public int getSKColor() {
            return Color.argb(color[3], color[0], color[1], color[2]);
        }

        /**
         * Copies into the pen's own array rather than keeping the caller's, and needs at least
         * four elements or it throws ArrayIndexOutOfBoundsException.
         */
        public void setColor(int [] argb) {
            color[0] = argb[0];
            color[1] = argb[1];
            color[2] = argb[2];
            color[3] = argb[3];
        }

        public void setColor(int r, int g, int b, int a) {
            color[0] = r;
            color[1] = g;
            color[2] = b;
            color[3] = a;
        }

        public void setColorAlpha(int alpha) {
            color[3] = alpha;
        }

        /**
         * Copies element by element, so the destination keeps its own color array and shares
         * nothing with this pen.
         */
        public void copyTo(IPen dest)
        {
            dest.thickness = thickness;
            dest.color[0] = color[0];
            dest.color[1] = color[1];
            dest.color[2] = color[2];
            dest.color[3] = color[3];
        }

        public void copyFrom(IPen src)
        {
            thickness = src.thickness;
            color[0] = src.color[0];
            color[1] = src.color[1];
            color[2] = src.color[2];
            color[3] = src.color[3];
        }
    }

    /**
     * Eraser settings; the default thickness of 40 is much wider than the pen's default of 5.
     */
    public static class IEraser
    {
        private int thickness;

        public IEraser() {
            thickness = 40;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int th) {
            thickness = th;
        }

        public void copyTo(IEraser dest) {
            dest.thickness = thickness;
        }

        public void copyFrom(IEraser src) {
            thickness = src.thickness;
        }
    }

    /**
     * Holds the view weakly so a running timer does not keep a detached view alive. Message 1000
     * runs timerFun on the looper of the thread that built the handler in startTimer.
     */
    static private class MyHandler extends Handler
    {
        private WeakReference<LWKUIPkeEditView> _delegate;

        MyHandler(LWKUIPkeEditView delegate)
        {
            _delegate = new WeakReference<>(delegate);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LWKUIPkeEditView delegate = _delegate.get();

            // Drops the tick when the view has already been collected.
            if (msg.what == 1000 && delegate != null) {
                delegate.timerFun();
            }
        }

        /**
         * Called from the Timer's background thread; it hands the tick over to the handler's
         * thread.
         */
        public void sendRecordTimeMessage()
        {
            sendEmptyMessage(1000);
        }
    }

    /**
     * Callbacks for recording state, time, page and edit changes; the view holds the delegate only
     * weakly.
     */
    public interface Delegate {
        void LWKUIPkeEditViewActionDidChanged(LWKUIPkeEditView sender);
        void LWKUIPkeEditViewDidStart(LWKUIPkeEditView sender);
        void LWKUIPkeEditViewDidResume(LWKUIPkeEditView sender);
        void LWKUIPkeEditViewDidPause(LWKUIPkeEditView sender);
        void LWKUIPkeEditViewDidStop(LWKUIPkeEditView sender);
        void LWKUIPkeEditViewDidChangePage(LWKUIPkeEditView sender, int index);
        void LWKUIPkeEditViewTimeChanged(LWKUIPkeEditView sender, int cur, int total);
    }

    /**
     * Duration of the package's existing audio when reset ran; recorder time is added on top of
     * it.
     */
    private int                             _totalTimeAtReset = 0;
    /**
     * Set only by changePageBgdImage and read by isEdited; a color change does not set it.
     */
    private boolean                         _bgdChanged = false;

    /**
     * Index into getPageViews of the page shown and edited; changePage updates it only when its
     * slide ends.
     */
    private int                             _currentPageIndex = 0;

    /**
     * Last laid-out size. The value -1 makes the first onLayout always resize the package.
     */
    private int                             _lastWidth = -1;
    private int                             _lastHeight = -1;

    private WeakReference<Delegate>         _delegate;

    private Timer                           _timer;
    private AACRecorder                     _recorder = null;

    private int                             _inputMode = IModePen;
    private IPen                            _inputPen = new IPen();
    private IEraser                         _inputEraser = new IEraser();

    /**
     * Pan state: the previous event time in seconds, the previous point in page coordinates, and
     * the last segment length. _panPoints keeps the last three points in view coordinates for
     * drawing the newest segment.
     */
    private float                           _panTimeStamp;
    private PointF                          _panNPoint;
    private float                           _panLineLen;
    private LWKPkeDModel                    _inputModelForPan = null;
    private PointF[]                        _panPoints = new PointF[3];

    /**
     * Leaves _delegate and the _panPoints entries null, so only the public constructor yields a
     * usable view.
     */
    private LWKUIPkeEditView(Context context) {
        super(context);
    }

    public LWKUIPkeEditView(Context context, Delegate delegate) {
        super(context);
        _delegate = new WeakReference<>(delegate);

        // The three points are allocated once here and then mutated in place by every pan and tap.
        for (int i = 0; i < _panPoints.length; i++) {
            _panPoints[i] = new PointF();
        }
    }

    @Override
    protected LWKUIPkePageView createPageView(Context context) {
        return new LWKUIPkeEditPageView(context);
    }

    /**
     * Reads the duration of the package's audio file so that recording continues after it. Any
     * failure, such as a missing file, null metadata or a non-numeric value, makes the start time
     * 0. For example, "65000" resumes at 65 s.
     */
    public void reset(LWKPackage pke) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            final String aacPath = pke.getAACPath();
            mmr.setDataSource(aacPath);
            final String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            _totalTimeAtReset = Integer.parseInt(durationStr);
        } catch(Exception e) {
            _totalTimeAtReset = 0;
        } finally {
            try {
                mmr.release();
            } catch(Exception e) {
                // release() declares an IOException from API 29; nothing is left to free.
            }
        }

        reset(pke, _totalTimeAtReset);
    }

    /**
     * Chooses the page shown at the given time and makes a new recorder; isEdit is true when the
     * data already has a total time. This overload does not set _totalTimeAtReset, so
     * currentRecordTime keeps whatever value it already holds.
     */
    public void reset(LWKPackage pke, int time) {
        super.reset(pke, time);

        _currentPageIndex = pke.getData().getPageIndexAtTime(time);
        boolean isEdit = getPackageData().getTotalTime()>0;
        _recorder = new AACRecorder(getPackage().getAACPath(), isEdit);
    }

    /**
     * After the base update, makes only the current page view visible and hides every other page.
     */
    public void update(int time) {
        super.update(time);

        // views
        final List<LWKUIPkePageView> pvs = getPageViews();
        for (int i = 0; i < pvs.size(); i++) {
            LWKUIPkePageView pv = pvs.get(i);
            pv.update(time);

            if (i != _currentPageIndex)
                pv.setVisibility(View.INVISIBLE);
            else
                pv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-renders at the current time and drops the cached in-progress stroke paths, so the model
     * view redraws from the page data.
     */
    public void updateDisplay() {
        update(currentRecordTime());

        LWKUIPkeEditPageView pv = currentPageView();
        pv.getEditModelView().clearCachePath();
        pv.getEditModelView().setCanvasNeedRedraw();
        pv.getEditModelView().invalidate();
        pv.invalidate();
    }

    /**
     * Stores and saves the image and its ID, marks the background as changed for isEdited, then
     * refreshes every page's background.
     */
    public void changePageBgdImage(Bitmap image, int imageID) {
        _bgdChanged = true;
        getPackageData().setPageBGDImageID(imageID);
        getPackageData().setPageBGDOSImage(image);
        getPackageData().savePageBGDOSImage();
        for (LWKUIPkePageView pv : getPageViews()) {
            pv.updateBackground();
        }
    }

    /**
     * Unlike the image change, this does not set _bgdChanged, so a color change on its own does
     * not make isEdited return true.
     */
    public void changePageBgdColor(int[] color) {
        getPackageData().setPageBGDColor(color);
        for (LWKUIPkePageView pv : getPageViews()) {
            pv.updateBackground();
        }
    }

    public void savePackage() {
        savePackageData();
        savePackagePreview();
    }

    /**
     * Stores the current record time as the package's total time before saving.
     */
    public void savePackageData() {
        getPackageData().setTotalTime(currentRecordTime());
        getPackageData().save();
    }

    /**
     * Renders the current page view once, then writes one JPEG at quality 90 for each preview
     * size. Nothing is written when the render returns null.
     */
    public void savePackagePreview() {
        Bitmap bitmap = ImageUtil.createBitmapFromView(getPageViews().get(_currentPageIndex));
        if (bitmap != null) {
            for (int i = 0; i < LWKPackage.SMPkePreviewSizeCount; i++) {
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, LWKPackage.SMPkePreviewWs[i], LWKPackage.SMPkePreviewHs[i], true);
                String path = getPackage().getPreviewPath(i);
                ImageUtil.saveBitmapToJPG(bmp, 90, path);
            }
        }
    }

    public boolean isEdited() {
        // Counts as edited if there is any recorded time, background change, page animation, or
        // model or image animation on any page.
        if (currentRecordTime() > 0 || _bgdChanged)
            return true;

        LWKPackageData pkeData = getPackageData();
        if (!pkeData.getPageAnis().isEmpty())
            return true;

        for (int i = 0; i < pkeData.getPages().size(); i++) {
            LWKPkeDPage pageData = pkeData.getPages().get(i);
            if (!pageData.getModelAnis().isEmpty())
                return true;
            if (!pageData.getImageAnis().isEmpty())
                return true;
        }

        return false;
    }

    /**
     * For example, 65000 ms at reset plus 4200 ms recorded gives 69200. This throws if reset has
     * not yet created the recorder.
     */
    public int currentRecordTime() {
        return _totalTimeAtReset + (int)_recorder.currentTimeMS();
    }

    /**
     * Requires at least 3 s of room; with the 20-minute cap, a recording can start until 1,197,000
     * ms.
     */
    public boolean canStartRecord() {
        return (currentRecordTime() <= totalRecordTime() - 3000);
    }

    /**
     * These checks are null-safe, so they return false before reset.
     */
    public boolean isRecording() {
        if (_recorder != null)
            return _recorder.isRecording();
        return false;
    }

    public boolean isRecordPausing() {
        if (_recorder != null)
            return _recorder.isPausing();
        return false;
    }

    /**
     * The first recording on a package (total time ≤ 0) stores the page it starts on. When there
     * is no room left, it returns false with no side effects.
     */
    public boolean startRecord() {

        if (canStartRecord()) {
            _recorder.start();

            if (getPackageData().getTotalTime() <= 0)
                getPackageData().setPageStartIndex(_currentPageIndex);

            checkPageChangeStart();
            startTimer();
            delegate().LWKUIPkeEditViewDidStart(this);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Stopping the timer means no time updates reach the delegate while paused.
     */
    public void pauseRecord() {
        _recorder.pause();
        stopTimer();
        delegate().LWKUIPkeEditViewDidPause(this);
    }

    /**
     * Re-checks the page before the timer restarts, as startRecord does.
     */
    public void resumeRecord() {
        _recorder.resume();
        checkPageChangeStart();
        startTimer();
        delegate().LWKUIPkeEditViewDidResume(this);
    }

    /**
     * Also reached from timerFun when the cap is hit.
     */
    public void stopRecord() {
        _recorder.stop();

        stopTimer();
        delegate().LWKUIPkeEditViewDidStop(this);
    }

    /**
     * The null guard stops a second timer from starting. The first tick comes after 500 ms, then
     * one every 500 ms.
     */
    private void startTimer() {
        if (_timer == null) {
            final MyHandler handler = new MyHandler(this);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendRecordTimeMessage();
                }
            };
            _timer = new Timer();
            _timer.schedule(task, 500, 500);
        }
    }

    /**
     * Cancels and clears the timer so that startTimer can create a fresh one.
     */
    private void stopTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Runs on the handler's thread for each tick. Below the cap it reports the time; at or past
     * it, for example at 1,200,000 ms, it stops recording.
     */
    private void timerFun() {
        int current = currentRecordTime();
        if (current < totalRecordTime()) {
            delegate().LWKUIPkeEditViewTimeChanged(this, current, totalRecordTime());
        } else {
            stopRecord();
        }
    }

    /**
     * Clears all models at the current time, bracketed by actionKeyBegin and actionKeyEnd as every
     * data edit here is. It then drops the cached paths so the cleared strokes stop showing.
     */
    public void clearCurPageModel()
    {
        LWKUIPkeEditPageView pageView = currentPageView();
        int time = currentRecordTime();

        pageView.actionKeyBegin();
        pageView.getPageData().modelClearAll(time);
        pageView.actionKeyEnd();

        pageView.getEditModelView().clearCachePath();
        pageView.getEditModelView().setCanvasNeedRedraw();
        pageView.updateModels(time);

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Touches only images, so the model view's cached paths are left as they are.
     */
    public void clearCurPageImage() {
        LWKUIPkeEditPageView pageView = currentPageView();
        int time = currentRecordTime();

        pageView.actionKeyBegin();
        pageView.getPageData().imageClearAll(time);
        pageView.actionKeyEnd();

        pageView.updateImages(time);

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Clears models and images in one actionKeyBegin/actionKeyEnd bracket, then refreshes both.
     */
    public void clearCurPageAll() {
        LWKUIPkeEditPageView pageView = currentPageView();
        int time = currentRecordTime();

        pageView.actionKeyBegin();
        pageView.getPageData().modelClearAll(time);
        pageView.getPageData().imageClearAll(time);
        pageView.actionKeyEnd();

        pageView.getEditModelView().clearCachePath();
        pageView.getEditModelView().setCanvasNeedRedraw();
        pageView.updateModels(time);
        pageView.updateImages(time);

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Only a range check; changePage itself does not check the index.
     */
    public boolean isCanChangePage(int index) {
        return (index >= 0 && index < getPageViews().size());
    }

    /**
     * Slides from the current page to the target over 500 ms. A page animation is recorded only
     * while recording and not paused: it starts at the time of the call and ends when the slide
     * finishes. Because _currentPageIndex changes only at the end, calls during the slide still
     * see the old page.
     */
    public void changePage(final int index, final OnChangePageListener listener) {
        final int currentTime = currentRecordTime();
        final LuWeiKeVideo.SMPAniPage.Builder paBuilder =
                (isRecording()&&!isRecordPausing()) ? LuWeiKeVideo.SMPAniPage.newBuilder() : null;
        if (paBuilder != null) {
            paBuilder.setIndex(index);
            paBuilder.setTimeStart(currentTime);
        }

        LWKUIPkePageView pv = getPageViews().get(index);
        LWKUIPkePageView last = getPageViews().get(_currentPageIndex);

        pv.setVisibility(View.VISIBLE);
        last.setVisibility(View.VISIBLE);

        final int w = getWidth();
        final int h = getHeight();
        // The offset is 1.02 times the width so each page moves fully off screen. With w = 1000
        // and a forward move, the new page enters from 1020 while the old one leaves to -1020; a
        // backward move mirrors the signs.
        final int pvStartOffset = (index > _currentPageIndex) ? (int)(w*1.02f) : (int)(-w*1.02f);
        final int lastEndOffset = (index > _currentPageIndex) ? (int)(-w*1.02f) : (int)(w*1.02f);

        // Both views are laid out full size and refreshed to the current time before they animate,
        // since both are visible during the slide.
        pv.layout(0, 0, w, h);
        pv.updateModels(currentTime);
        pv.invalidate();

        last.layout(0, 0, w, h);
        last.updateModels(currentTime);
        last.invalidate();

        // animation
        TranslateAnimation pvAnimation = new TranslateAnimation(pvStartOffset, 0, 0, 0);
        pvAnimation.setDuration(500);
        pvAnimation.setFillAfter(false);
        pvAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            // Only the incoming animation has a listener; the outgoing one shares its duration, so
            // this handles the end for both.
            @Override
            public void onAnimationEnd(Animation animation) {
                final int currentTime = currentRecordTime();

                if (paBuilder != null) {
                    paBuilder.setTimeEnd(currentTime);
                    getPackageData().pageAnisAdd(paBuilder.build());
                }

                // The index is updated before the delegate callbacks, so they read the new page.
                _currentPageIndex = index;

                // The old page is set to GONE rather than INVISIBLE once it has slid out.
                last.setVisibility(View.GONE);
                pv.update(currentTime);

                delegate().LWKUIPkeEditViewDidChangePage(LWKUIPkeEditView.this, index);
                delegate().LWKUIPkeEditViewActionDidChanged(LWKUIPkeEditView.this);

                if (listener != null)
                    listener.onChangeCompletion();
            }
        });

        TranslateAnimation lastAnimation = new TranslateAnimation(0, lastEndOffset, 0, 0);
        lastAnimation.setDuration(pvAnimation.getDuration());
        lastAnimation.setFillAfter(false);

        pv.startAnimation(pvAnimation);
        last.startAnimation(lastAnimation);
    }

    /**
     * When the page index stored in the data at the current time differs from the shown page, this
     * adds a zero-length page animation for the shown page at that time, so the data follows what
     * is on screen.
     */
    private void checkPageChangeStart() {
        int currentTime = currentRecordTime();
        int index = getPackageData().getPageIndexAtTime(currentTime);
        if (index != _currentPageIndex) {
            LuWeiKeVideo.SMPAniPage.Builder builder = LuWeiKeVideo.SMPAniPage.newBuilder();
            builder.setIndex(_currentPageIndex);
            builder.setTimeStart(currentTime);
            builder.setTimeEnd(currentTime);

            getPackageData().pageAnisAdd(builder.build());
        }
    }

    /**
     * Undo and redo state belong to the current page view only.
     */
    public boolean isCanUndo() {
        return currentPageView().isCanUndo();
    }

    /**
     * The cache is cleared before undoing so the strokes redraw from the restored data.
     */
    public void undo() {
        LWKUIPkeEditPageView pv = currentPageView();
        pv.getEditModelView().clearCachePath();
        pv.getEditModelView().setCanvasNeedRedraw();
        pv.undo();
        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    public boolean isCanRedo() {
        return currentPageView().isCanRedo();
    }

    public void redo() {
        LWKUIPkeEditPageView pv = currentPageView();
        pv.getEditModelView().clearCachePath();
        pv.getEditModelView().setCanvasNeedRedraw();
        pv.redo();
        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Gives the image the next ID by bumping the package's maximum ID, so IDs keep rising. It
     * places the image at the page-coordinate form of the view point, scaled by the drawing
     * coordinate's scale. The image is saved inside the action bracket.
     */
    public void addImage(Bitmap bitmap, PointF lpoint, float scale, int rotation) {
        final int time = currentRecordTime();

        final LWKPackageData pkeData = getPackageData();
        final LWKUIPkeEditPageView pv = currentPageView();
        final LWKPackage.SMDrawingCoordinate crd = pv.getCoordinate();
        final LWKPkeDPage page = pv.getPageData();
        final LWKPkeDImage image = new LWKPkeDImage(page);
        pkeData.setImageIDMax(pkeData.getImageIDMax() + 1);
        image.setImageID(pkeData.getImageIDMax());
        image.setOSImage(bitmap);

        LuWeiKeVideo.SMPAniImage ani = page.imageCreateAni(
                image, pv.getPointFromView(lpoint.x, lpoint.y), scale*crd.scale, rotation, time);

        pv.actionKeyBegin();
        image.saveOSImage();
        page.imageAdd(image, ani);
        pv.actionKeyEnd();

        pv.updateImages(time);

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Line scale follows pan speed, taking lineLen over timeSpan in seconds. The target is 1 at or
     * below 100 dp/s, 0.4 at or above 3000 dp/s, and linear between. The step toward it is capped
     * at 0.002 × lineLen. A zero timeSpan with a nonzero length gives an infinite speed and so the
     * 0.4 target.
     */
    private float panGetCurveLineScale(float curLineScale, float lineLen, float timeSpan, int[] count) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        final float panSpeed = lineLen/timeSpan;
        final float maxSpeed = 3000 * density;
        final float minSpeed = 100 * density;

        float lineScale = 1;
        if (panSpeed <= minSpeed)
            lineScale = 1;
        else if (panSpeed >= maxSpeed)
            lineScale = 0.4f;
        else
            lineScale = (1-0.4f)*(maxSpeed-panSpeed)/(maxSpeed-minSpeed) + 0.4f;

        // move towards the target scale by a step limited by the line length
        float offset = (lineScale >= curLineScale) ? 1 : (-1);
        // Worked case at density 2 (min 200, max 6000): lineLen 20 and timeSpan 0.01 give a speed
        // of 2000 and a target of about 0.814. From 0.7 the step is capped at 0.04, so the result
        // is 0.74.
        lineScale = Math.min(Math.abs(lineScale - curLineScale), 0.002f*lineLen) * offset +
                    curLineScale;

        // count[0] is the number of interpolation steps: one per 5 units of length, but no more
        // than the scale change divided by 0.05, and at least 1. In the case above, round(20/5) =
        // 4 and round(0.04/0.05) = 1, so count is 1.
        if (count != null && count.length > 0) {
            count[0] = Math.round(lineLen / 5);
            count[0] = Math.min(count[0], Math.round(Math.abs(curLineScale - lineScale) / 0.05f));
            count[0] = Math.max(count[0], 1);
        }

        return lineScale;
    }

    /**
     * Builds one drawable segment from the last three pan points. The width is the graphics
     * thickness times lineScale divided by the coordinate scale, with a floor of 1. Eraser mode
     * uses CLEAR so it wipes cached drawing, mark-pen mode uses SRC_OVER, and the pen keeps the
     * default.
     */
    private LWKUIPkeEditModelView.CachePath panCreatePath(LWKPkeDGraphics g, float lineScale, LWKUIPkeEditPageView pv) {
        LWKPackage.SMDrawingCoordinate crd = pv.getCoordinate();

        LWKUIPkeEditModelView.CachePath path = new LWKUIPkeEditModelView.CachePath();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(g.getThickness() * lineScale / crd.scale, 1));
        paint.setARGB(g.getColor()[3],
                g.getColor()[0],
                g.getColor()[1],
                g.getColor()[2]);
        if (_inputMode == IModeEraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (_inputMode == IModeMarkPen) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }
        path.setPaint(paint);
        // Mark pen and eraser draw straight segments from point 1 to point 2.
        if (_inputMode != IModePen)
        {
            path.moveTo(_panPoints[1].x, _panPoints[1].y);
            path.lineTo(_panPoints[2].x, _panPoints[2].y);
        }
        else
        {
            // The pen draws a quadratic curve from the midpoint of points 0 and 1 to the midpoint
            // of points 1 and 2, with point 1 as the control. Each segment therefore starts where
            // the previous one ended.
            PointF p0 = new PointF();
            PointF p2 = new PointF();
            LWKPackage.SMCGPointGetMidPoint(_panPoints[1], _panPoints[0], p0);
            LWKPackage.SMCGPointGetMidPoint(_panPoints[2], _panPoints[1], p2);
            path.moveTo(p0.x, p0.y);
            path.quadTo(_panPoints[1].x, _panPoints[1].y, p2.x, p2.y);
        }

        return path;
    }

    /**
     * Only a size change resizes the package pages and runs the base layout; layout passes at the
     * same size do nothing.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        if (w != _lastWidth || h != _lastHeight) {
            _lastWidth = w;
            _lastHeight = h;

            getPackage().changePageSize(w, h);
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Starts a stroke: it adds a new model at the pan's start point inside an action bracket and
     * gives it one graphics object. Stroke points are stored relative to that start point. Pen and
     * eraser replace the cached path, while mark pen adds a new one that pageViewPanChanged later
     * extends at index 0.
     */
    public void pageViewPanBegin(LWKUIPkeEditPageView pv, float curX, float curY, float beginX, float beginY, long timeStamp) {
        float ts =  timeStamp / 1000.0f;
        int time = currentRecordTime();

        LWKPkeDPage page = pv.getPageData();
        _inputModelForPan = new LWKPkeDModel(page);
        _inputModelForPan.init(null);
        PointF nLocation = pv.getPointFromView(beginX, beginY);
        PointF nPoint = pv.getPointFromView(curX, curY);

        pv.actionKeyBegin();
        page.modelAdd(_inputModelForPan, (int)nLocation.x, (int)nLocation.y, time);
        pv.actionKeyEnd();

        LWKPkeDGraphics g = new LWKPkeDGraphics(_inputModelForPan);
        g.init(null);

        // Zeroing the timestamp makes the first time span the whole event time in seconds. The
        // speed is therefore small and the target scale 1, reached from 0.7 in steps of at most
        // 0.002 × length.
        _panTimeStamp = 0;
        _panNPoint = nLocation;
        _panLineLen = LWKPackage.SMPointGetLength(nPoint, _panNPoint);
        // All three window points start at the begin point, and point 2 then moves to the current
        // point, so the first segment runs from start to current.
        pv.getPointToView(nLocation.x, nLocation.y, _panPoints[0]);
        _panPoints[1].x = _panPoints[2].x = _panPoints[0].x;
        _panPoints[1].y = _panPoints[2].y = _panPoints[0].y;
        pv.getPointToView(nPoint.x, nPoint.y, _panPoints[2]);

        switch (_inputMode) {
            case IModePen:
            {
                g.setType(LuWeiKeVideo.SMPGraphics.TYPE.TTouchCurves_VALUE);
                g.setThickness(page.modelThickness(_inputPen.getThickness()));
                g.setColor(_inputPen.getColor());

                float lineScale = panGetCurveLineScale(0.7f, _panLineLen, ts-_panTimeStamp, null);
                // The start point is added twice so the first curve segment has matching points 0
                // and 1.
                g.touchCurvesAdd(0, 0, time, lineScale);
                g.touchCurvesAdd(0, 0, time, lineScale);
                g.touchCurvesAdd((int) (nPoint.x - nLocation.x), (int)(nPoint.y-nLocation.y), time, lineScale);

                LWKUIPkeEditModelView.CachePath path = panCreatePath(g, lineScale, pv);
                pv.getEditModelView().applyCachePath(path);
                break;
            }

            case IModeMarkPen:
            {
                g.setType(LuWeiKeVideo.SMPGraphics.TYPE.TTouchLines_VALUE);
                g.setThickness(page.modelThickness(_inputPen.getThickness()));
                g.setColor(_inputPen.getColor());
                g.touchLineAdd(0, 0, time);
                g.touchLineAdd((int)(nPoint.x-nLocation.x), (int)(nPoint.y-nLocation.y), time);

                LWKUIPkeEditModelView.CachePath path = panCreatePath(g, 1, pv);
                pv.getEditModelView().addCachePath(path);
                break;
            }

            case IModeEraser:
            {
                g.setType(LuWeiKeVideo.SMPGraphics.TYPE.TTouchLines_VALUE);
                g.setThickness(page.modelThickness(_inputEraser.getThickness()));
                g.setColor(0, 0, 0, 0);
                g.touchLineAdd(0, 0, time);
                g.touchLineAdd((int)(nPoint.x-nLocation.x), (int)(nPoint.y-nLocation.y), time);

                LWKUIPkeEditModelView.CachePath path = panCreatePath(g, 1, pv);
                pv.getEditModelView().applyCachePath(path);
                break;
            }
        }

        // The graphics is added after its first points; pageViewPanChanged reads it back as
        // graphics 0.
        _inputModelForPan.graphicsAdd(g);

        pv.getEditModelView().update(time);
        // Saved so that the next event measures length and time from this point.
        _panTimeStamp = ts;
        _panNPoint = nPoint;

    }

    /**
     * Continues the stroke begun by pageViewPanBegin and throws if no pan began. Length and speed
     * are measured from the previous event's point, and all new points are stored relative to the
     * begin point.
     */
    public void pageViewPanChanged(LWKUIPkeEditPageView pv, float curX, float curY, float beginX, float beginY, long timeStamp) {
        float ts =  timeStamp / 1000.0f;
        int time = currentRecordTime();

        LWKPkeDGraphics g = _inputModelForPan.getGraphics().get(0);
        PointF nLocation = pv.getPointFromView(beginX, beginY);
        PointF nPoint = pv.getPointFromView(curX, curY);
        float lineLen = LWKPackage.SMPointGetLength(_panNPoint, nPoint);

        switch (_inputMode) {
            case IModePen:
            {
                // Starts from the line scale stored with the last curve point, so the thickness
                // changes smoothly across events.
                LuWeiKeVideo.SMPGraphics.TouchCurves last = g.touchCurveAtIndex(g.touchCurveCount()-1);
                int[] count = {0};
                float lineScale = panGetCurveLineScale(last.getLineScale(), lineLen, ts - _panTimeStamp, count);

                // The move is split into count steps. With count 4, the rates are 0.25, 0.5, 0.75
                // and 1, each adding a rounded point and an interpolated scale and drawing one
                // curve segment.
                for (int i = 1; i <= count[0]; i++) {
                    float rate = (float)i / count[0];
                    float x = LWKPackage.GAFMathInterpolationLinear(rate, _panNPoint.x, nPoint.x);
                    x = Math.round(x);
                    float y = LWKPackage.GAFMathInterpolationLinear(rate, _panNPoint.y, nPoint.y);
                    y = Math.round(y);

                    float pls = LWKPackage.GAFMathInterpolationLinear(rate, last.getLineScale(), lineScale);

                    g.touchCurvesAdd((int)(x-nLocation.x), (int)(y-nLocation.y), time, pls);

                    // Shifts the three-point window so the next segment curves through the last
                    // point.
                    _panPoints[0].x = _panPoints[1].x;
                    _panPoints[0].y = _panPoints[1].y;
                    _panPoints[1].x = _panPoints[2].x;
                    _panPoints[1].y = _panPoints[2].y;
                    pv.getPointToView(x, y, _panPoints[2]);

                    LWKUIPkeEditModelView.CachePath path = panCreatePath(g, pls, pv);
                    pv.getEditModelView().applyCachePath(path);
                }

                break;
            }

            case IModeMarkPen:
            {
                g.touchLineAdd((int)(nPoint.x-nLocation.x), (int)(nPoint.y-nLocation.y), time);

                _panPoints[0].x = _panPoints[1].x;
                _panPoints[0].y = _panPoints[1].y;
                _panPoints[1].x = _panPoints[2].x;
                _panPoints[1].y = _panPoints[2].y;
                pv.getPointToView(nPoint.x, nPoint.y, _panPoints[2]);

                LWKUIPkeEditModelView.CachePath path = panCreatePath(g, 1, pv);
                // Extends the path that pageViewPanBegin added at cache index 0 instead of adding
                // a new one.
                pv.getEditModelView().getCachePath(0).addPath(path);
                break;
            }

            case IModeEraser:
            {
                g.touchLineAdd((int)(nPoint.x-nLocation.x), (int)(nPoint.y-nLocation.y), time);

                _panPoints[0].x = _panPoints[1].x;
                _panPoints[0].y = _panPoints[1].y;
                _panPoints[1].x = _panPoints[2].x;
                _panPoints[1].y = _panPoints[2].y;
                pv.getPointToView(nPoint.x, nPoint.y, _panPoints[2]);

                LWKUIPkeEditModelView.CachePath path = panCreatePath(g, 1, pv);
                pv.getEditModelView().applyCachePath(path);
                break;
            }
        }

        // The values stored here feed the next event's speed and interpolation.
        pv.getEditModelView().update(time);
        _panTimeStamp = ts;
        _panNPoint = nPoint;
        _panLineLen = lineLen;
    }

    /**
     * The stroke data already sits in the page model. Ending drops the working model, clears the
     * cached paths and redraws from the data.
     */
    public void pageViewPanEnd(LWKUIPkeEditPageView pv, float curX, float curY, float beginX, float beginY, long timeStamp) {
        _inputModelForPan = null;
        pv.getEditModelView().clearCachePath();
        pv.getEditModelView().setCanvasNeedRedraw();
        pv.getEditModelView().invalidate();

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    /**
     * Draws a dot as its own model, with two identical points at the tap location. The mark pen
     * uses the pen's settings here, and the eraser uses a zero color at eraser thickness.
     */
    public void pageViewTap(LWKUIPkeEditPageView pv, float x, float y) {
        int time = currentRecordTime();

        LWKPkeDPage page = pv.getPageData();
        LWKPkeDModel modelData = new LWKPkeDModel(page);
        modelData.init(null);
        PointF nLocation = pv.getPointFromView(x, y);

        pv.actionKeyBegin();
        page.modelAdd(modelData, (int)nLocation.x, (int)nLocation.y, time);
        pv.actionKeyEnd();

        LWKPkeDGraphics g = new LWKPkeDGraphics(modelData);
        g.init(null);
        g.setType(LuWeiKeVideo.SMPGraphics.TYPE.TTouchLines_VALUE);

        if (_inputMode == IModePen || _inputMode == IModeMarkPen)
        {
            g.setThickness(page.modelThickness(_inputPen.getThickness()));
            g.setColor(_inputPen.getColor());
        }
        else if (_inputMode == IModeEraser)
        {
            g.setThickness(page.modelThickness(_inputEraser.getThickness()));
            g.setColor(0, 0, 0, 0);
        }

        g.touchLineAdd(0, 0, time);
        g.touchLineAdd(0, 0, time);

        modelData.graphicsAdd(g);

        pv.getPointToView(nLocation.x, nLocation.y, _panPoints[0]);
        _panPoints[1].x = _panPoints[2].x = _panPoints[0].x;
        _panPoints[1].y = _panPoints[2].y = _panPoints[0].y;
        // Nudging point 2 by 0.001 keeps the drawn segment from having zero length.
        _panPoints[2].x += 0.001f;

        LWKUIPkeEditModelView.CachePath path = panCreatePath(g, 1, pv);
        pv.getEditModelView().applyCachePath(path);
        pv.getEditModelView().update(time);

        delegate().LWKUIPkeEditViewActionDidChanged(this);
    }

    // accessors
    private Delegate delegate() {
        return _delegate.get();
    }

    public int getCurrentPageIndex() {
        return _currentPageIndex;
    }

    public int totalRecordTime() {
        return TOTAL_TIME;
    }

    public int getInputMode() {
        return _inputMode;
    }

    /**
     * No range check is made; the mode is read by each later pan and tap event.
     */
    public void setInputMode(int mode) {
        _inputMode = mode;
    }

    /**
     * Returns the live pen, so changes take effect on the next stroke.
     */
    public IPen getInputPen() {
        return _inputPen;
    }

    public IEraser getInputEraser() {
        return _inputEraser;
    }

    /**
     * The cast relies on the page views being LWKUIPkeEditPageView, the type that createPageView
     * returns.
     */
    private LWKUIPkeEditPageView currentPageView() {
        return (LWKUIPkeEditPageView)getPageViews().get(_currentPageIndex);
    }

    /**
     * Called by changePage after the slide ends and the delegate has been told.
     */
    static public interface OnChangePageListener {
        void onChangeCompletion();
    }
}
