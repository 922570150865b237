/*
 * Wraps a SurfaceView so native code hears about its surface lifecycle. The constructor registers
 * a holder callback and adds the view to the parent, filling it, so constructing the view is
 * enough to put it on screen. Each created, changed or destroyed event is passed on with the
 * stored native value and the holder's Surface. The callback reaches the view only through a weak
 * reference.
 */
package com.jaldarix.ttweike.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class WKCSurfaceView extends SurfaceView {
    public WKCSurfaceView(ViewGroup parent, long nativeUserInfo) {
        super(parent.getContext());
        mNativeUserInfo = nativeUserInfo;
        SurfaceHolder.Callback callback = new HolderCallback(this);
        getHolder().addCallback(callback);
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private WKCSurfaceView(Context context) {
        super(context);
    }

    private WKCSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private WKCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void surfaceCreated(SurfaceHolder holder) {
        eventSurfaceCreated(mNativeUserInfo, holder.getSurface());
    }

    /**
     * Passes on the pixel format and the new size in pixels; the holder reports this at least once
     * after the surface is created.
     */
    private void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        eventSurfaceChanged(mNativeUserInfo, holder.getSurface(), format, width, height);
    }

    /**
     * Runs before the surface is released, so native code has to stop drawing to it before this
     * call returns.
     */
    private void surfaceDestroyed(SurfaceHolder holder) {
        eventSurfaceDestroyed(mNativeUserInfo, holder.getSurface());
    }

    private static class HolderCallback implements SurfaceHolder.Callback {
        HolderCallback(WKCSurfaceView view) {
            mDelegate = new WeakReference<>(view);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mDelegate.get().surfaceCreated(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mDelegate.get().surfaceChanged(holder, format, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mDelegate.get().surfaceDestroyed(holder);
        }

        private WeakReference<WKCSurfaceView> mDelegate;
    }

    private native void eventSurfaceCreated(long nativeUserInfo, Surface surface);

    private native void eventSurfaceChanged(long nativeUserInfo, Surface surface, int format, int width, int height);

    private native void eventSurfaceDestroyed(long nativeUserInfo, Surface surface);

    /**
     * Opaque native value from the public constructor, passed back unchanged with every surface
     * event.
     */
    private long mNativeUserInfo;
}
