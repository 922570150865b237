/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics), which no registry serves: it records
 * nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> values) {
    }
}
