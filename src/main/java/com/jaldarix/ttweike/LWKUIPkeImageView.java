/*
 * View that draws a page's images for a given time: reset binds page data and calls loadOSImage on
 * each image, update stores a new time and requests a redraw, and draw asks the page data to paint
 * over the whole view.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class LWKUIPkeImageView extends View {
	private LWKPkeDPage _pageData;
	private int _curTime;

	public LWKUIPkeImageView(Context context) {
		super(context);
	}

	public void reset(LWKPkeDPage pageData, int curTime) {
		_pageData = pageData;
		_curTime = curTime;

		// 载入页面中的图片数据
		List<LWKPkeDImage> images = _pageData.getImages();
		for (int i = 0; i < images.size(); i++) {
			images.get(i).loadOSImage();
		}
	}

	public void update(int curTime) {
		_curTime = curTime;

		invalidate();
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (_pageData != null) {
			RectF rc = new RectF(0, 0, getWidth(), getHeight());
			_pageData.drawImage(canvas, rc, _curTime);
		}
	}
}
