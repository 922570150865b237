/*
 * Builds a horizontal strip of white, centred text buttons from a list of OptionMenu entries, and
 * passes each tap to one listener with the entry's index and object. setOptionMenus rebuilds the
 * strip each time it is called. The listener is read when a tap happens, so it can be set before
 * or after the menus.
 */
package com.jaldarix.ttwk.ui.popup_menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.engine.DensityUtil;

import java.util.List;

/** A row of text buttons, one per OptionMenu, in the order given. */
public class OptionMenuView extends LinearLayout {
    public interface OnOptionMenuClickListener {
        /**
         * The view ignores the boolean result, so a tap is delivered the same way whatever the
         * listener returns.
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private OnOptionMenuClickListener _listener;

    public OptionMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOptionMenus(List<OptionMenu> menus) {
        // Drops the buttons from any earlier call, so a second call replaces the strip instead of
        // adding to it.
        removeAllViews();
        int padH = DensityUtil.dip2px(getContext(), 12);
        int padV = DensityUtil.dip2px(getContext(), 8);
        for (int i = 0; i < menus.size(); i++) {
            // Captured for each button so its click reports its own index and entry; the third
            // button, for example, reports position 2.
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(menu.titleResId);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(15);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padH, padV, padH, padV);
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap still shows as a click but goes nowhere.
                    if (_listener != null) {
                        _listener.onOptionMenuClick(position, menu);
                    }
                }
            });
            addView(tv);
        }
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        _listener = listener;
    }
}
