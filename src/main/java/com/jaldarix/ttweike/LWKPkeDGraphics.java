/*
 * Holds one pen stroke as timed touch points plus type, thickness and RGBA color, converts it to
 * and from the SMPGraphics protobuf message, and replays it onto a Canvas up to a given time. init
 * or the add methods fill the point list, toData serializes the current fields, and draw reads
 * that same list either as smoothed quadratic curves or as a straight polyline, depending on the
 * type.
 */
package com.jaldarix.ttweike;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.jaldarix.proto.LuWeiKeVideo;
import com.jaldarix.proto.LuWeiKeVideo.SMPGraphics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.jaldarix.proto.LuWeiKeVideo.SMPGraphics.TYPE.TTouchCurves;
import static com.jaldarix.proto.LuWeiKeVideo.SMPGraphics.TYPE.TTouchLines;

//---------------------------------------------------------
public final class LWKPkeDGraphics {

    /**
     * Weak link to the owning model, so getParent returns null once that model is no longer
     * strongly held elsewhere.
     */
    private WeakReference<LWKPkeDModel> _parent;
    private int _type;
    private int _thickness;
    /**
     * Red, green and blue sit at indices 0 to 2 and alpha at 3, matching setColor and the setARGB
     * call in draw; an alpha of 0 turns the stroke into an eraser.
     */
    private int[] _color = new int[4];
    /**
     * Null until points exist, which touchCurveCount reports as zero; both stroke types keep their
     * points here.
     */
    private List<LuWeiKeVideo.SMPGraphics.TouchCurves> _touchCurves;

    //------------------------------------------------------------------
    public LWKPkeDGraphics(LWKPkeDModel parent)
    {
        _parent = new WeakReference<>(parent);
    }

    /**
     * Always returns true; a null message gives a curve stroke of thickness 1 with no points and
     * the color decoded from packed value 0.
     */
    public boolean init(LuWeiKeVideo.SMPGraphics data)
    {
        if (data != null) {
            _type = data.getType().getNumber();
            _thickness = data.getThickness();
            LWKPackage.SMDFColorDecode(data.getColor(), _color);

            if (data.getTouchCurvesCount() > 0) {
                _touchCurves = new ArrayList<>(data.getTouchCurvesCount());
                _touchCurves.addAll(data.getTouchCurvesList());
            }
            else {
                _touchCurves = null;
            }
        }
        else {  //default
            _type = SMPGraphics.TYPE.TTouchCurves.getNumber();
            _thickness = 1;
            LWKPackage.SMDFColorDecode(0x00000000, _color);
            _touchCurves = null;
        }

        return true;
    }

    public SMPGraphics toData()
    {
        // The type number must be one TYPE knows, since forNumber gives null for unknown numbers
        // and the builder rejects null.
        SMPGraphics.Builder builder = SMPGraphics.newBuilder()
                .setType(SMPGraphics.TYPE.forNumber(_type))
                .setThickness(_thickness)
                .setColor(LWKPackage.SMDFColorEncode(_color));
        if (_touchCurves != null)
            builder.addAllTouchCurves(_touchCurves);
        return builder.build();
    }

    public void draw(Canvas canvas, int time)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // PorterDuff CLEAR resets the covered pixels to transparent whatever the paint color,
        // wiping earlier strokes on the same canvas.
        if (_color[3] == 0) {   //clear 用于橡皮擦
            paint.setColor(Color.BLACK);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        else {
            paint.setARGB(_color[3], _color[0], _color[1], _color[2]);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }

        if (_type == TTouchCurves.getNumber()) {
            // Each curve segment needs three points, so shorter strokes draw nothing.
            if (touchCurveCount() < 3)
                return;

            PointF[] tp = new PointF[3];   //当前正在绘制的点数据
            for (int i = 0; i < 3; i++)
                tp[i] = new PointF();

            SMPGraphics.TouchCurves tc = _touchCurves.get(0);
            tp[0].x = tc.getX();
            tp[0].y = tc.getY();
            tc = _touchCurves.get(1);
            tp[1].x = tc.getX();
            tp[1].y = tc.getY();
            tc = _touchCurves.get(2);
            tp[2].x = tc.getX();
            tp[2].y = tc.getY();
            // tp always holds three consecutive points and tc is the point in tp[2]; the loop
            // guard tests that newest point's time, so a segment is drawn only once its last point
            // is due.
            int tcIdx = 2;   //当前tp[2]所包含的touch point index

            PointF bp0 = new PointF();
            PointF bp1 = new PointF();
            Path path = new Path();
            while (tc.getTime() <= time) {
                // The quadratic runs from bp0 to bp1 with tp[1] as control, and after the shift
                // the old bp1 becomes the next bp0, so consecutive segments join end to end.
                LWKPackage.SMCGPointGetMidPoint(tp[1], tp[0], bp0);
                LWKPackage.SMCGPointGetMidPoint(tp[2], tp[1], bp1);

                // Width is scaled per segment and floored at 1: thickness 4 with lineScale 0.2
                // gives 0.8, drawn as 1.
                paint.setStrokeWidth(Math.max(_thickness * tc.getLineScale(), 1.0f));
                path.moveTo(bp0.x, bp0.y);
                path.quadTo(tp[1].x, tp[1].y, bp1.x, bp1.y);
                canvas.drawPath(path, paint);

                ++tcIdx;
                if (tcIdx >= _touchCurves.size())
                    break;
                tc = _touchCurves.get(tcIdx);

                tp[0].x = tp[1].x;
                tp[0].y = tp[1].y;
                tp[1].x = tp[2].x;
                tp[1].y = tp[2].y;
                tp[2].x = tc.getX();
                tp[2].y = tc.getY();

                // Clearing the path each step draws every segment once with its own width instead
                // of redrawing earlier ones.
                path.reset();
            }
        }
        else if (_type == TTouchLines.getNumber()) {
            if (touchCurveCount() == 0)
                return;

            SMPGraphics.TouchCurves tp0 = _touchCurves.get(0);
            // Line strokes use one fixed width; lineScale is not read here.
            paint.setStrokeWidth(_thickness);

            Path path = new Path();
            path.moveTo(tp0.getX(), tp0.getY());
            for (int i = 1; i < _touchCurves.size(); i++) {
                SMPGraphics.TouchCurves tp = _touchCurves.get(i);
                // The first point is always included; the walk stops at the first point past time,
                // so later points are skipped even if their time is earlier.
                if (tp.getTime() > time)
                    break;
                path.lineTo(tp.getX(), tp.getY());
            }
            canvas.drawPath(path, paint);
        }
    }

    public LWKPkeDModel getParent() {
        return _parent.get();
    }

    public int getType() {
        return _type;
    }

    public int getThickness() {
        return _thickness;
    }

    public int[] getColor() {
        return _color;
    }

    public void setType(int value) {
        _type = value;
    }

    public void setThickness(int value) {
        _thickness = value;
    }

    /**
     * Copies four entries into the existing array, so value needs at least length 4 and stays
     * independent afterwards.
     */
    public void setColor(int[] value) {
        _color[0] = value[0];
        _color[1] = value[1];
        _color[2] = value[2];
        _color[3] = value[3];
    }

    public void setColor(int r, int g, int b, int a) {
        _color[0] = r;
        _color[1] = g;
        _color[2] = b;
        _color[3] = a;
    }

    public int touchCurveCount() {
        return _touchCurves != null ? _touchCurves.size() : 0;
    }

    /**
     * Out-of-range indexes, including any index when there are no points, give null instead of
     * throwing.
     */
    public SMPGraphics.TouchCurves touchCurveAtIndex(int index) {
        if (index < 0 || index >= touchCurveCount())
            return null;
        return _touchCurves.get(index);
    }

    /**
     * Creates the list lazily and appends, so points should be added in time order for the cutoff
     * in draw to hold.
     */
    public void touchCurvesAdd(int x, int y, int t, float lineScale) {
        if (_touchCurves == null)
            _touchCurves = new ArrayList<>(4);

        SMPGraphics.TouchCurves.Builder builder = SMPGraphics.TouchCurves.newBuilder();
        builder.setX(x);
        builder.setY(y);
        builder.setTime(t);
        builder.setLineScale(lineScale);
        _touchCurves.add(builder.build());
    }

    /**
     * Same as touchCurvesAdd but leaves lineScale at the message default, since line strokes
     * ignore it.
     */
    public void touchLineAdd(int x, int y, int t) {
        if (_touchCurves == null)
            _touchCurves = new ArrayList<>(4);

        SMPGraphics.TouchCurves.Builder builder = SMPGraphics.TouchCurves.newBuilder();
        builder.setX(x);
        builder.setY(y);
        builder.setTime(t);
        _touchCurves.add(builder.build());
    }
}
