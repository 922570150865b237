/*
 * Overlays a dimmed, full-size layer on a parent view so the user can place a bitmap over a target
 * canvas view. The user drags the body to move it, drags a corner to scale it, and uses a pop-up
 * menu to delete it, rotate it a quarter turn or confirm. The image is held as a centre point in
 * the canvas view's own coordinates plus a scale relative to the bitmap's pixel size. show()
 * stores the bitmap, canvas view and listener that touch handling and drawing read. On confirm the
 * layer removes itself and hands the bitmap, centre, scale and orientation to the listener.
 */
package com.jaldarix.ttwk.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.engine.CoordinateUtil;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.ui.popup_menu.OptionMenu;
import com.jaldarix.ttwk.ui.popup_menu.OptionMenuView;
import com.jaldarix.ttwk.ui.popup_menu.PopLayout;

import java.util.Arrays;

//图片操作功能
public class ImageImporter extends ViewGroup {
    //移动模式
    private static final int TM_NONE = 0;   //无操作点
    /**
     * Corner handles. onTouchEvent relies on all four lying between TM_NONE and TM_BODY: ">
     * TM_NONE" means any active drag and "< TM_BODY" means a corner drag.
     */
    private static final int TM_LT = 1;
    private static final int TM_LB = 2;
    private static final int TM_RT = 3;
    private static final int TM_RB = 4;
    private static final int TM_BODY = 5;

    /**
     * May be null; it is only called from the OK menu item.
     */
    private OnFinishListener _onFinishListener;

    //用户操作
    private int _touchMode = TM_NONE;           //触摸模式
    /**
     * Both are in canvas-rect coordinates (event position minus _canvasRect's left and top), the
     * same space as _imagePosition.
     */
    private PointF _touchDownPos = new PointF(); //触摸按下的位置
    private PointF _touchLastPos = new PointF(); //触摸后一次移动的位置
    /**
     * Snapshot taken at ACTION_DOWN; each ACTION_MOVE offsets from these values, not from the
     * previous move's result.
     */
    private PointF _touchDownImgPos = new PointF();          //触摸后，图片的中心点位置
    private float _touchDownImgScale = 1.0f;        //触摸后，图片的缩放比例(相对初始尺寸)
    /**
     * Odd values swap the displayed width and height wherever sizes are computed.
     */
    private int _imageOrientation;      //旋转方向(0: 0度; 1: 90度; 2: 180度; 3: 270度)

    //数据
    private View _canvasView;   //操作的画布
    private Bitmap _image;
    /**
     * Centre of the image, measured from _canvasRect's top-left.
     */
    private PointF _imagePosition;  //图片_canvasView中的位置
    /**
     * Multiplies the bitmap's pixel size; the move handler never leaves it at or below zero.
     */
    private float _imageScale;      //相对原图的大小
    private Path _canvasPath;       //图片操作画布的剪切区域
    private RectF _canvasRect;      //在编辑界面中的rect
    /**
     * Centred on the origin, 8dp across; drawn at each image corner in screen units.
     */
    private RectF _controlRect;     //缩放点矩形
    private Paint _imagePaint;
    private Paint _borderPaint;
    private Paint _controlPaint;    //缩放图标
    private PopLayout _bubbleView;

    public ImageImporter(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Black at alpha 102 of 255 dims everything under the layer.
        this.setBackgroundColor(Color.argb(102, 0, 0, 0));

        _imagePosition = new PointF();
        _imageScale = 1.f;
        _imageOrientation = 0;

        _imagePaint = new Paint();
        _imagePaint.setAntiAlias(true);

        _borderPaint = new Paint();
        _borderPaint.setARGB(255, 7, 133, 241);   //0.02745098, 0.521568627, 0.945098039

        _controlRect = new RectF();
        // Half-size of the handle: 4dp each way gives an 8dp circle around the origin.
        float hSize = DensityUtil.dip2px(this.getContext(), 4);     //缩放点圆形尺寸
        _controlRect.set(-hSize, -hSize, hSize, hSize);
        _controlPaint = new Paint();
        _controlPaint.setARGB(255, 255, 255, 255);
        _controlPaint.setStyle(Paint.Style.STROKE);
        _controlPaint.setStrokeWidth(DensityUtil.dip2px(this.getContext(), 1));

        _canvasPath = new Path();
        _canvasRect = new RectF();

        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the image and
        // its handles.
        setWillNotDraw(false);
    }

    //编辑图片
    //canvasView，编辑的画布
    //lis，编辑完毕后的监听事件
    public void show(ViewGroup parentView, Bitmap image, View canvasView, OnFinishListener lis) {
        _image = image;
        _canvasView = canvasView;
        _onFinishListener = lis;

        _bubbleView = new PopLayout(this.getContext());
        OptionMenuView mv = new OptionMenuView(this.getContext());
        // List order fixes the indexes used in the click listener below: 0 delete, 1 rotate, 2 OK.
        mv.setOptionMenus(Arrays.asList(
                new OptionMenu(R.string.editor_add_image_menu_del),
                new OptionMenu(R.string.editor_add_image_menu_rotate),
                new OptionMenu(R.string.editor_add_image_menu_ok)));
        mv.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int idx, OptionMenu menu) {
                // Any other index returns false, reporting the click as unhandled.
                if (idx == 0) eventClickMenuDel();
                else if (idx == 1) eventClickMenuRotate();
                else if (idx == 2) eventClickMenuOK();
                else return false;
                return true;
            }
        });
        _bubbleView.addView(mv);
        _bubbleView.setSiteMode(PopLayout.SITE_BOTTOM);
        // Measuring with UNSPECIFIED gives the bubble its natural size before any layout, which
        // setOffset and updateBubbleViewPos read.
        _bubbleView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        _bubbleView.setOffset((int) (0.5f * _bubbleView.getMeasuredWidth()));
        this.addView(_bubbleView);

        parentView.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Fills _canvasRect now so the initial fit below has the canvas size; onSizeChanged
        // recomputes it later.
        resetDrawData();

        //初始位置居中，缩放到画布一半大小
        float iSiteW = _image.getWidth();
        float iSiteH = _image.getHeight();
        float cSiteW = _canvasRect.width();
        float cSiteH = _canvasRect.height();
        _imagePosition.set(0.5f * cSiteW, 0.5f * cSiteH);
        // Fits by the side that is relatively longer. For a 400x200 image on a 300x300 canvas, 2 >
        // 1, so scale = 0.5*300/400 = 0.375 and the image shows at 150x75, half the canvas width.
        if ((iSiteW / iSiteH) > (cSiteW / cSiteH)) {
            _imageScale = 0.5f * cSiteW / iSiteW;
        } else {
            _imageScale = 0.5f * cSiteH / iSiteH;
        }
    }

    //隐藏
    public void hide() {
        // Used by both delete and OK.
        ViewGroup parentView = (ViewGroup) this.getParent();
        parentView.removeView(this);
    }

    private void resetDrawData() {
        //初始画布剪切路径
        _canvasPath.reset();
        // Maps the canvas view's top-left into this layer's coordinates, so the rect and
        // everything drawn relative to it line up with the canvas view on screen.
        Point pt = CoordinateUtil.convertPoint(new Point(0, 0), _canvasView, this);
        _canvasRect.set(pt.x, pt.y, pt.x + _canvasView.getWidth(), pt.y + _canvasView.getHeight());
        // The clip has 6dp rounded corners.
        float cornerRadius = DensityUtil.dip2px(this.getContext(), 6);
        _canvasPath.addRoundRect(_canvasRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    private void updateBubbleViewPos() {
        // Returns early when show() has not built the bubble yet, since onLayout can call this
        // first.
        if (_bubbleView == null) return;
        float shownHeight = 0;
        // At 90 and 270 degrees the bitmap's width is what shows vertically.
        if (_imageOrientation == 0 || _imageOrientation == 2) {
            shownHeight = _image.getHeight() * _imageScale;
        } else {
            shownHeight = _image.getWidth() * _imageScale;
        }
        // Puts the bubble just above the image's top edge, centred on the image, then clamps it
        // against the canvas top, left and right. For example, with the canvas from x 0 to 300, a
        // bubble 120 wide and the image centre at x 20, the base x is 20-60 = -40, which is
        // clamped to 0.
        float viewBaseY = _canvasRect.top + _imagePosition.y - shownHeight / 2 - _bubbleView.getMeasuredHeight();
        float viewBaseX = _canvasRect.left + _imagePosition.x - _bubbleView.getMeasuredWidth() / 2;
        if (viewBaseY < _canvasRect.top) viewBaseY = _canvasRect.top;
        if (viewBaseX < _canvasRect.left) viewBaseX = _canvasRect.left;
        else if (viewBaseX + _bubbleView.getMeasuredWidth() > _canvasRect.right) viewBaseX = _canvasRect.right - _bubbleView.getMeasuredWidth();
        _bubbleView.layout((int) viewBaseX, (int) viewBaseY,
                (int) (viewBaseX + _bubbleView.getMeasuredWidth()), (int) (viewBaseY + _bubbleView.getMeasuredHeight()));
    }

    private void eventClickMenuDel() {
        // Removes the layer without calling the listener, so the placement is dropped.
        hide();
    }

    private void eventClickMenuRotate() {
        // Cycles 0→1→2→3→0, one clockwise quarter turn each step. The displayed height changes, so
        // the bubble is repositioned too.
        _imageOrientation++;
        if (_imageOrientation > 3) _imageOrientation = 0;
        invalidate();
        updateBubbleViewPos();
    }

    private void eventClickMenuOK() {
        hide();
        if (_onFinishListener != null) {
            // Passes the _imagePosition object itself, not a copy.
            _onFinishListener.onFinished(_image, _imagePosition, _imageScale, _imageOrientation);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float w, h;
        // getAction() is compared whole, so pointer-down/up and cancel events match no case and
        // are ignored.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //save
                float x, y;
                x = event.getX(); y = event.getY();     //得到相对本View的坐标
                // Shifts to canvas-rect coordinates so the hit tests compare directly with
                // _imagePosition.
                x -= _canvasRect.left; y -= _canvasRect.top;
                _touchDownPos.set(x, y);
                _touchLastPos.set(x, y);
                _touchDownImgPos.set(_imagePosition);
                _touchDownImgScale = _imageScale;

                //判断操作模式
                if (_imageOrientation == 0 || _imageOrientation == 2) {
                    w = _image.getWidth() * _imageScale;
                    h = _image.getHeight() * _imageScale;
                } else {
                    w = _image.getHeight() * _imageScale;
                    h = _image.getWidth() * _imageScale;
                }
                // Corners are tested before the body, in order RB, LB, RT, LT. A touch within 20dp
                // of a corner therefore scales instead of moving, and where hit areas overlap on a
                // small image the first match wins.
                float controlR = DensityUtil.dip2px(getContext(), 20);
                if (CoordinateUtil.pointLengthQuadratic(x, y, _imagePosition.x + 0.5f * w, _imagePosition.y + 0.5f * h) < controlR * controlR)
                    _touchMode = TM_RB;
                else if (CoordinateUtil.pointLengthQuadratic(x, y, _imagePosition.x - 0.5f * w, _imagePosition.y + 0.5f * h) < controlR * controlR)
                    _touchMode = TM_LB;
                else if (CoordinateUtil.pointLengthQuadratic(x, y, _imagePosition.x + 0.5f * w, _imagePosition.y - 0.5f * h) < controlR * controlR)
                    _touchMode = TM_RT;
                else if (CoordinateUtil.pointLengthQuadratic(x, y, _imagePosition.x - 0.5f * w, _imagePosition.y - 0.5f * h) < controlR * controlR)
                    _touchMode = TM_LT;
                else if (x >= _imagePosition.x - 0.5f * w && x < _imagePosition.x + 0.5f * w &&
                        y >= _imagePosition.y - 0.5f * h && y < _imagePosition.y + 0.5f * h)
                    _touchMode = TM_BODY;
                else
                    _touchMode = TM_NONE;
                if (_touchMode > TM_NONE) {
                    // The bubble is hidden while dragging and shown again on ACTION_UP.
                    _bubbleView.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX(); y = event.getY();     //得到相对本View的坐标
                x -= _canvasRect.left; y -= _canvasRect.top;
                if (_touchMode > TM_NONE) {
                    float dx = x - _touchDownPos.x;
                    float dy = y - _touchDownPos.y;
                    // Corner drag: scale while keeping the bitmap's aspect ratio.
                    if (_touchMode < TM_BODY) {
                        //得到适用图片最长边的位移dix和缩放dis
                        if (_imageOrientation == 0 || _imageOrientation == 2) {
                            w = _image.getWidth();
                            h = _image.getHeight();
                        } else {
                            w = _image.getHeight();
                            h = _image.getWidth();
                        }
                        float shiftX, shiftY, scaleD;
                        // The dominant axis follows the finger and the other is derived from the
                        // aspect ratio. With w=400, h=200, dx=40, dy=10: shiftX=40, shiftY=20,
                        // scaleD=0.1.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            //以一个边缩放，跟随触摸点
                            shiftX = dx;
                            shiftY = h * dx / w;
                            scaleD = dx / w;
                        } else {
                            shiftX = w * dy / h;
                            shiftY = dy;
                            scaleD = dy / h;
                        }
                        //应用缩放
                        float lastScale = _imageScale, lastX = _imagePosition.x, lastY = _imagePosition.y;
                        // Each branch keeps the opposite corner fixed. For RB with the numbers
                        // above, the centre moves (20,10) and the width grows by 0.1*400 = 40, so
                        // the right edge follows the finger while the left edge stays put.
                        if (_touchMode == TM_RB) {
                            _imagePosition.set(_touchDownImgPos.x + 0.5f * shiftX, _touchDownImgPos.y + 0.5f * shiftY);
                            _imageScale = _touchDownImgScale + scaleD;
                        } else if (_touchMode == TM_RT) {
                            // For RT growing means +x or -y, so the sign applied to scaleD depends
                            // on which axis dominates; the bottom-left corner stays fixed.
                            if (Math.abs(dx) > Math.abs(dy)) {
                                _imagePosition.set(_touchDownImgPos.x + 0.5f * shiftX, _touchDownImgPos.y - 0.5f * shiftY);
                                _imageScale = _touchDownImgScale + scaleD;
                            } else {
                                _imagePosition.set(_touchDownImgPos.x - 0.5f * shiftX, _touchDownImgPos.y + 0.5f * shiftY);
                                _imageScale = _touchDownImgScale - scaleD;
                            }
                        } else if (_touchMode == TM_LB) {
                            // Mirror of RT with the top-right corner fixed.
                            if (Math.abs(dx) > Math.abs(dy)) {
                                _imagePosition.set(_touchDownImgPos.x + 0.5f * shiftX, _touchDownImgPos.y - 0.5f * shiftY);
                                _imageScale = _touchDownImgScale - scaleD;
                            } else {
                                _imagePosition.set(_touchDownImgPos.x - 0.5f * shiftX, _touchDownImgPos.y + 0.5f * shiftY);
                                _imageScale = _touchDownImgScale + scaleD;
                            }
                        } else {
                            // TM_LT: dragging left or up (negative delta) enlarges; the
                            // bottom-right corner stays fixed.
                            _imagePosition.set(_touchDownImgPos.x + 0.5f * shiftX, _touchDownImgPos.y + 0.5f * shiftY);
                            _imageScale = _touchDownImgScale - scaleD;
                        }
                        // A drag past the opposite corner would shrink the image to nothing or
                        // flip it: that move is not applied.
                        if (_imageScale <= 0) {
                            _imageScale = lastScale;
                            _imagePosition.set(lastX, lastY);
                        }
                    } else if (_touchMode == TM_BODY) {
                        // Moves by the total delta since touch-down; the image may leave the
                        // canvas and is clipped when drawn.
                        _imagePosition.set(_touchDownImgPos.x + dx, _touchDownImgPos.y + dy);
                    }
                    invalidate();
                }

                //记忆本次的位置
                _touchLastPos.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Shows the bubble again at the image's new top edge.
                if (_touchMode > TM_NONE) {
                    _bubbleView.setVisibility(View.VISIBLE);
                    updateBubbleViewPos();
                }
                // Reports the gesture as a click for accessibility services.
                performClick();
                break;
        }
        // Returns true for every event, so the layer consumes all touches, including those outside
        // the canvas.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the clip path and canvas rect matched to the canvas view after this layer resizes.
        resetDrawData();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bubble is the only child, placed from the image position rather than from l, t, r,
        // b.
        updateBubbleViewPos();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Outer state: clip to the rounded canvas rect and move the origin to its top-left, the
        // space _imagePosition uses.
        canvas.save();
        canvas.clipPath(_canvasPath);
        canvas.translate(_canvasRect.left, _canvasRect.top);

        //绘图
        canvas.save();
        // Translate, then rotate, then scale, so rotation and scaling both happen about the image
        // centre; -90 is the same turn as 270.
        canvas.translate(_imagePosition.x, _imagePosition.y);    //绘图坐标原点放置到图片中心
        switch (_imageOrientation) {
            case 1: canvas.rotate(90); break;
            case 2: canvas.rotate(180); break;
            case 3: canvas.rotate(-90); break;
        }
        canvas.scale(_imageScale, _imageScale);                 //缩放
        canvas.drawBitmap(_image, -0.5f * _image.getWidth(), -0.5f * _image.getHeight(), _imagePaint);
        _borderPaint.setStyle(Paint.Style.STROKE);
        // Divided by the scale so the border stays 1dp on screen. For example, 3px at scale 0.5
        // becomes 6 canvas units, which draw as 3 pixels.
        _borderPaint.setStrokeWidth(DensityUtil.dip2px(this.getContext(), 1) / _imageScale);
        canvas.drawRect(-0.5f * _image.getWidth(), -0.5f * _image.getHeight(), 0.5f * _image.getWidth(), 0.5f * _image.getHeight(), _borderPaint);
        // Switched to FILL so each handle gets a blue fill under its white outline.
        _borderPaint.setStyle(Paint.Style.FILL);

        // Each handle undoes the image scale to stay 8dp, but keeps the rotation so it sits on the
        // displayed corner.
        canvas.save();
        canvas.translate(-0.5f * _image.getWidth(), -0.5f * _image.getHeight());
        canvas.scale(1 / _imageScale, 1 / _imageScale);
        canvas.drawOval(_controlRect, _borderPaint);
        canvas.drawOval(_controlRect, _controlPaint);
        canvas.restore();

        canvas.save();
        canvas.translate(0.5f * _image.getWidth(), -0.5f * _image.getHeight());
        canvas.scale(1 / _imageScale, 1 / _imageScale);
        canvas.drawOval(_controlRect, _borderPaint);
        canvas.drawOval(_controlRect, _controlPaint);
        canvas.restore();

        canvas.save();
        canvas.translate(-0.5f * _image.getWidth(), 0.5f * _image.getHeight());
        canvas.scale(1 / _imageScale, 1 / _imageScale);
        canvas.drawOval(_controlRect, _borderPaint);
        canvas.drawOval(_controlRect, _controlPaint);
        canvas.restore();

        canvas.save();
        canvas.translate(0.5f * _image.getWidth(), 0.5f * _image.getHeight());
        canvas.scale(1 / _imageScale, 1 / _imageScale);
        canvas.drawOval(_controlRect, _borderPaint);
        canvas.drawOval(_controlRect, _controlPaint);
        canvas.restore();

        // Pops the image transform; the next restore pops the clip and canvas offset.
        canvas.restore();

        canvas.restore();
    }

    /**
     * Receives the final placement in canvas-view coordinates; called after the layer is removed.
     */
    public interface OnFinishListener {
        void onFinished(Bitmap image, PointF imagePosition, float imageScale, int imageOrientation);        //图片编辑完毕
    }
}
