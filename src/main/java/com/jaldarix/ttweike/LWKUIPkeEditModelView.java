/*
 * Draws the model layer plus an overlay of pending paths. Each frame either repaints fully through
 * the superclass when a redraw is flagged, or blits the superclass bitmap; it then clears a second
 * bitmap of the same size, draws every cached path onto it and composites it on top.
 * applyCachePath draws a path into the base canvas and clearCachePath empties the overlay list, so
 * callers commit a path with those two calls.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

// 模型视图
public final class LWKUIPkeEditModelView extends LWKUIPkeModelView
{

    private List<CachePath> _cachePaths;
    private Bitmap _cacheBitmap;
    private Canvas _cacheCanvas;
    private boolean _canvasNeedsRedraw;

    public LWKUIPkeEditModelView(Context ctx)
    {
        super(ctx);
        _cachePaths = new ArrayList<>(4);
    }
    @Override
    public void draw(Canvas canvas)
    {
        int w = this.getWidth();
        int h = this.getHeight();
        if(w <= 0 || h <= 0) {
            return ;
        }
        if (_canvasNeedsRedraw) {
            _canvasNeedsRedraw = false;
            super.draw(canvas);
        }
        else {
            canvas.drawBitmap(getBitmap(), 0, 0, null);
        }

        // Relies on checkBitmap having created _cacheCanvas; the overlay is rebuilt from the whole
        // list every frame, so after clearCachePath nothing of it is drawn.
        if(_cachePaths.size() > 0) {
            // 清除缓存画布后重绘缓存路径
            _cacheCanvas.save();
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            _cacheCanvas.drawPaint(paint);
            _cacheCanvas.restore();
            for(int index  = 0; index < _cachePaths.size(); index ++){
                CachePath item = _cachePaths.get(index);
                _cacheCanvas.drawPath(item, item.getPaint());
            }
            canvas.drawBitmap(_cacheBitmap, 0, 0, null);
        }
    }

    /**
     * Reallocates the overlay only when the size changes, then flags a full redraw so the next
     * draw repaints through the superclass instead of blitting a stale bitmap.
     */
    @Override
    protected void checkBitmap(int w, int h)
    {
        super.checkBitmap(w,h);
        if(w <= 0 || h <= 0) {
            return;
        }
        if(_cacheBitmap == null || _cacheBitmap.getWidth() != w || _cacheBitmap.getHeight() != h) {
            _cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            _cacheCanvas = new Canvas();
            _cacheCanvas.setBitmap(_cacheBitmap);
            _canvasNeedsRedraw = true;
        }
    }
    public void setCanvasNeedRedraw()
    {
        _canvasNeedsRedraw = true;
    }

    public int getCachePathCount()
    {
        return _cachePaths.size();
    }

    public CachePath getCachePath(int index)
    {
        return _cachePaths.get(index);
    }


    public void addCachePath(CachePath item)
    {
        _cachePaths.add(item);
    }
    /**
     * Draws the path once into the canvas from getCanvas() without touching the overlay list, and
     * does nothing while that canvas is null.
     */
    public void applyCachePath(CachePath item)
    {
        if(getCanvas() != null) {
            getCanvas().save();
            getCanvas().drawPath(item, item.getPaint());
            getCanvas().restore();
        }
    }
    public void clearCachePath()
    {
        _cachePaths.clear();
    }

    /**
     * The cast throws ClassCastException unless this view's parent is an LWKUIPkeEditPageView.
     */
    public LWKUIPkeEditPageView getEditParent() {
        return (LWKUIPkeEditPageView)getParent();
    }

    /**
     * A Path that carries the Paint it is drawn with; set the paint before the path reaches draw
     * or applyCachePath.
     */
    public static class CachePath extends Path {
        public CachePath() {
        }

        public CachePath(Path src) {
            super(src);
        }
        public Paint getPaint() {
            return paint;
        }

        public void setPaint(Paint value) {
            paint = value;
        }

        private Paint paint;

    }
}
