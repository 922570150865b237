/*
 * Groups a list of strokes, building an LWKPkeDGraphics for each SMPGraphics in the message,
 * writing them back in the same order, and drawing them all shifted by a temporary offset. init
 * must run before draw or graphicsAdd, since both use the list it creates.
 */
package com.jaldarix.ttweike;

import android.graphics.Canvas;

import com.jaldarix.proto.LuWeiKeVideo.SMPGraphics;
import com.jaldarix.proto.LuWeiKeVideo.SMPModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

//---------------------------------------------------------
public final class LWKPkeDModel {

    private WeakReference<LWKPkeDPage> _parent;
    private List<LWKPkeDGraphics> _graphics;

    //temp
    private float _tempPosX, _tempPosY; //当前offsetX,offsetY

    //------------------------------------------------------------------
    public LWKPkeDModel(LWKPkeDPage parent)
    {
        _parent = new WeakReference<>(parent);
    }

    /**
     * Always returns true; a null message gives an empty list, and each child gets this model as
     * its parent.
     */
    public boolean init(SMPModel data)
    {
        if (data != null) {
            _graphics = new ArrayList<>(data.getGraphicsCount());
            for (int i = 0; i < data.getGraphicsCount(); i++) {
                SMPGraphics graphics_data = data.getGraphics(i);
                LWKPkeDGraphics graphics = new LWKPkeDGraphics(this);
                graphics.init(graphics_data);

                _graphics.add(graphics);
            }
        }
        else {  //default
            _graphics = new ArrayList<>(4);
        }

        return true;
    }

    public SMPModel toData()
    {
        SMPModel.Builder builder = SMPModel.newBuilder();
        if (_graphics != null) {
            for (int i = 0; i < _graphics.size(); i++) {
                LWKPkeDGraphics graphics = _graphics.get(i);
                builder.addGraphics(graphics.toData());
            }
        }
        return builder.build();
    }

    public void draw(Canvas canvas, int time)
    {
        // save and restore keep the offset from leaking into later drawing on the canvas.
        canvas.save();
        {
            canvas.translate(_tempPosX, _tempPosY);

            // Strokes draw in list order, so later ones paint over, or with zero alpha clear,
            // earlier ones.
            for (int i = 0; i < _graphics.size(); i++)
            {
                LWKPkeDGraphics graphics = _graphics.get(i);
                // time is the cutoff: each stroke draws only points with time at or before it.
                graphics.draw(canvas, time);
            }
        }
        canvas.restore();
    }

    //---------------------------------------------------------------------------
    public LWKPkeDPage getParent() {
        return _parent.get();
    }

    /**
     * Returns the live list, so changes through it alter what draw and toData see.
     */
    public List<LWKPkeDGraphics> getGraphics() {
        return _graphics;
    }

    public void graphicsAdd(LWKPkeDGraphics graphics) {
        _graphics.add(graphics);
    }

    //------------------------------------------
    public float getTempPosX() {
        return _tempPosX;
    }
    public void setTempPosX(float value) {
        _tempPosX = value;
    }
    public float getTempPosY() {
        return _tempPosY;
    }
    public void setTempPosY(float value) {
        _tempPosY = value;
    }
}
