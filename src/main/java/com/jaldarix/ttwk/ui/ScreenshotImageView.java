/*
 * An image view that sizes itself to a 16:9 box when the parent fixes only one side. It keeps the
 * parent's sizes when both sides are exact or both are unspecified, and it throws for any other
 * mix of measure modes.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ScreenshotImageView extends android.support.v7.widget.AppCompatImageView
{
    public ScreenshotImageView(Context context) {
        super(context);
    }

    public ScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenshotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        boolean containerSizedWidth = widthMode == MeasureSpec.EXACTLY;
        boolean containerSizedHeight = heightMode == MeasureSpec.EXACTLY;
        // When both sides are exact, the parent's sizes are used unchanged and the ratio is not
        // enforced.
        if (containerSizedWidth && containerSizedHeight) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        } else if (containerSizedWidth) {
            // Only the width is fixed, so the height is width × 9/16 rounded to the nearest pixel;
            // for example, 1080 gives 607.5 + 0.5, which becomes 608.
            int height = (int) (widthSize * 9 / 16.f + 0.5f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (containerSizedHeight) {
            // Only the height is fixed, so the width is height × 16/9 rounded; for example, 180
            // gives 320 + 0.5, which becomes 320.
            int width = (int) (heightSize * 16 / 9.0 + 0.5);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (widthMode == MeasureSpec.UNSPECIFIED &&
                   heightMode == MeasureSpec.UNSPECIFIED) {
            // With no constraint on either side, the given sizes are taken as exact without
            // applying the ratio.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        } else {
            // A side that is only an upper bound, with no exact side to derive from, cannot be
            // fitted to 16:9, so measuring fails.
            throw new RuntimeException("无法设定宽高比");
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
