/*
 * Draws a translucent dark rounded-rectangle bubble behind its child, with a triangular pointer on
 * the edge that setSiteMode picks and at the place along that edge that setOffset picks.
 * setSiteMode pads only the pointer's edge, by the pointer size, so the child sits inside the body
 * rectangle and the triangle fills that padding strip. onDraw rebuilds one shared Path on every
 * pass from the current size, padding, mode and offset, and then fills it.
 */
package com.jaldarix.ttwk.ui.popup_menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.jaldarix.engine.DensityUtil;

/**
 * A dark rounded bubble around its child with a bulge on one edge. The site mode names that edge:
 * 0 left, 1 top, 2 right, 3 bottom. The offset is where the bulge sits along the edge, from its
 * left (top and bottom edges) or top (left and right edges).
 */
public class PopLayout extends FrameLayout {
    public static final int SITE_LEFT = 0;
    public static final int SITE_TOP = 1;
    public static final int SITE_RIGHT = 2;
    public static final int SITE_BOTTOM = 3;

    /**
     * Any value other than 0, 1 or 2 is drawn as the bottom case by the switch's default branch,
     * but gets no padding from setSiteMode.
     */
    private int _siteMode = SITE_BOTTOM;
    private int _offset;
    private final int _bulgeSize;
    private final int _radius;
    private final Paint _paint;
    private final Path _path = new Path();

    public PopLayout(Context context) {
        super(context);
        _bulgeSize = DensityUtil.dip2px(context, 8);
        _radius = DensityUtil.dip2px(context, 4);
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setColor(Color.argb(230, 51, 51, 51));
        // A ViewGroup skips its own onDraw unless this is cleared, and without it the bubble would
        // never be painted.
        setWillNotDraw(false);
        setSiteMode(SITE_BOTTOM);
    }

    public void setSiteMode(int siteMode) {
        _siteMode = siteMode;
        // The bulge takes room on its edge, outside the child.
        setPadding(siteMode == SITE_LEFT ? _bulgeSize : 0, siteMode == SITE_TOP ? _bulgeSize : 0,
                siteMode == SITE_RIGHT ? _bulgeSize : 0, siteMode == SITE_BOTTOM ? _bulgeSize : 0);
        invalidate();
    }

    public void setOffset(int px) {
        _offset = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), s = _bulgeSize;
        // The body is the view minus its padding, so it already leaves out the strip that
        // setSiteMode reserved for the pointer.
        RectF body = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        _path.reset();
        _path.addRoundRect(body, _radius, _radius, Path.Direction.CW);
        boolean horizontalEdge = _siteMode == SITE_TOP || _siteMode == SITE_BOTTOM;
        // Clamps the pointer's centre so the whole triangle, s to each side, stays on the body
        // edge; on a bottom edge with body.left 0, body.right 200 and s 8, an offset of 3 becomes
        // 8 and an offset of 500 becomes 192.
        float min = (horizontalEdge ? body.left : body.top) + s;
        float max = (horizontalEdge ? body.right : body.bottom) - s;
        float at = Math.max(min, Math.min(_offset, max));
        switch (_siteMode) {
            case SITE_LEFT:
                _path.moveTo(body.left, at - s);
                // The tip reaches the view's outer edge at x 0, so the triangle spans the whole
                // padding strip of width s.
                _path.lineTo(0, at);
                _path.lineTo(body.left, at + s);
                break;
            case SITE_TOP:
                _path.moveTo(at - s, body.top);
                _path.lineTo(at, 0);
                _path.lineTo(at + s, body.top);
                break;
            case SITE_RIGHT:
                _path.moveTo(body.right, at - s);
                _path.lineTo(w, at);
                _path.lineTo(body.right, at + s);
                break;
            default:
                _path.moveTo(at - s, body.bottom);
                _path.lineTo(at, h);
                _path.lineTo(at + s, body.bottom);
                break;
        }
        _path.close();
        // The triangle is a second subpath of the same path, filled together with the rounded body
        // in one draw call and one colour.
        canvas.drawPath(_path, _paint);
        super.onDraw(canvas);
    }
}
