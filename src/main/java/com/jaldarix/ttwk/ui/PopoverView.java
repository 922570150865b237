package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaldarix.engine.DensityUtil;

/**
 * A popover: a white bubble holding a content view, with an arrow pointing at an anchor view. It is
 * shown as a full-size overlay over the activity's content; a touch outside the bubble cancels it.
 * The int given to the constructors is the content's layout. Arrow directions are bit flags: 1 up
 * (the bubble below the anchor), 2 down (above it), 4 left (right of it), 8 right (left of it);
 * the first allowed one that fits is used.
 */
public class PopoverView extends FrameLayout {
    public static final int ARROW_UP = 1;
    public static final int ARROW_DOWN = 2;
    public static final int ARROW_LEFT = 4;
    public static final int ARROW_RIGHT = 8;

    private View _contentView;
    private Point _contentSize;
    private View _anchorView;
    private int _arrowDirections;

    private final Rect _bubbleRect = new Rect();
    private final Path _bubblePath = new Path();
    private Paint _fillPaint;
    private Paint _borderPaint;
    private int _padding;
    private int _arrowSize;
    private int _cornerRadius;

    public PopoverView(Context context, int layoutResId) {
        this(context, null, 0, layoutResId);
    }

    public PopoverView(Context context, AttributeSet attrs, int layoutResId) {
        this(context, attrs, 0, layoutResId);
    }

    public PopoverView(Context context, AttributeSet attrs, int defStyleAttr, int layoutResId) {
        super(context, attrs, defStyleAttr);
        init(LayoutInflater.from(context).inflate(layoutResId, this, false));
    }

    public PopoverView(Context context, View contentView) {
        this(context, null, 0, contentView);
    }

    public PopoverView(Context context, AttributeSet attrs, View contentView) {
        this(context, attrs, 0, contentView);
    }

    public PopoverView(Context context, AttributeSet attrs, int defStyleAttr, View contentView) {
        super(context, attrs, defStyleAttr);
        init(contentView);
    }

    private void init(View contentView) {
        _contentView = contentView;
        addView(contentView);
        _padding = DensityUtil.dip2px(getContext(), 4);
        _arrowSize = DensityUtil.dip2px(getContext(), 10);
        _cornerRadius = DensityUtil.dip2px(getContext(), 6);
        _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _fillPaint.setColor(Color.WHITE);
        _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setColor(Color.LTGRAY);
        setWillNotDraw(false);
        setClickable(true);
    }

    public View getContentView() {
        return _contentView;
    }

    /** The content's size in the bubble; without it the content takes its own measured size. */
    public void setContentSizeForViewInPopover(Point size) {
        _contentSize = new Point(size);
        requestLayout();
    }

    /** Shows the popover over the anchor's activity content (android.R.id.content). */
    public void showPopoverAtRootContent(View anchor, int arrowDirections, boolean animated) {
        ViewGroup root = anchor.getRootView().findViewById(android.R.id.content);
        _anchorView = anchor;
        _arrowDirections = (arrowDirections & 15) != 0 ? arrowDirections : 15;
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }

    /** Takes the popover off the screen at once, so that no later touch reaches it. */
    public void dissmissPopover(boolean animated) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            animate().cancel();
            parent.removeView(this);
        }
    }

    /** A touch outside the bubble: the popover dismisses itself. */
    protected void onTouchCancel() {
        dissmissPopover(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no content view took stop here; a press outside the bubble cancels.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !_bubbleRect.contains((int) event.getX(), (int) event.getY())) {
            onTouchCancel();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (_contentSize != null) {
            _contentView.measure(MeasureSpec.makeMeasureSpec(_contentSize.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_contentSize.y, MeasureSpec.EXACTLY));
        } else {
            _contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        int bw = _contentView.getMeasuredWidth() + 2 * _padding;
        int bh = _contentView.getMeasuredHeight() + 2 * _padding;

        // The anchor's rect in this view's coordinates.
        int[] anchorPos = new int[2], selfPos = new int[2];
        Rect anchorRect = new Rect();
        if (_anchorView != null) {
            _anchorView.getLocationInWindow(anchorPos);
            getLocationInWindow(selfPos);
            anchorRect.left = anchorPos[0] - selfPos[0];
            anchorRect.top = anchorPos[1] - selfPos[1];
            anchorRect.right = anchorRect.left + _anchorView.getWidth();
            anchorRect.bottom = anchorRect.top + _anchorView.getHeight();
        } else {
            anchorRect.set(width / 2, height / 2, width / 2, height / 2);
        }

        // Room for the bubble beside the anchor, per direction: up, down, left, right.
        int[] dirs = {ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT};
        int[] room = {height - anchorRect.bottom - _arrowSize - bh, anchorRect.top - _arrowSize - bh,
                width - anchorRect.right - _arrowSize - bw, anchorRect.left - _arrowSize - bw};
        int dir = 0, best = Integer.MIN_VALUE;
        for (int i = 0; i < dirs.length; i++) {
            if ((_arrowDirections & dirs[i]) == 0) continue;
            if (room[i] >= 0) {
                dir = dirs[i];
                break;
            }
            if (room[i] > best) {
                best = room[i];
                dir = dirs[i];
            }
        }

        int left, top;
        float tipX, tipY;
        if (dir == ARROW_UP || dir == ARROW_DOWN) {
            left = clamp(anchorRect.centerX() - bw / 2, 0, width - bw);
            top = dir == ARROW_UP ? anchorRect.bottom + _arrowSize : anchorRect.top - _arrowSize - bh;
            top = clamp(top, 0, height - bh);
            tipX = anchorRect.centerX();
            tipY = dir == ARROW_UP ? top - _arrowSize : top + bh + _arrowSize;
        } else {
            top = clamp(anchorRect.centerY() - bh / 2, 0, height - bh);
            left = dir == ARROW_LEFT ? anchorRect.right + _arrowSize : anchorRect.left - _arrowSize - bw;
            left = clamp(left, 0, width - bw);
            tipX = dir == ARROW_LEFT ? left - _arrowSize : left + bw + _arrowSize;
            tipY = anchorRect.centerY();
        }
        _bubbleRect.set(left, top, left + bw, top + bh);
        _contentView.layout(left + _padding, top + _padding, left + bw - _padding, top + bh - _padding);
        makeBubblePath(dir, tipX, tipY);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(v, max));
    }

    /** The bubble's rounded rect with the arrow on the side that faces the anchor. */
    private void makeBubblePath(int dir, float tipX, float tipY) {
        _bubblePath.reset();
        _bubblePath.addRoundRect(new RectF(_bubbleRect), _cornerRadius, _cornerRadius, Path.Direction.CW);
        Rect r = _bubbleRect;
        int s = _arrowSize, m = _cornerRadius + s;
        if (dir == ARROW_UP || dir == ARROW_DOWN) {
            float x = Math.max(r.left + m, Math.min(tipX, r.right - m));
            float baseY = dir == ARROW_UP ? r.top : r.bottom;
            _bubblePath.moveTo(x - s, baseY);
            _bubblePath.lineTo(x, tipY);
            _bubblePath.lineTo(x + s, baseY);
        } else {
            float y = Math.max(r.top + m, Math.min(tipY, r.bottom - m));
            float baseX = dir == ARROW_LEFT ? r.left : r.right;
            _bubblePath.moveTo(baseX, y - s);
            _bubblePath.lineTo(tipX, y);
            _bubblePath.lineTo(baseX, y + s);
        }
        _bubblePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(_bubblePath, _borderPaint);
        canvas.drawPath(_bubblePath, _fillPaint);
    }
}
