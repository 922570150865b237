/*
 * Manages a package stored as a directory on disk. Static helpers build fixed file paths under a
 * work directory, read and write the protobuf exData file, test whether a directory holds a data
 * file, and copy a package in under a fresh UUID name. A fit-to-view transform maps page
 * coordinates to view pixels and back, and colors are packed as four 8-bit channels in one int. An
 * instance is bound to one directory by init, which decides whether the package is new and creates
 * an LWKPackageData that loads or starts the content. After that it serves paths and the data
 * object; _data is set only when that load succeeds.
 */
package com.jaldarix.ttweike;

import android.graphics.PointF;
import android.graphics.RectF;

import com.jaldarix.engine.FileUtils;
import com.jaldarix.proto.LuWeiKeVideo.SMPEncode;
import com.jaldarix.proto.LuWeiKeVideo.SMPPackageExData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public final class LWKPackage {

    /**
     * Lets a caller replace the clock that CurrentTimeMS reads.
     */
    public static interface TimeDelegate
    {
        long lwkTimeCurrentMS();
    }

    /**
     * Shared by every caller of CurrentTimeMS; while it is null, the system wall clock is used.
     */
    public static TimeDelegate TimeDelegate;

    public static long CurrentTimeMS()
    {
        if (TimeDelegate != null) {
            return TimeDelegate.lwkTimeCurrentMS();
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Puts channel 0 in the lowest byte and channel 3 in the highest, each masked to 8 bits so
     * larger values wrap, e.g. {248,248,248,255} gives 0xFFF8F8F8, which is negative as an int.
     */
    public static int SMDFColorEncode(int[] c4) {
        int rst = 0;

        rst |= (c4[0] & 0xff);
        rst |= (c4[1] & 0xff) << 8;
        rst |= (c4[2] & 0xff) << 16;
        rst |= (c4[3] & 0xff) << 24;

        return rst;
    }

    /**
     * Inverse of SMDFColorEncode; the unsigned shift plus the mask keeps each channel in 0..255
     * even when the packed int is negative, and outC4 must hold at least four elements.
     */
    public static void SMDFColorDecode(int color, int[] outC4) {
        outC4[0] = (color & 0xff);
        outC4[1] = (color >>> 8) & 0xff;
        outC4[2] = (color >>> 16) & 0xff;
        outC4[3] = (color >>> 24) & 0xff;
    }

    /**
     * Result of fitting a page into a view: scale is page units per view pixel, and x and y are
     * the view offsets of the fitted page image.
     */
    public final static class SMDrawingCoordinate {
        public float scale;
        public float x;
        public float y;
    }

    /**
     * Fits the page into rect keeping its aspect ratio and centers it; a page at least as wide as
     * the view fills the width and gets bands above and below, otherwise it fills the height.
     * Example: page 1600x900 in a 800x600 rect, 1.78 >= 1.33, so viewImgHeight = 800*900/1600 =
     * 450, scale = 900/450 = 2, x = 0, y = (600-450)/2 = 75.
     */
    public static SMDrawingCoordinate SMDFGetCoordinate(RectF rect, LWKPkeDPage page) {

        SMDrawingCoordinate coordinate = new SMDrawingCoordinate();

        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();

        if (pageWidth / pageHeight >= rect.width() / rect.height()) {
            float viewHeight = rect.height();
            float viewImgHeight = rect.width() * pageHeight / pageWidth;

            coordinate.scale = pageHeight / viewImgHeight;
            coordinate.x = 0;
            coordinate.y = (viewHeight - viewImgHeight) * 0.5f;
        } else {
            float viewWidth = rect.width();
            float viewImgWidth = rect.height() * pageWidth / pageHeight;

            coordinate.scale = pageWidth / viewImgWidth;
            coordinate.x = (viewWidth - viewImgWidth) * 0.5f;
            coordinate.y = 0;
        }

        return coordinate;
    }

    /**
     * Same fit as the RectF overload computed from an integer size; the two must stay identical
     * for the same dimensions.
     */
    public static SMDrawingCoordinate SMDFGetCoordinate(int width, int height, LWKPkeDPage page) {

        SMDrawingCoordinate coordinate = new SMDrawingCoordinate();

        float rectWidth = width;
        float rectHeight = height;

        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();

        if (pageWidth / pageHeight >= rectWidth / rectHeight) {
            float viewHeight = rectHeight;
            float viewImgHeight = rectWidth * pageHeight / pageWidth;

            coordinate.scale = pageHeight / viewImgHeight;
            coordinate.x = 0;
            coordinate.y = (viewHeight - viewImgHeight) * 0.5f;
        } else {
            float viewWidth = rectWidth;
            float viewImgWidth = rectHeight * pageWidth / pageHeight;

            coordinate.scale = pageWidth / viewImgWidth;
            coordinate.x = (viewWidth - viewImgWidth) * 0.5f;
            coordinate.y = 0;
        }

        return coordinate;
    }

    /**
     * Page to view: divide by scale, add the offset, round to whole pixels; with the fit above,
     * page (800,450) maps to (400,300).
     */
    public static void ConvertPointToView(SMDrawingCoordinate coordinate, float pageX, float pageY, PointF pt) {
        pt.x = Math.round(pageX / coordinate.scale + coordinate.x);
        pt.y = Math.round(pageY / coordinate.scale + coordinate.y);
    }

    /**
     * View to page, the reverse of ConvertPointToView; both directions round, so a round trip can
     * land a little away from the start point.
     */
    public static void ConvertPointFromView(SMDrawingCoordinate coordinate, float viewX, float viewY, PointF pt) {
        pt.x = Math.round((viewX - coordinate.x) * coordinate.scale);
        pt.y = Math.round((viewY - coordinate.y) * coordinate.scale);
    }

    public static float SMPointGetLength(PointF ptPrev, PointF ptCurrent) {
        return (float) Math.sqrt((ptCurrent.x - ptPrev.x) * (ptCurrent.x - ptPrev.x)
                + (ptCurrent.y - ptPrev.y) * (ptCurrent.y - ptPrev.y));
    }

    public static void SMCGPointGetMidPoint(PointF ptPrev, PointF ptCurrent, PointF pt) {
        pt.x = (ptPrev.x + ptCurrent.x) * 0.5f;
        pt.y = (ptPrev.y + ptCurrent.y) * 0.5f;
    }

    /**
     * p = 0 gives a and p = 1 gives b; values outside 0..1 extrapolate beyond them.
     */
    public static float GAFMathInterpolationLinear(float p, float a, float b) {
        return (1 - p) * a + p * b;
    }


    // Utils
    public static final int[] SMPkePreviewWs = {100 + 60, 200 + 120, 400 + 240};
    /**
     * Paired by index with SMPkePreviewWs through the SMPkePreviewSize constants: small 160x90,
     * medium 320x180, big 640x360; SMPkePreviewSizeCount is the array length.
     */
    public static final int[] SMPkePreviewHs = {56 + 34, 112 + 68, 225 + 135};

    public static final int SMPkePreviewSizeSmall = 0;
    public static final int SMPkePreviewSizeMedium = 1;
    public static final int SMPkePreviewSizeBig = 2;
    public static final int SMPkePreviewSizeCount = 3;

    public static final String SMPackageExt = "weike";

    public static String pathOfMp3(String workDir) {
        return pathOfFile(workDir, "sound.mp3");
    }

    public static String pathOfAAC(String workDir) {
        return pathOfFile(workDir, "sound.aac");
    }

    public static String pathOfData(String workDir) {
        return pathOfFile(workDir, "data");
    }

    public static String pathOfExData(String workDir) {
        return pathOfFile(workDir, "exData");
    }

    /**
     * One file per image ID, e.g. ID 3 gives image3.jpg.
     */
    public static String pathOfImage(String workDir, int imageID) {
        return pathOfFile(workDir, "image" + imageID + ".jpg");
    }

    /**
     * sizeIndex is one of the SMPkePreviewSize constants, e.g. medium gives preview1.jpg.
     */
    public static String pathOfPreview(String workDir, int sizeIndex) {
        return pathOfFile(workDir, "preview" + sizeIndex + ".jpg");
    }

    public static String pathOfBackground(String workDir) {
        return pathOfFile(workDir, "background.jpg");
    }

    public static String pathOfPrepare(String workDir) {
        return pathOfFile(workDir, "prepare.zip");
    }

    /**
     * Adds a slash only when workDir lacks a trailing one, so "/a" and "/a/" both give "/a/data".
     */
    private static String pathOfFile(String workDir, String fileName) {
        if (workDir.endsWith("/")) {
            return workDir + fileName;
        } else {
            return workDir + "/" + fileName;
        }
    }

    /**
     * Returns null on any failure, including a missing file or unparsable content; the stream is
     * closed in every case.
     */
    public static SMPPackageExData exDataGet(String workDir) {

        SMPPackageExData exData = null;
        FileInputStream exInput = null;

        try {
            exInput = new FileInputStream(pathOfExData(workDir));
            exData = SMPPackageExData.parseFrom(exInput);
        } catch (Exception e) {
            exData = null;
        } finally {
            if (exInput != null) {
                try {
                    exInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return exData;
    }

    /**
     * Opening the stream truncates any existing exData file before writing; any exception gives
     * false, while a failed close is only printed and still gives true.
     */
    public static boolean exDataSave(SMPPackageExData exData, String workDir) {

        FileOutputStream exOutput = null;

        try {
            exOutput = new FileOutputStream(pathOfExData(workDir));
            exData.writeTo(exOutput);
        } catch (Exception e) {
            return false;
        } finally {
            if (exOutput != null) {
                try {
                    exOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * When canNotUNZIP is set, returns true without looking at the path; otherwise the path is
     * treated as an unpacked package directory.
     */
    public static boolean check(String filePathZIP, boolean canNotUNZIP)
    {
        if (canNotUNZIP) {

            return true;

        } else {

            return checkIsWeiKe(filePathZIP);
        }
    }

    /**
     * A directory counts as a package only if its data file exists and is not a directory; exData
     * is not checked here.
     */
    public static boolean checkIsWeiKe(String filePathWeiKe)
    {
        File weikeDataFile = new File(pathOfData(filePathWeiKe));
        return weikeDataFile.exists() && !weikeDataFile.isDirectory();
    }

    /**
     * Copies into a staging directory tmpName/uuid, rewrites exData so its uuid matches the
     * directory name, then renames it into rootDir/uuid. Each failure after the copy deletes the
     * staging directory and returns false, so no half-prepared copy is left behind.
     */
    public static boolean copyWeiKe(String sourcePath, String tmpName, String rootDir) {
        String weikeUUID = UUID.randomUUID().toString();
        String tmpFullName = tmpName + File.separator + weikeUUID;

        if (!FileUtils.copy(sourcePath, tmpFullName)) {
            return false;
        }

        File tmpFile = new File(tmpFullName);

        SMPPackageExData exData = exDataGet(tmpFullName);
        if (exData != null) {
            exData = exData.toBuilder().setUuid(weikeUUID).build();
        } else {
            FileUtils.deleteDir(tmpFullName);
            return false;
        }

        if (!exDataSave(exData, tmpFullName)) {
            FileUtils.deleteDir(tmpFullName);
            return false;
        }

        File weike = new File(rootDir + File.separator + weikeUUID);
        if (tmpFile.renameTo(weike)) {
            return true;
        } else {
            FileUtils.deleteDir(tmpFullName);
            return false;
        }
    }

    // Object
    private String _workDir;
    private LWKPackageData _data;

    /**
     * An existing directory is new when it has no regular data file; a missing directory is
     * created only when canCreate is set, and false is returned if it cannot be created or
     * creation is not allowed.
     */
    public boolean init(String workDir, boolean canCreate) {
        File workDirFile = new File(workDir);

        boolean isNew = false;

        if (workDirFile.exists() && workDirFile.isDirectory()) {
            File dataFile = new File(pathOfData(workDirFile.getAbsolutePath()));
            isNew = !dataFile.exists() || !dataFile.isFile();
        } else if (canCreate) {
            isNew = true;

            if (!workDirFile.mkdirs()) {
                return false;
            }
        } else {
            return false;
        }

        // Set before data.init, because LWKPackageData reads the data and exData paths back
        // through this object.
        _workDir = workDirFile.getAbsolutePath();
        LWKPackageData data = new LWKPackageData(this);
        if (!data.init(isNew)) {
            return false;
        }
        // Assigned only after a successful load, so a failed init leaves the previous _data in
        // place.
        _data = data;

        return true;
    }

    /// 改变页面大小
    /// 如果页面上有元素，改变失败
    public boolean changePageSize(int width, int height) {
        // Needs a prior successful init, since _data is null until then.
        return _data.changePageSize(width, height);
    }

    public boolean encodeIsSupport() {
        // Supported when the package's stored encode version is not newer than the version this
        // code encodes.
        return SMPEncode.EncodeVERSION.getNumber() >= _data.getEncodeVersion();
    }

    public String getWorkDir() {
        return _workDir;
    }

    public String getMp3Path() {
        return pathOfMp3(_workDir);
    }

    public String getAACPath() {
        return pathOfAAC(_workDir);
    }

    public String getDataPath() {
        return pathOfData(_workDir);
    }

    public String getExDataPath() {
        return pathOfExData(_workDir);
    }

    public String getImagePath(int imageID) {
        return pathOfImage(_workDir, imageID);
    }

    public String getPreviewPath(int sizeIndex) {
        return pathOfPreview(_workDir, sizeIndex);
    }

    public String getBackgroundPath() {
        return pathOfBackground(_workDir);
    }

    public String getPreparePath() {
        return pathOfPrepare(_workDir);
    }

    public LWKPackageData getData() {
        return _data;
    }

}
