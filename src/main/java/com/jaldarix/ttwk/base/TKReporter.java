/*
 * Forwards a custom event id and parameter map to Umeng analytics with the application context.
 */
package com.jaldarix.ttwk.base;

import com.jaldarix.ttwk.TKApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class TKReporter {
    public static void event(String eventId, Map<String, Object> param) {
        MobclickAgent.onEventObject(TKApplication.getContext(), eventId, param);
    }
}
