/*
 * Holds the in-memory content of one package: pages, page-turn animations, image ID counter, total
 * time, background color and image, audio format, encode version, and a separate exData record.
 * init either builds a new package with PageMaxNumber blank pages and a fresh exData, or loads the
 * data and exData files through the parent's paths. toData and save write it back, and save first
 * copies the total time into the exData length. The parent is held weakly, so file paths can be
 * resolved only while the owning LWKPackage is alive.
 */
package com.jaldarix.ttweike;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jaldarix.engine.FileUtils;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.proto.LuWeiKeVideo.SMPAniPage;
import com.jaldarix.proto.LuWeiKeVideo.SMPConst;
import com.jaldarix.proto.LuWeiKeVideo.SMPEncode;
import com.jaldarix.proto.LuWeiKeVideo.SMPPackageData;
import com.jaldarix.proto.LuWeiKeVideo.SMPPackageExData;
import com.jaldarix.proto.LuWeiKeVideo.SMPPage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class LWKPackageData {

    /**
     * getParent returns null once the owning LWKPackage has been collected, after which every path
     * lookup here fails.
     */
    private WeakReference<LWKPackage> _parent;

    private int _pageStartIndex;
    private List<LWKPkeDPage> _pages;
    /**
     * Page-turn animations in the order getPageIndexAtTime walks them.
     */
    private List<SMPAniPage> _pageAnis;
    private int _imageIDMax;
    private int _totalTime;
    private boolean _top10ImageSame;
    private int _pageBGDImageID;
    private int[] _pageBGDColor = new int[4]; // R8G8B8A8
    private Bitmap _pageBGDOSImage; // 使用OS的图形对象
    private boolean _audioIsAAC;
    private int _encodeVersion;
    private SMPPackageExData _exData; // 和其他分离

    public LWKPackageData(LWKPackage parent) {
        _parent = new WeakReference<>(parent);
    }

    /**
     * Returns false if either file cannot be read or parsed; fields copied before the failure keep
     * their partly loaded values.
     */
    public boolean init(boolean isNew) {
        if (isNew) {
            _pageStartIndex = 0;
            // A new package always gets exactly PageMaxNumber blank pages, each initialised from
            // null.
            _pages = new ArrayList<>(SMPConst.PageMaxNumber.getNumber());
            for (int i = 0; i < SMPConst.PageMaxNumber.getNumber(); i++) {
                LWKPkeDPage page = new LWKPkeDPage(this);
                page.init(null);
                _pages.add(page);
            }

            _pageAnis = new ArrayList<>(16);

            _imageIDMax = 0;
            _totalTime = 0;
            _pageBGDColor[0] = 248; // R
            _pageBGDColor[1] = 248; // G
            _pageBGDColor[2] = 248; // B
            _pageBGDColor[3] = 255; // A

            _audioIsAAC = true;
            // A new package is stamped with the encode version this code writes.
            _encodeVersion = SMPEncode.EncodeVERSION.getNumber();

            // Creation time comes from the system clock directly, not from
            // LWKPackage.CurrentTimeMS.
            _exData = SMPPackageExData.newBuilder()
                    .setUuid(UUID.randomUUID().toString())
                    .setCreateTime(System.currentTimeMillis())
                    .setLength(0)
                    .build();

        } else {

            boolean isError = false;

            FileInputStream dataInput = null;

            try {
                dataInput = new FileInputStream(getParent().getDataPath());
                SMPPackageData data = SMPPackageData.parseFrom(dataInput);

                // 拷贝数据
                _pageStartIndex = data.getPageStartIndex();

                _pages = new ArrayList<>(data.getPagesCount());
                for (int i = 0; i < data.getPagesCount(); i++) {
                    SMPPage page = data.getPages(i);

                    LWKPkeDPage dPage = new LWKPkeDPage(this);
                    dPage.init(page);

                    _pages.add(dPage);
                }

                _pageAnis = new ArrayList<>(data.getPageAnisCount());
                _pageAnis.addAll(data.getPageAnisList());

                _imageIDMax = data.getImageIDMax();
                _totalTime = data.getTotalTime();
                _top10ImageSame = data.getTop10ImageSame();
                _pageBGDImageID = data.getPageBGDImageID();
                // Unpacks the single stored int into the four-channel array using the layout of
                // SMDFColorEncode.
                LWKPackage.SMDFColorDecode(data.getPageBGDColor(), _pageBGDColor);
                _audioIsAAC = data.getAudioIsAAC();
                _encodeVersion = data.getEncodeVersion();

                // Decodes the background bitmap only when a background image ID is set.
                loadPageBGDOSImage();

            } catch (Exception e) {
                isError = true;
            } finally {
                if (dataInput != null) {
                    try {
                        dataInput.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returning here skips the exData read, so _exData keeps whatever it held before.
            if (isError) {
                return false;
            }

            FileInputStream exDataInput = null;

            try {
                // A missing or unreadable exData fails the whole init, unlike
                // LWKPackage.exDataGet, which returns null.
                exDataInput = new FileInputStream(getParent().getExDataPath());
                _exData = SMPPackageExData.parseFrom(exDataInput);
            } catch (Exception e) {
                return false;
            } finally {
                if (exDataInput != null) {
                    try {
                        exDataInput.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Serializes every page through its own toData and packs the color back into one int.
     */
    public SMPPackageData toData() {
        List<SMPPage> pages = new ArrayList<>();
        for (int i = 0; i < _pages.size(); i++) {
            LWKPkeDPage page = _pages.get(i);
            pages.add(page.toData());
        }

        return SMPPackageData.newBuilder()
                .setPageStartIndex(_pageStartIndex)
                .setImageIDMax(_imageIDMax)
                .setTotalTime(_totalTime)
                .setTop10ImageSame(_top10ImageSame)
                .setPageBGDImageID(_pageBGDImageID)
                .setPageBGDColor(LWKPackage.SMDFColorEncode(_pageBGDColor))
                .setAudioIsAAC(_audioIsAAC)
                .setEncodeVersion(_encodeVersion)
                .addAllPages(pages)
                .addAllPageAnis(_pageAnis)
                .build();
    }

    /**
     * Errors are printed and logged but not returned; a failed data write still goes on to write
     * exData.
     */
    public void save() {
        FileOutputStream dataOutput = null;

        try {
            dataOutput = new FileOutputStream(getParent().getDataPath());

            toData().writeTo(dataOutput);
        } catch (Exception e) {
            e.printStackTrace();

            Log.d(getClass().getSimpleName(), "save data fail");
        } finally {
            if (dataOutput != null) {
                try {
                    dataOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Keeps exData length equal to the total time, rebuilding the immutable record only when
        // the two differ.
        if (_totalTime != _exData.getLength()) {
            _exData = _exData.toBuilder().setLength(_totalTime).build();
        }

        FileOutputStream exDataOutput = null;

        try {
            exDataOutput = new FileOutputStream(getParent().getExDataPath());

            _exData.writeTo(exDataOutput);
        } catch (Exception e) {
            e.printStackTrace();

            Log.d(getClass().getSimpleName(), "save ex data fail");
        } finally {
            if (exDataOutput != null) {
                try {
                    exDataOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 根据总时间找到当前的页码
    public int getPageIndexAtTime(int time) {
        // Starts at the start page and walks the animations in order; each one whose end time has
        // been reached moves the index to its page, and the walk stops at the first one not yet
        // finished. Example: ends 1000 (page 1) and 3000 (page 2): time 2000 gives 1, time 3000
        // gives 2. With no animations, the start page is returned.
        int index = _pageStartIndex;
        for (int i = 0; i < _pageAnis.size(); i++) {
            SMPAniPage aniPage = _pageAnis.get(i);
            if (time >= aniPage.getTimeEnd()) {

                if (i < _pageAnis.size() - 1) {
                    index = aniPage.getIndex();
                    continue;
                } else {
                    index = aniPage.getIndex();
                    return index;
                }
            }

            // 翻页过程中仍返回上一页
            if (time > aniPage.getTimeStart()) {
            }

            break;
        }

        return index;
    }

    // 改变页面大小
    // 如果页面上有元素，改变失败
    public boolean changePageSize(int width, int height) {
        // All pages are checked before any is changed, so either every page is resized or none is.
        for (int i = 0; i < _pages.size(); i++) {
            LWKPkeDPage page = _pages.get(i);

            if (!page.canChangePageSize()) {
                return false;
            }
        }

        for (int i = 0; i < _pages.size(); i++) {
            LWKPkeDPage page = _pages.get(i);
            page.changePageSize(width, height);
        }

        return true;
    }

    /**
     * Keeps an already loaded bitmap instead of decoding it again; an ID of 0 or less drops the
     * bitmap.
     */
    public void loadPageBGDOSImage() {
        if (_pageBGDImageID > 0) {
            if (_pageBGDOSImage == null) {
                _pageBGDOSImage = BitmapFactory.decodeFile(getParent().getBackgroundPath());
            }
        } else {
            _pageBGDOSImage = null;
        }
    }

    public LWKPackage getParent() {
        return _parent.get();
    }

    public SMPPackageExData getExData() {
        return _exData;
    }

    public int getPageStartIndex() {
        return _pageStartIndex;
    }

    public void setPageStartIndex(int value) {
        _pageStartIndex = value;
    }

    public int getImageIDMax() {
        return _imageIDMax;
    }

    public void setImageIDMax(int value) {
        _imageIDMax = value;
    }

    public int getTotalTime() {
        return _totalTime;
    }

    public void setTotalTime(int value) {
        _totalTime = value;
    }

    public boolean isTop10ImageSame() {
        return _top10ImageSame;
    }

    public int getPageBGDImageID() {
        return _pageBGDImageID;
    }

    public void setPageBGDImageID(int value) {
        _pageBGDImageID = value;
    }

    public int[] getPageBGDColor() {
        return _pageBGDColor; // 这里不能安全的修改数组对象里面的值
    }

    /**
     * Copies the four values into the existing array, so the caller's array is not kept; ref must
     * hold at least four elements.
     */
    public void setPageBGDColor(int[] ref) {
        _pageBGDColor[0] = ref[0];
        _pageBGDColor[1] = ref[1];
        _pageBGDColor[2] = ref[2];
        _pageBGDColor[3] = ref[3];
    }

    public Bitmap getPageBGDOSImage() {
        return _pageBGDOSImage;
    }

    public void setPageBGDOSImage(Bitmap back) {
        _pageBGDOSImage = back;
    }

    // 同步_pageBGDOSImage
    public void savePageBGDOSImage() {
        // With an image ID set, writes the bitmap as JPEG at quality 99 only if one is loaded;
        // with no ID, deletes the background file so disk and memory agree.
        if (_pageBGDImageID > 0) {
            if (_pageBGDOSImage != null) {
                ImageUtil.saveBitmapToJPG(_pageBGDOSImage, 99, getParent().getBackgroundPath());
            }
        } else {
            FileUtils.deleteFile(getParent().getBackgroundPath());
        }
    }


    public boolean audioIsAAC() {
        return _audioIsAAC;
    }

    public int getEncodeVersion() {
        return _encodeVersion;
    }

    /**
     * Returns the live list, so changes by the caller change this package.
     */
    public List<LWKPkeDPage> getPages() {
        return _pages;
    }

    public int getPagesCount() {
        return _pages.size();
    }

    public List<SMPAniPage> getPageAnis() {
        return _pageAnis;
    }

    /**
     * Appends without sorting; getPageIndexAtTime relies on the list order matching time order.
     */
    public void pageAnisAdd(SMPAniPage aniPage) {
        _pageAnis.add(aniPage);
    }
}
