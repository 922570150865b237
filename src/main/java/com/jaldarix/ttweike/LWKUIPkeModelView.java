/*
 * View that draws a page's models into an offscreen bitmap the size of the view and then copies
 * that bitmap onto the screen canvas. onSizeChanged sizes the bitmap, reset binds page data and
 * time, update changes the time and requests a redraw, and draw clears, repaints and copies.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

public class LWKUIPkeModelView extends View {
	private LWKPkeDPage _pageData;
	private int _curTime;

	private Bitmap _bitmap;
	private Canvas _canvas;
	private RectF _canvasRC;
	private Paint _clearPaint;

	public LWKUIPkeModelView(Context context) {
		super(context);
	}

	public void reset(LWKPkeDPage pageData, int curTime) {
		_pageData = pageData;
		_curTime = curTime;
	}

	public void update(int curTime) {
		_curTime = curTime;

		invalidate();
	}

	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		checkBitmap(w, h);
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Nothing is drawn until reset has bound page data and a nonzero size has created the
		// bitmap.
		if (_pageData == null || _canvas == null) {
			return;
		}

		_canvas.save();
		if (_clearPaint == null) {
			_clearPaint = new Paint();
			_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		// CLEAR mode wipes every pixel to transparent so the previous frame's models don't remain.
		_canvas.drawPaint(_clearPaint);
		_canvas.restore();

		_pageData.draw(_canvas, _canvasRC, _curTime);

		canvas.drawBitmap(_bitmap, 0, 0, null);
	}

	protected void checkBitmap(int w, int h) {
		// Zero or negative sizes keep the existing bitmap, or none.
		if (w <= 0 || h <= 0) {
			return;
		}

		if (_bitmap == null || (_bitmap.getWidth() != w || _bitmap.getHeight() != h)) {
			_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			_canvas = new Canvas();
			_canvas.setBitmap(_bitmap);

			if (_canvasRC == null) {
				_canvasRC = new RectF();
			}
			_canvasRC.set(0, 0, w, h);
		}
	}

	protected Canvas getCanvas() {
		return _canvas;
	}

	protected Bitmap getBitmap() {
		return _bitmap;
	}
}
