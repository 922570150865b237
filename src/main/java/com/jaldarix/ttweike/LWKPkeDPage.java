/*
 * Holds one page of the package: its size, lists of images and models, and two timelines of
 * protobuf animation entries that refer to those items by list position. init builds the state
 * from an SMPPage or from defaults, and toData writes it back, so item order must stay stable for
 * the indices to hold. Edits append entries, such as SHOW with a position or HIDE at a time,
 * rather than changing items. Visibility, position and stacking at a given time are recomputed by
 * replaying the entries up to that time in modelIsVisible, imageIsVisible, draw and drawImage.
 */
package com.jaldarix.ttweike;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.jaldarix.proto.LuWeiKeVideo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// 页面数据
public final class LWKPkeDPage
{


    public LWKPkeDPage(LWKPackageData parent)
    {
        // The package is held weakly, so getParent returns null once the owning package has been
        // collected.
        _parent = new WeakReference<>(parent);
    }

    private WeakReference<LWKPackageData> _parent;
    private int _width;
    private int _height;
    /**
     * Each SMPAniImage names an image by its position in this list, so removing or reordering
     * images would change what existing entries point to; the same holds for _models and
     * _modelAnis.
     */
    private List<LWKPkeDImage> _images;
    private List<LuWeiKeVideo.SMPAniImage> _imageAnis;
    private List<LWKPkeDModel> _models;
    private List<LuWeiKeVideo.SMPAniModel> _modelAnis;

    public boolean init(LuWeiKeVideo.SMPPage data)
    {
        if(data != null) {
            _width = data.getWidth();
            _height = data.getHeight();
            // Each image and model is wrapped with this page as owner and filled from its message
            // in stored order, which keeps the stored animation indices pointing at the same
            // items.
            _images = new ArrayList<>(data.getImagesCount());
            for(int index = 0; index < data.getImagesCount(); index ++) {
                LuWeiKeVideo.SMPImage item = data.getImages(index);
                LWKPkeDImage entity = new LWKPkeDImage(this);
                entity.init(item);
                _images.add(entity);
            }
            _imageAnis = new ArrayList<>(data.getImageAnisCount());
            _imageAnis.addAll(data.getImageAnisList());
            _models = new ArrayList<>(data.getModelsCount());
            for(int index = 0; index < data.getModelsCount(); index ++) {
                LuWeiKeVideo.SMPModel item = data.getModels(index);
                LWKPkeDModel entity = new LWKPkeDModel(this);
                entity.init(item);
                _models.add(entity);
            }
            _modelAnis = new ArrayList<>(data.getModelAnisCount());
            _modelAnis.addAll(data.getModelAnisList());
        }
        else {
            // With no data the page gets a default width, a 4:3 height by integer division (a
            // width of 1000 gives 750) and empty lists.
            _width = LuWeiKeVideo.SMPConst.CurveThickStdInPageWidth.getNumber();
            _height = _width * 3 / 4;
            _images = new ArrayList<>(4);
            _imageAnis = new ArrayList<>(16);
            _models = new ArrayList<>(16);
            _modelAnis = new ArrayList<>(16);
        }
        return true;
    }

    public LuWeiKeVideo.SMPPage toData()
    {
        // Items are converted in list order so each animation index still names the same item
        // after a round trip through init; the animation lists are copied as they are.
        List<LuWeiKeVideo.SMPImage> images = new ArrayList<>();
        for(int index = 0; index < _images.size(); index ++) {
            LWKPkeDImage item = _images.get(index);
            images.add(item.toData());
        }
        List<LuWeiKeVideo.SMPModel> models = new ArrayList<>();
        for(int index = 0; index < _models.size(); index ++) {
            LWKPkeDModel item = _models.get(index);
            models.add(item.toData());
        }
        LuWeiKeVideo.SMPPage.Builder ret = LuWeiKeVideo.SMPPage.newBuilder();
        ret.setWidth(_width);
        ret.setHeight(_height);
        ret.addAllImages(images);
        ret.addAllImageAnis(_imageAnis);
        ret.addAllModels(models);
        ret.addAllModelAnis(_modelAnis);
        return ret.build();
    }

    // 页面为空时才允许修改尺寸
    public boolean canChangePageSize()
    {
        return _models.size() <= 0 && _modelAnis.size() <= 0 && _images.size() <= 0 && _imageAnis.size() <= 0;
    }

    /**
     * Does not consult canChangePageSize itself, so callers decide whether resizing is allowed;
     * stored items are not rescaled.
     */
    public void changePageSize(int width, int height)
    {
        _width = width;
        _height = height;
    }

    public LWKPackageData getParent()
    {
        return _parent.get();
    }



    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public List<LWKPkeDImage> getImages()
    {
        return _images;
    }

    public List<LuWeiKeVideo.SMPAniImage> getImageAnis()
    {
        return _imageAnis;
    }

    public List<LWKPkeDModel> getModels()
    {
        return _models;
    }

    public List<LuWeiKeVideo.SMPAniModel> getModelAnis()
    {
        return _modelAnis;
    }

    /**
     * Finds the status that applies to aniItem: its own if set, otherwise the nearest earlier
     * entry for the same model index that carries one.
     */
    public LuWeiKeVideo.SMPModel.Status modelAniFindPrevStatus(LuWeiKeVideo.SMPAniModel aniItem)
    {
        if(aniItem.hasStatus() && aniItem.getStatus() != null) {
            return aniItem.getStatus();
        }
        boolean isFind = false;
        // Walks backward and skips entries until aniItem itself is met by reference, so an entry
        // equal only in content does not match, and null comes back if aniItem is absent. E.g. for
        // [A: index 2 with status, B: index 1, aniItem: index 2 without status] the walk meets
        // aniItem, skips B and returns A's status.
        for(int index = _modelAnis.size() - 1; index >= 0; index --) {
            LuWeiKeVideo.SMPAniModel item = _modelAnis.get(index);
            if(!isFind) {
                if(item == aniItem) {
                    isFind = true;
                }
                continue;
            }
            if(item.getIndex() != aniItem.getIndex()) {
                continue;
            }
            if(item.hasStatus() && item.getStatus() != null) {
                return item.getStatus();
            }
        }
        return null;
    }

    public void modelAniAdd(LuWeiKeVideo.SMPAniModel item)
    {
        _modelAnis.add(item);
    }

    /**
     * The new model's index is the list size before the append, and a SHOW entry at time with
     * position (x, y) makes it appear from that time on.
     */
    public void modelAdd(LWKPkeDModel item, int x, int y, int time)
    {
        int index = _models.size();
        _models.add(item);
        LuWeiKeVideo.SMPAniModel.Builder modelAni = LuWeiKeVideo.SMPAniModel.newBuilder();
        modelAni.setType(LuWeiKeVideo.SMPAniModel.TYPE.SHOW);
        modelAni.setIndex(index);
        modelAni.setTime(time);
        LuWeiKeVideo.SMPModel.Status.Builder modelData = LuWeiKeVideo.SMPModel.Status.newBuilder();
        modelData.setX(x);
        modelData.setY(y);
        modelAni.setStatus(modelData.build());
        _modelAnis.add(modelAni.build());
    }

    /**
     * Scales a thickness given for the standard page by the smaller of the width and height
     * ratios, so it fits the tighter dimension; with ratios 0.5 and 0.75 the width wins and a
     * value of 10 becomes 5. A page of exactly the standard size returns the value unchanged.
     */
    public int modelThickness(int value)
    {
        float widthRatio = (float)_width / (float) LuWeiKeVideo.SMPConst.CurveThickStdInPageWidth.getNumber();
        float heightRatio = (float)_height / (float) LuWeiKeVideo.SMPConst.CurveThickStdInPageHeight.getNumber();
        if (widthRatio <= heightRatio) {
            return Math.round((((float)(value * _width)) / (float) LuWeiKeVideo.SMPConst.CurveThickStdInPageWidth.getNumber()));
        }
        return Math.round((((float)(value * _height)) / (float) LuWeiKeVideo.SMPConst.CurveThickStdInPageHeight.getNumber()));
    }

    /**
     * Replays this model's entries in list order, the last SHOW or HIDE at or before time deciding
     * the result. The scan stops at the first entry for that index later than time, so it relies
     * on each index's entries being in time order.
     */
    public boolean modelIsVisible(LWKPkeDModel model, int time)
    {
        int index = _models.indexOf(model);
        boolean ret = false;
        for(LuWeiKeVideo.SMPAniModel item : _modelAnis) {
            if(item.getIndex() != index) {
                continue;
            }
            if(item.getTime() > time) {
                break;
            }
            if(item.getType() == LuWeiKeVideo.SMPAniModel.TYPE.SHOW) {
                ret = true;
            }
            else if(item.getType() == LuWeiKeVideo.SMPAniModel.TYPE.HIDE) {
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Appends a HIDE stamped with time only for models visible at that time, so models already
     * hidden get no extra entry.
     */
    public void modelClearAll(int time)
    {
        for(int index  = 0; index < _models.size(); index ++) {
            LWKPkeDModel model = _models.get(index);
            if(!modelIsVisible(model, time)) {
                continue;
            }
            LuWeiKeVideo.SMPAniModel.Builder modelAni = LuWeiKeVideo.SMPAniModel.newBuilder();
            modelAni.setType(LuWeiKeVideo.SMPAniModel.TYPE.HIDE);
            modelAni.setIndex(index);
            modelAni.setTime(time);
            _modelAnis.add(modelAni.build());
        }
    }



    /**
     * Same lookup as modelAniFindPrevStatus, over the image timeline and image status type.
     */
    public LuWeiKeVideo.SMPImage.Status imageAniFindPrevStatus(LuWeiKeVideo.SMPAniImage aniItem)
    {
        if(aniItem.hasStatus() && aniItem.getStatus() != null) {
            return aniItem.getStatus();
        }
        boolean isFind = false;
        for(int index = _imageAnis.size() - 1; index >= 0; index --) {
            LuWeiKeVideo.SMPAniImage item = _imageAnis.get(index);
            if(!isFind) {
                if(item == aniItem) {
                    isFind = true;
                }
                continue;
            }
            if(item.getIndex() != aniItem.getIndex()) {
                continue;
            }
            if(item.hasStatus() && item.getStatus() != null) {
                return item.getStatus();
            }
        }
        return null;
    }

    public void imageAniAdd(LuWeiKeVideo.SMPAniImage item)
    {
        _imageAnis.add(item);
    }

    /**
     * Same replay as modelIsVisible, with the same reliance on per-index time order; STATUS and
     * ORDER entries leave the result unchanged.
     */
    private boolean imageIsVisible(LWKPkeDImage image, int time)
    {
        int index = _images.indexOf(image);
        boolean ret = false;
        for(LuWeiKeVideo.SMPAniImage item : _imageAnis) {
            if(item.getIndex() != index) {
                continue;
            }
            if(item.getTime() > time) {
                break;
            }
            if(item.getType() == LuWeiKeVideo.SMPAniImage.TYPE.SHOW) {
                ret = true;
            }
            else if(item.getType() == LuWeiKeVideo.SMPAniImage.TYPE.HIDE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * The entry is indexed by the current list size, which is the position the image takes if
     * imageAdd is called next with it, so no other image may be added in between. Point
     * coordinates are truncated to int, and orientation must be a number ORIENTATION defines,
     * since forNumber returns null otherwise.
     */
    public LuWeiKeVideo.SMPAniImage imageCreateAni(LWKPkeDImage data, PointF point, float scale, int orientation, int time)
    {
        int index = _images.size();
        LuWeiKeVideo.SMPAniImage.Builder imageAni = LuWeiKeVideo.SMPAniImage.newBuilder();
        imageAni.setType(LuWeiKeVideo.SMPAniImage.TYPE.SHOW);
        imageAni.setIndex(index);
        imageAni.setTime(time);
        LuWeiKeVideo.SMPImage.Status.Builder imageData = LuWeiKeVideo.SMPImage.Status.newBuilder();
        imageData.setX((int)point.x);
        imageData.setY((int)point.y);
        imageData.setScale(scale);
        imageData.setOrientation(LuWeiKeVideo.SMPImage.ORIENTATION.forNumber(orientation));
        imageAni.setStatus(imageData.build());
        return imageAni.build();
    }

    /**
     * Appends the image and its entry together; the entry's index is expected to equal the image's
     * new position, as imageCreateAni produces it.
     */
    public void imageAdd(LWKPkeDImage item, LuWeiKeVideo.SMPAniImage aniItem)
    {
        _images.add(item);
        _imageAnis.add(aniItem);
    }

    /**
     * Same as modelClearAll, over images and the image timeline.
     */
    public void imageClearAll(int time)
    {
        for(int index  = 0; index < _images.size(); index ++) {
            LWKPkeDImage image = _images.get(index);
            if(!imageIsVisible(image, time)) {
                continue;
            }
            LuWeiKeVideo.SMPAniImage.Builder imageAni = LuWeiKeVideo.SMPAniImage.newBuilder();
            imageAni.setType(LuWeiKeVideo.SMPAniImage.TYPE.HIDE);
            imageAni.setIndex(index);
            imageAni.setTime(time);
            _imageAnis.add(imageAni.build());
        }
    }

    //绘画所有模型
    public void draw(Canvas canvas, RectF rect, int time)
    {
        // An empty or inverted rect has a non-positive area, so nothing is drawn.
        if(rect.width() * rect.height() <= 0) {
            return;
        }

        // Builds the models visible at time. Later entries are skipped rather than ending the
        // scan, each SHOW appends the model and stores its position, and each HIDE removes it, so
        // models paint in the order of their SHOW entries. Every entry's index must be a valid
        // position in _models.
        List<LWKPkeDModel> models = new ArrayList<>(_models.size());
        for(int index = 0; index < _modelAnis.size(); index ++) {
            LuWeiKeVideo.SMPAniModel item = _modelAnis.get(index);
            if(time < item.getTime()) {
                continue;
            }
            LWKPkeDModel model = _models.get(item.getIndex());
            LuWeiKeVideo.SMPAniModel.TYPE type = item.getType();
            if(type == LuWeiKeVideo.SMPAniModel.TYPE.SHOW) {
                models.add(model);
                model.setTempPosX(item.getStatus().getX());
                model.setTempPosY(item.getStatus().getY());
            }
            else if(type == LuWeiKeVideo.SMPAniModel.TYPE.HIDE) {
                models.remove(model);
            }

        }

        // save and restore bracket the page transform so the caller's canvas state is unchanged
        // afterwards; the page is offset to the coordinate origin and scaled by 1/scale, both
        // taken from SMDFGetCoordinate for this page and rect.
        canvas.save();
        {
            LWKPackage.SMDrawingCoordinate coordinate = LWKPackage.SMDFGetCoordinate(rect, this);
            canvas.translate(coordinate.x, coordinate.y);
            canvas.scale(1 / coordinate.scale, 1 / coordinate.scale);
            for(int index  = 0; index < models.size(); index ++) {
                LWKPkeDModel model = models.get(index);
                model.draw(canvas, time);
            }
        }
        canvas.restore();

    }

    //绘画图片
    public void drawImage(Canvas canvas, RectF rect, int time)
    {
        if(rect.width() * rect.height() <= 0) {
            return;
        }
        if(_images.size() <= 0) {
            return;
        }

        // Every image starts hidden in stored order. Replaying entries up to time then sets
        // visibility, current status and stacking, and the final list order is the paint order,
        // with later images drawn over earlier ones.
        List<LWKPkeDImage> images = new ArrayList<>(_images.size());
        for(int index = 0; index < _images.size(); index ++) {
            LWKPkeDImage image = _images.get(index);
            image.setTempIsShow(false);
            images.add(image);
        }
        for(int index = 0; index < _imageAnis.size(); index ++) {
            LuWeiKeVideo.SMPAniImage item = _imageAnis.get(index);
            if(time < item.getTime()) {
                continue;
            }
            LWKPkeDImage image = _images.get(item.getIndex());
            switch (item.getType()) {
                case SHOW: {
                    image.setTempIsShow(true);
                    image.setTempStatus(item.getStatus());
                }
                break;
                case STATUS: {
                    image.setTempStatus(item.getStatus());
                }
                break;
                case HIDE: {
                    image.setTempIsShow(false);
                }
                break;
                // ORDER removes the image, then reinserts it by orderStep: for [A,B,C,D] with B at
                // 1, step 2 inserts at 1+2-1 = 2 giving [A,C,B,D], step 1 leaves it in place, and
                // step -1 inserts at 0 giving [B,A,C,D]. The target must stay within the list or
                // add throws.
                case ORDER: {
                    int order = images.indexOf(image);
                    if(order >= 0) {
                        images.remove(order);
                        if(item.getOrderStep() > 0) {
                            images.add(order +item.getOrderStep() - 1, image);
                        }
                        else {
                            images.add(order +item.getOrderStep(), image);
                        }
                    }
                }
                break;
            }

        }
        canvas.save();
        {
            LWKPackage.SMDrawingCoordinate coordinate = LWKPackage.SMDFGetCoordinate(rect, this);
            canvas.translate(coordinate.x, coordinate.y);
            canvas.scale(1 / coordinate.scale, 1 / coordinate.scale);
            for(int index  = 0; index < images.size(); index ++) {
                LWKPkeDImage image = images.get(index);
                // Hidden images keep their place in the stacking order but are not painted.
                if(!image.getTempIsShow()) {
                    continue;
                }
                image.draw(canvas, time);
            }
        }
        canvas.restore();
    }

}
