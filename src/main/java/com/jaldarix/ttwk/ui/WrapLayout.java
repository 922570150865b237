package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not fit
 * the width; rows are top-aligned. Its height wraps the rows.
 */
public class WrapLayout extends ViewGroup {
    private int _horizontalSpacing;
    private int _verticalSpacing;

    public WrapLayout(Context context) {
        super(context);
    }

    public WrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHorizontalSpacing(int px) {
        _horizontalSpacing = px;
        requestLayout();
    }

    public void setVerticalSpacing(int px) {
        _verticalSpacing = px;
        requestLayout();
    }

    /**
     * Places the measured children in rows no wider than maxWidth (between the paddings), laying
     * them out when layout is true. Returns the width of the widest row and the height of all rows.
     */
    private int[] placeChildren(int maxWidth, boolean layout) {
        int left = getPaddingLeft();
        int x = left, y = getPaddingTop();
        int rowHeight = 0, usedWidth = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (!rowEmpty && x + _horizontalSpacing + w > left + maxWidth) {
                x = left;
                y += rowHeight + _verticalSpacing;
                rowHeight = 0;
                rowEmpty = true;
            }
            if (!rowEmpty) x += _horizontalSpacing;
            if (layout) child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
            usedWidth = Math.max(usedWidth, x - left);
            rowEmpty = false;
        }
        return new int[] {usedWidth, y + rowHeight - getPaddingTop()};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2 : widthSize - paddingH;

        measureChildren(MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), widthMode == MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int[] size = placeChildren(maxWidth, false);

        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : size[0] + paddingH;
        if (widthMode == MeasureSpec.AT_MOST) width = Math.min(width, widthSize);
        int height = resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren(r - l - getPaddingLeft() - getPaddingRight(), true);
    }
}
