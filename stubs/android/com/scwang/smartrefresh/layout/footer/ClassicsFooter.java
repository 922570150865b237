/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout), which no registry
 * serves: only the members the app calls, built on the support library's SwipeRefreshLayout.
 */
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

/** The footer's text; no view shows it here: load-more runs without a footer. */
public class ClassicsFooter extends TextView implements RefreshFooter {
    public ClassicsFooter(Context context) {
        super(context);
        setText("正在加载...");
    }

    /** The size, in dp, of the footer's icon: here the height of its text. */
    public ClassicsFooter setDrawableSize(float dp) {
        setTextSize(dp * 0.7f);
        return this;
    }
}
