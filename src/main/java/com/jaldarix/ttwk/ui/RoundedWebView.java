/*
 * A web view whose page is clipped to rounded corners and kept from scrolling. Each size change
 * rebuilds a rounded-rectangle path with a 10dp radius. Each draw paints that path over the page
 * with a clearing paint, so the corner areas outside the rectangle become transparent.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.jaldarix.engine.DensityUtil;

@SuppressWarnings("unused")
public class RoundedWebView extends WebView
{
    private Context context;
    private int width;
    private int height;
    private int radius;
    private Path path = new Path();
    private Paint paint = new Paint();

    public RoundedWebView(Context context) {
        super(context);
        initialize(context);
    }

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RoundedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @SuppressWarnings("deprecation")
    private void initialize(Context context)
    {
        this.context = context;

        // Software rendering is needed here, because the shadow layer on a filled path and the
        // CLEAR transfer mode below only take effect on a software layer.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Inverse fill makes the path cover everything outside the rounded rectangle, which is
        // exactly the corner area to erase.
        path.setFillType(Path.FillType.INVERSE_WINDING);

        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setShadowLayer(DensityUtil.dip2px(context, 4), 0, 0, Color.DKGRAY);
        // CLEAR wipes the pixels under the path, so the transparent colour only matters for the
        // shadow's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // The radius is recomputed on each resize but depends only on density, so it is always
        // 10dp.
        radius = DensityUtil.dip2px(context, 10);
        path.reset();
        path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Any requested offset is dropped and the view is pinned at 0,0, so page content never
        // scrolls inside the view.
        super.scrollTo(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // Returning false without calling super turns off overscroll handling completely.
        return false;
    }
}
