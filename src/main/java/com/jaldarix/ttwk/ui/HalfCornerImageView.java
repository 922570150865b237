/*
 * Image view that clips its picture to a rectangle rounded at its two right-hand corners and
 * outlines that shape with a 1dp light gray stroke. onSizeChanged rebuilds the shape for the
 * view's full bounds. onDraw replaces the default drawing: it applies the clip, then the image
 * matrix and the drawable, then the outline.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.jaldarix.engine.DensityUtil;

public class HalfCornerImageView extends AppCompatImageView {

    private RectF mRoundRect = new RectF();
    /**
     * Rebuilt on each size change and shared by both the clip and the outline, so the two always
     * follow the same shape.
     */
    private Path mPath = new Path();
    private Paint mPaint;

    public HalfCornerImageView(Context context) {
        super(context);
        init();
    }

    public HalfCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HalfCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.argb(0xff, 0xc5, 0xc5, 0xc5));
        mPaint.setStrokeWidth(DensityUtil.dip2px(getContext(), 1));
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 在OnSizeChanged事件里初始化要绘制的圆角弧线的Path
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRoundRect.set(0, 0, w, h);
        mPath.reset();
        float r = DensityUtil.dip2px(getContext(), 10);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the right corners are rounded, each with a 10dp radius.
        float[] radii = {0, 0, r, r, r, r, 0, 0};
        mPath.addRoundRect(mRoundRect, radii, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // Without a drawable, or with one of zero intrinsic size, nothing is drawn, not even the
        // outline.
        if (drawable == null) {
            return;
        }

        if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }

        canvas.save();
        canvas.clipPath(mPath);
        // The inner save scopes the image matrix, so after its restore the outline is drawn in
        // view coordinates. The outer save keeps the clip in place for both.
        canvas.save();
        Matrix imageMatrix = getImageMatrix();
        if (imageMatrix != null) {
            canvas.concat(imageMatrix);
        }
        drawable.draw(canvas);
        canvas.restore();
        // The clip is still active here, so the half of the stroke that lies outside the path is
        // cut off.
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }
}
