/*
 * Wraps the progress overlay with a show counter so several users can share one overlay: it
 * appears only when the count rises to one, and it is hidden once dismiss brings the count to zero
 * or below.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

// 忙碌层
public class RCKProgressHUD extends KProgressHUD
{
    private int retainCount;

    public static RCKProgressHUD create(Context context)
    {
        return new RCKProgressHUD(context);
    }

    public static RCKProgressHUD create(Context context, Style style)
    {
        RCKProgressHUD hud = new RCKProgressHUD(context);
        hud.setStyle(style);
        return hud;
    }

    public RCKProgressHUD(Context context) {
        super(context);
    }

    @Override
    public KProgressHUD show()
    {
        retainCount++;
        if (retainCount == 1) {
            super.show();
        }
        return this;
    }

    @Override
    public void dismiss()
    {
        retainCount--;
        // Extra dismiss calls push the count below zero, so a later show displays nothing until
        // the count climbs back to one.
        if (retainCount <= 0) {
            super.dismiss();
        }
    }
}
