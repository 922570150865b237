/*
 * Sets up process-wide state at startup: defaults for pull-to-refresh layouts, a persistent random
 * device ID, the native engine, the image loader, analytics and a shared 500 ms tick. The static
 * getters return the application context, the device ID and the instance, all filled in by
 * onCreate, so they return null if read before it runs. TKTimer objects register through addTimer,
 * and on each tick every live timer whose step has elapsed gets idle called.
 */
package com.jaldarix.ttwk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshInitializer;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.jaldarix.ttweike.core.WKCInitializer;
import com.jaldarix.ttwk.base.TKTimer;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.umeng.commonsdk.UMConfigure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class TKApplication extends Application {
    public static Context getContext() {
        return g_Context;
    }

    public static String getDeviceID() {
        return g_DeviceID;
    }

    public static TKApplication shared() {
        return g_App;
    }

    /**
     * Counts as a pad when the screen layout size is large or extra-large; small and normal
     * screens do not.
     */
    public static boolean isPad(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPad() {
        return isPad(g_Context);
    }

    /**
     * Returns the string stored under key in the manifest's application meta-data, or null when
     * the context is null, the key is null or empty, the package or meta-data is missing, or the
     * value is not a string.
     */
    public static String getAppMetaData(Context context, String key) {
        String resultData = null;
        if (context != null && !TextUtils.isEmpty(key)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return resultData;
    }

    public static String getAppMetaData(String key) {
        return getAppMetaData(g_Context, key);
    }

    static {
        // Runs once when the class loads, before any refresh layout is built, so every
        // SmartRefreshLayout gets a classic header and a classic footer with drawable size 20
        // unless it sets its own.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                return new ClassicsHeader(context);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @NonNull
            @Override
            public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout) {
                ClassicsFooter footer = new ClassicsFooter(context);
                footer.setDrawableSize(20);
                return footer;
            }
        });
        // Default behaviour: pull-to-refresh on, load-more and auto load-more off, content locked
        // while refreshing or loading, and no over-scroll drag or bounce.
        SmartRefreshLayout.setDefaultRefreshInitializer(new DefaultRefreshInitializer() {
            @Override
            public void initialize(@NonNull Context context, @NonNull RefreshLayout layout) {
                layout.setEnableRefresh(true);
                layout.setEnableLoadMore(false);
                layout.setDisableContentWhenRefresh(true);
                layout.setDisableContentWhenLoading(true);
                layout.setEnableAutoLoadMore(false);
                layout.setEnableOverScrollDrag(false);
                layout.setEnableOverScrollBounce(false);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the context and instance first, since the steps below and any later static getter
        // read them.
        g_Context = this.getApplicationContext();
        g_App = this;

        // The device ID is a random UUID made on first launch and kept in the private "device"
        // preferences, so it stays the same until app data is cleared.
        SharedPreferences preferences = g_Context.getSharedPreferences("device", Context.MODE_PRIVATE);
        g_DeviceID = preferences.getString("ID", null);
        if (g_DeviceID == null) {
            g_DeviceID = UUID.randomUUID().toString();
            preferences.edit().putString("ID", g_DeviceID).apply();
        }

        WKCInitializer.init(g_Context);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(g_Context)
                .memoryCacheSize(2 * 1024 * 1024) // 2 Mb
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)  // 50 Mb
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(defaultOptions);
        ImageLoader.getInstance().init(builder.build());

        // Starts the shared 500 ms tick that drives every registered TKTimer. _timerLastTime
        // holds when the first tick is due.
        _timerLastTime = SystemClock.uptimeMillis() + 500;
        _timerHandler.postDelayed(_timerRunnable, 500);

        TKWeiKeManager.init(g_Context);
        UMConfigure.init(g_Context, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(BuildConfig.DEBUG);
    }

    @Override
    public void onTerminate() {
        _timerHandler.removeCallbacks(_timerRunnable);
        super.onTerminate();
    }

    /**
     * Holds the timer only weakly, so registering does not keep it alive; a collected timer stays
     * in the list and is skipped by the tick. Adding the same timer twice leaves two entries, and
     * removeTimer drops only one of them.
     */
    public void addTimer(TKTimer timer) {
        _timers.add(new WeakReference<TKTimer>(timer));
    }

    /**
     * Compares by identity and removes only the first matching entry; a timer that was never
     * registered leaves the list unchanged.
     */
    public void removeTimer(TKTimer timer) {
        for (int i = 0; i < _timers.size(); i++) {
            WeakReference<TKTimer> tr = _timers.get(i);
            if (tr.get() == timer) {
                _timers.remove(i);
                break;
            }
        }
    }

    /**
     * Weak entries in registration order, which is also the order the tick checks them in.
     */
    private ArrayList<WeakReference<TKTimer>> _timers = new ArrayList<>(16);
    /**
     * Created together with the application object on the main thread, so the ticks and every
     * timer's idle run there.
     */
    private Handler _timerHandler = new Handler();
    private long _timerLastTime;
    private Runnable _timerRunnable = new Runnable() {
        @Override
        public void run() {
            long ms = SystemClock.uptimeMillis();
            Iterator<WeakReference<TKTimer>> it = _timers.iterator();
            while (it.hasNext()) {
                WeakReference<TKTimer> tr = it.next();
                TKTimer timer = tr.get();
                if (timer != null) {
                    // A timer fires on the first tick at or after getLastTime plus its step, so
                    // steps round up to the 500 ms tick. With a 700 ms step last fired at 1000,
                    // the tick at 1500 skips it and the tick at 2000 fires it.
                    if (ms >= timer.getLastTime() + timer.getTimeStep()) {
                        // The last time is set to this tick's time before idle runs, so the next
                        // due time counts from when the timer actually fired, not from when it was
                        // due.
                        timer.setLastTime(ms);
                        timer.idle();
                    }
                }
            }
            // Keeps ticks near 500 ms apart, on the handler's clock. _timerLastTime is when this
            // tick was due: a tick 20 ms late posts the next after 480 ms; one over 500 ms late is
            // clamped to 0.
            long dms = 500 - (ms - _timerLastTime);
            if (dms < 0) { dms = 0; }
            _timerHandler.postDelayed(this, dms);
            _timerLastTime = ms + dms;
        }
    };

    private static TKApplication g_App;
    private static String g_DeviceID;
    private static Context g_Context;
}
