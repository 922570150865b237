/*
 * Gives native code a repeating idle tick and a surface view, each tied to a native value
 * (nativeUserInfo) that Java only stores and hands back. startDisplayLink creates a Handler-based
 * DisplayLink and schedules its first tick. Each tick calls eventDisplayLinkIdle and then
 * schedules the next, until stopDisplayLink clears the handler's queue. createSurfaceView attaches
 * a new WKCSurfaceView to the parent, and destroySurfaceView detaches it if it still has one.
 */
package com.jaldarix.ttweike.core;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class WKCJNICaller {
    private static DisplayLink startDisplayLink(long nativeUserInfo) {
        DisplayLink display = new DisplayLink(nativeUserInfo);
        display.postIdle();
        return display;
    }

    private static void stopDisplayLink(DisplayLink display) {
        display.cancelIdle();
    }

    private static WKCSurfaceView createSurfaceView(ViewGroup parent, long nativeUserInfo) {
        return new WKCSurfaceView(parent, nativeUserInfo);
    }

    private static void destroySurfaceView(WKCSurfaceView view) {
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    private static float getDensityFromView(View view) {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so every tick
     * runs on the thread that called startDisplayLink.
     */
    private static class DisplayLink extends Handler {
        DisplayLink(long nativeUserInfo) {
            mNativeUserInfo = nativeUserInfo;
            mIdleRunnable = new IdleTask(this);
        }

        void idle() {
            eventDisplayLinkIdle(mNativeUserInfo);
        }

        void postIdle() {
            long curTS = System.currentTimeMillis();
            // Aims for about 16 ms between ticks, with the delay capped at 10 ms: a tick 4 ms
            // after the last gives 12, which is posted after 10.
            long time = 16 - (curTS - mLastRunTS);
            mLastRunTS = curTS;
            postDelayed(mIdleRunnable, Math.min(time, 10));
        }

        void cancelIdle() {
            removeCallbacksAndMessages(null);
        }

        private long mLastRunTS;
        private long mNativeUserInfo;
        private IdleTask mIdleRunnable;

        private class IdleTask implements Runnable {
            IdleTask(DisplayLink display) {
                m_Display = new WeakReference<>(display);
            }

            @Override
            public void run() {
                m_Display.get().idle();
                m_Display.get().postIdle();
            }

            private WeakReference<DisplayLink> m_Display;
        }
    }

    private static native void eventDisplayLinkIdle(long nativeUserInfo);
}
