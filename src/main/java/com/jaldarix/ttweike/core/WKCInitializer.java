/*
 * Loads the native ttweike library on first use, then passes the app's class loader to native
 * init.
 */
package com.jaldarix.ttweike.core;

import android.content.Context;

public class WKCInitializer {
    public static void init(Context context) {
        nativeInit(context.getClassLoader());
    }

    static {
        System.loadLibrary("ttweike");
    }

    private static native void nativeInit(ClassLoader loader);
}
