/*
 * Image button that can draw an extra bitmap on top of its normal image, recolored to a single
 * color. setMaskImage decodes a resource into a mutable ARGB_8888 copy. setMaskImageColor paints
 * that copy in place with SRC_IN, which keeps each pixel's alpha and replaces its color. onDraw
 * draws the copy at the top-left corner after the button.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class MaskImageButton extends AppCompatImageButton {
    private Bitmap _maskImage;

    public MaskImageButton(Context context) {
        super(context);
    }

    public MaskImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_maskImage != null) {
            canvas.drawBitmap(_maskImage, 0, 0, null);
        }
    }

    public void setMaskImage(int resId) {
        _maskImage = BitmapFactory.decodeResource(getResources(), resId);
        // A Canvas needs a mutable bitmap, so the decoded one is copied as mutable.
        _maskImage = _maskImage.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setMaskImageColor(int color) {
        // Needs setMaskImage to have run first. The bitmap itself is recolored, so repeated calls
        // recolor the same shape.
        Canvas cs = new Canvas(_maskImage);
        cs.drawColor(color, PorterDuff.Mode.SRC_IN);
        invalidate();
    }
}
