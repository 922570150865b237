/*
 * Static UI helpers: short toasts that do nothing without a Context, readable ages and byte sizes,
 * network images loaded into ImageViews, and margin changes. An image is shown by first setting a
 * placeholder drawable, then handing the URL of the thumbnail whose width best fits the view to
 * the Universal Image Loader singleton.
 */
package com.jaldarix.ttwk.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.net.TKNwModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TKEngine {


    /**
     * A null context returns silently, but error must not be null; its message falls back to the
     * text chosen for its code when none was given.
     */
    public static void toastError(Context context, TKError error) {
        if( context == null )
        {
            return;
        }

        Toast.makeText(context, error.getMsg(), Toast.LENGTH_SHORT).show();
    }

    public static void toastMessage(Context context, String msg) {
        if( context == null )
        {
            return;
        }

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastMessage(Context context, int msgId) {
        if( context == null )
        {
            return;
        }

        Toast.makeText(context, context.getString(msgId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Built once and shared by all calls; it formats in the default locale and time zone and is
     * used only for ages of three days or more.
     */
    private static SimpleDateFormat g_TimeFormatter;

    static
    {
        g_TimeFormatter = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
    }

    /**
     * Takes an epoch-millisecond timestamp. Under three days it gives a relative age, floored. For
     * example, 150000 ms ago gives "2分钟前", since 2.5 is floored to 2. Older times give the
     * calendar date. A future timestamp makes age negative and falls into the first branch.
     */
    public static String timeString(long time) {
        long age = System.currentTimeMillis() - time;

        if( age < 60000 )
        {
            return "不足一分钟";
        }
        else if( age < 3600000 )
        {
            return Long.toString((long)Math.floor(age / 60.0 / 1000.0)) + "分钟前";
        }
        else if( age < 86400000 )
        {
            return Long.toString((long)Math.floor(age / 60.0 / 60.0 / 1000.0)) + "小时前";
        }
        else if( age < 259200000 )
        {
            return Long.toString((long)Math.floor(age / 60.0 / 60.0 / 24.0 / 1000.0)) + "天前";
        }
        else
        {
            return g_TimeFormatter.format(new Date(time));
        }
    }

    /**
     * Byte counts below 1024 are exact, while larger units round to nearest, so 1536 bytes gives
     * 1.5, shown as "2KB". Negative sizes fall into the byte branch.
     */
    public static String fileSizeString(long fileSize) {
        if( fileSize < 1024 )
        {
            return Long.toString(fileSize)  + "字节";

        }
        else if( fileSize < 1048576 )
        {
            return Long.toString(Math.round(fileSize / 1024.0)) + "KB";

        }
        else if( fileSize < 1073741824 )
        {
            return Long.toString(Math.round(fileSize / 1024.0 / 1024.0)) + "MB";

        }
        else
        {
            return Long.toString(Math.round(fileSize / 1024.0 / 1024.0 / 1024.0)) + "GB";
        }

    }

    public static void configAvatarImage(ImageView ivImage, TKNwModel.Image photo) {
        configIVImage(ivImage, photo, R.drawable.tkr_user_avatar_def);
    }

    public static void configScreenshotImage(ImageView ivImage, TKNwModel.Image photo) {
        configIVImage(ivImage, photo, R.drawable.tkr_video_screenshot_def);
    }

    public static void configIVImage(ImageView ivImage, TKNwModel.Image photo, int defImageId) {
        // The placeholder is set first, so it stays if photo or URL is null and shows while the
        // loader fetches.
        ivImage.setImageResource(defImageId);

        if( photo == null )
        {
            return;
        }

        int selected = -1;
        int minDiff = 0;

        // Pick the thumbnail whose width is closest to the view's width
        for( int i = 0; i < photo.getThumbnails().size(); ++i )
        {
            TKNwModel.ImageThumbnail thumbnail = photo.getThumbnails().get(i);
            // Ties keep the earlier thumbnail. For example, a view width of 200 with thumbnail
            // widths 120, 320 and 240 gives diffs 80, 120 and 40, so index 2 wins. Before layout
            // getWidth is 0, so the narrowest thumbnail is picked.
            int diff = Math.abs(ivImage.getWidth() - thumbnail.getW());

            if( selected < 0 || diff < minDiff )
            {
                selected = i;
                minDiff = diff;
            }
        }

        String url = null;

        // An empty thumbnail list leaves selected at -1, so the full-size URL is used.
        if( selected < 0 )
        {
            url = photo.getUrl();
        }
        else
        {
            TKNwModel.ImageThumbnail thumbnail = photo.getThumbnails().get(selected);
            url = thumbnail.getUrl();
        }

        if( url != null )
        {
            ImageLoader.getInstance().displayImage(url, ivImage);
        }
    }

    public static void setViewMargins(View view, int left, int top, int right, int bottom) {
        // Other layout param types leave the view unchanged; requestLayout makes the new margins
        // take effect.
        if( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams )
        {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
