/*
 * ViewGroup that stacks an image view under a model view, both sized to fill it, and drives them
 * with a shared play time in milliseconds. reset binds page data, sets the background and creates
 * each child once; it must run before update, updateModels or updateImages, which use the
 * children. update lays both children out at full size and passes them the time, and onLayout
 * calls it only when the bounds changed.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

public class LWKUIPkePageView extends ViewGroup {
	private LWKUIPkeImageView _imageView;
	private LWKUIPkeModelView _modelView;

	private LWKPkeDPage _pageData;
	private int _curTime;

	// 功能：改变parent中child的index
	// index：原来的index
	// indexTo：改变为的index
	public static void ChangeChildIndex(ViewGroup parent, int index,
			int indexTo) {
		if (index == indexTo) {
			return;
		}
		View view = parent.getChildAt(index);
		if (view != null) {
			parent.removeViewAt(index);
			// Removing the child shifts later children down by one, so a forward move inserts at
			// indexTo - 1: with [A,B,C,D], moving index 1 to 3 gives [A,C,B,D], placing B before
			// the child that was at 3.
			if (index < indexTo) {
				parent.addView(view, indexTo - 1);
			} else {
				parent.addView(view, indexTo);
			}
		}
	}

	// child：要移动的子view
	// indexTo：改变为的index
	public static void ChangeChildIndex(ViewGroup parent, View child,
			int indexTo) {
		int index;
		index = parent.indexOfChild(child);
		if (index >= 0) {
			ChangeChildIndex(parent, index, indexTo);
		}
	}

	public static void ChangeChildIndexWithStep(ViewGroup parent, View child,
			int step) {
		int index;
		index = parent.indexOfChild(child);
		if (index >= 0) {
			// step is relative, e.g. -1 moves the child one place earlier in the drawing order.
			ChangeChildIndex(parent, index, index + step);
		}
	}

	public LWKUIPkePageView(Context context) {
		super(context);

		setBackgroundColor(Color.WHITE);
	}

	protected LWKUIPkeModelView createModelView(Context context) {
		return new LWKUIPkeModelView(context);
	}

	public void reset(LWKPkeDPage pageData, int curTime) {
		_pageData = pageData;
		_curTime = curTime;

		updateBackground();

		if (_imageView == null) {
			_imageView = new LWKUIPkeImageView(getContext());
			// Added before the model view, so models draw over images.
			addView(_imageView);
		}
		_imageView.reset(_pageData, curTime);

		if (_modelView == null) {
			_modelView = createModelView(getContext());
			addView(_modelView);
		}
		_modelView.reset(_pageData, curTime);
	}

	// 功能：根据curTime更新图片、模型
	// curTime：播放到的时间，单位毫秒
	public void update(int curTime) {
		_curTime = curTime;
		int w = getWidth();
		int h = getHeight();

		_imageView.layout(0, 0, w, h);
		_imageView.update(_curTime);

		_modelView.layout(0, 0, w, h);
		_modelView.update(_curTime);
	}

	// 功能：更新背景色或背景图，背景由parent设计
	public void updateBackground() {
		Bitmap bgImg = _pageData.getParent().getPageBGDOSImage();
		if (bgImg != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bgImg);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.setDither(true);
			setBackground(drawable);
		} else {
			int[] argb = _pageData.getParent().getPageBGDColor();
			setBackground(null);
			// The color array is read as red, green and blue at 0 to 2 and alpha at 3.
			setBackgroundColor(Color.argb(argb[3], argb[0], argb[1], argb[2]));
		}
	}

	public void updateModels(int curTime) {
		_modelView.update(curTime);
	}

	public void updateImages(int curTime) {
		_imageView.update(curTime);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			update(_curTime);
		}
	}

	public LWKPkeDPage getPageData() {
		return _pageData;
	}

	public LWKUIPkeModelView getModelView() {
		return _modelView;
	}

	public LWKUIPkeImageView getImageView() {
		return _imageView;
	}
}
