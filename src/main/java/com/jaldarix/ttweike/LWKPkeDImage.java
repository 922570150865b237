/*
 * Ties an image ID to its decoded Bitmap, loading it from and saving it to the file path the
 * top-level package gives for that ID, and draws it with a position, scale and orientation set
 * through setTempStatus. Only the ID goes into the SMPImage message; the bitmap and temporary
 * fields live only in memory.
 */
package com.jaldarix.ttweike;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.jaldarix.engine.ImageUtil;
import com.jaldarix.proto.LuWeiKeVideo.SMPImage;

import java.lang.ref.WeakReference;

//---------------------------------------------------------
public final class LWKPkeDImage {

    /**
     * Weak link to the owning page; topPackage walks three parent links up from here.
     */
    private WeakReference<LWKPkeDPage> _parent;
    private int _imageID;
    private Bitmap _osImage;    //UI图片数据

    //temp
    private SMPImage.Status _tempStatus;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private boolean _tempIsShow;

    public LWKPkeDImage(LWKPkeDPage parent)
    {
        _parent = new WeakReference<>(parent);
    }

    /**
     * Always returns true and only sets the ID; a bitmap already loaded is kept.
     */
    public boolean init(SMPImage data)
    {
        if (data != null) {
            _imageID = data.getImageID();
        }
        else {  //default
            _imageID = 0;
        }

        return true;
    }

    public SMPImage toData()
    {
        SMPImage.Builder builder = SMPImage.newBuilder();
        builder.setImageID(_imageID);
        return builder.build();
    }

    public void loadOSImage()
    {
        // IDs of 0 or below mean no image, and an existing bitmap is never reloaded.
        if (_imageID <= 0 || _osImage != null)
            return;

        // For IDs 2 to 10 when isTop10ImageSame is true, a failed decode falls back to the file of
        // image 1; otherwise a failed decode leaves _osImage null.
        if (_imageID > 1 && _imageID <= 10 && getParent().getParent().isTop10ImageSame()) {
            _osImage = BitmapFactory.decodeFile(topPackage().getImagePath(_imageID));
            if (_osImage == null)
                _osImage = BitmapFactory.decodeFile(topPackage().getImagePath(1));
        }
        else
            _osImage = BitmapFactory.decodeFile(topPackage().getImagePath(_imageID));
    }
    public void saveOSImage()
    {
        if (_imageID <= 0 || _osImage == null)
            return;

        String filepath = topPackage().getImagePath(_imageID);
        // Writes JPEG at quality 99 to the same path loadOSImage reads, overwriting that file.
        ImageUtil.saveBitmapToJPG(_osImage, 99, filepath);
    }

    //------------------------------------------------------------------
    public void draw(Canvas canvas, int time)
    {
        // _tempStatus must be set before a loaded bitmap is drawn, or this throws.
        if (_osImage != null) {
            canvas.save();
            {
                canvas.translate(_tempStatus.getX(), _tempStatus.getY());
                canvas.scale(_tempStatus.getScale(), _tempStatus.getScale());

                switch (_tempStatus.getOrientation())
                {
                    case DOWN:
                        canvas.rotate(180);
                        break;
                    case LEFT:
                        canvas.rotate(-90);
                        break;
                    case RIGHT:
                        canvas.rotate(90);
                        break;
                }

                // Offsetting by minus half the size centers the bitmap on the origin, so the
                // status x and y place the image center and scaling and rotation pivot there;
                // orientations other than DOWN, LEFT and RIGHT leave it unrotated.
                canvas.drawBitmap(_osImage,
                        -_osImage.getWidth() * 0.5f,
                        -_osImage.getHeight() * 0.5f, null);
            }
            canvas.restore();
        }
    }

    //---------------------------------------------------------------------------
    public LWKPkeDPage getParent() {
        return _parent.get();
    }

    public LWKPackage topPackage() {
        return getParent().getParent().getParent();
    }

    public int getImageID() {
        return _imageID;
    }
    public void setImageID(int value) {
        _imageID = value;
    }
    public Bitmap getOSImage() {
        return _osImage;
    }
    public void setOSImage(Bitmap value) {
        _osImage = value;
    }


    //------------------------------------------
    public void setTempStatus(SMPImage.Status value) {
        _tempStatus = value;
    }
    public boolean getTempIsShow() {return _tempIsShow;}
    public void setTempIsShow(boolean value) {_tempIsShow = value;}
}
