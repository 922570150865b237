/*
 * Keeps a directory of draft packages under the app's files area, with one instance created by
 * init and returned by shared. Construction creates the "draft" directory and deletes each
 * subdirectory that LWKPackage.checkIsWeiKe rejects, so later listings only see valid packages.
 * New draft paths join a timestamp with a random UUID. Saving and removing post NoteDraftsChanged
 * on the default EventBus so subscribers can refresh. The other methods read one draft's preview
 * image, data file time and AAC file size.
 */
package com.jaldarix.ttwk.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.jaldarix.engine.FileUtils;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.ttweike.LWKPackage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public final class TKWeiKeManager {
    
    public static class NoteDraftsChanged {}
    
    /**
     * Only the first call builds the instance, and later calls with another context are ignored;
     * shared returns null until this has run.
     */
    public static void init(Context context) {
        if (g_Obj == null) g_Obj = new TKWeiKeManager(context);
    }
    
    public static TKWeiKeManager shared() {
        return g_Obj;
    }
    
    private static TKWeiKeManager g_Obj;
    
    //=====
    
    private TKWeiKeManager(Context context) {
        draftDir = FileUtils.getSystemFilesPath(context, "draft");
        FileUtils.createDir(draftDir);
        
        draftDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        
        // 清理无用目录（没有正确文件结构的目录都清除掉）
        File dir = new File(draftDir);
        for (File sub:FileUtils.getSubDir(dir)) {
            String path = sub.getAbsolutePath();
            if (sub.exists()&&!LWKPackage.checkIsWeiKe(path))
                FileUtils.deleteDir(path);
        }
    }
    
    public String draftNewPath() {
        // Only builds the name: a 14-digit timestamp, a hyphen and a random UUID, with nothing
        // created on disk, so drafts made in the same second still differ.
        return draftDir+File.separator+draftDateFormatter.format(new Date())+"-"+UUID.randomUUID().toString();
    }
    
    /**
     * Nothing is written here; it only tells subscribers that the draft list may have changed.
     */
    public void draftSaved(String path) {
        EventBus.getDefault().post(new NoteDraftsChanged());
    }
    
    public void draftRemove(String path) {
        FileUtils.deleteDir(path);
        
        EventBus.getDefault().post(new NoteDraftsChanged());
    }
    
    public List<String> draftAllPaths() {
        File dir = new File(draftDir);
        List<String> paths = new ArrayList<>(16);
        for (File sub:FileUtils.getSubDir(dir)) {
            String path = sub.getAbsolutePath();
            if (sub.exists()&&LWKPackage.checkIsWeiKe(path)) {
                int i = 0;
                // Insertion sort that puts path before the first larger entry, so the list stays
                // in ascending string order, which is oldest first since names lead with the
                // timestamp. For example, with [a, c] and path b, the loop stops at i=1, giving
                // [a, b, c].
                for (;i < paths.size(); i++) if (paths.get(i).compareTo(path)>0) break;
                paths.add(i, path);
            }
        }
        return paths;
    }
    
    public Bitmap draftThumbnail(String path, int width, int height) {
        // 选取宽度最接近的预览图
        int idx = 0;
        int minDiff = 0;
        // Picks the preview whose width is nearest the request, with j==0 seeding minDiff and ties
        // keeping the earlier index. If the widths were 100 and 200 and width is 160, the diffs
        // are 60 and 40, so idx becomes 1.
        for (int j = 0; j < LWKPackage.SMPkePreviewSizeCount; j++) {
            int diff = Math.abs(width-LWKPackage.SMPkePreviewWs[j]);
            if (j == 0||diff<minDiff) {
                idx = j;
                minDiff = diff;
            }
        }
        String prev = LWKPackage.pathOfPreview(path, idx);
        return ImageUtil.getImageBitmap(prev);
    }
    
    public long draftModificationDate(String path) {
        String data = LWKPackage.pathOfData(path);
        File file = new File(data);
        // File.lastModified gives 0 when the data file does not exist.
        return file.lastModified();
    }
    
    public boolean draftCanPublish(String path) {
        File aac = new File(LWKPackage.pathOfAAC(path));
        // A missing file or a directory gives false, and so does any file of 1024 bytes or less.
        return aac.exists()&&aac.isFile()&&aac.length()>1024;
    }
    
    //=====
    
    private String draftDir; // 草稿箱路径
    private SimpleDateFormat draftDateFormatter;
}
