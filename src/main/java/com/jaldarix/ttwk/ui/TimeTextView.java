/*
 * A text view that shows a timestamp formatted by TKEngine.timeString and is reformatted whenever
 * setTime is called. It also holds a TKTimer built with 30000 ms whose idle callback reformats the
 * text.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKTimer;

public class TimeTextView extends android.support.v7.widget.AppCompatTextView
{
    private long _time;

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTime(long time)
    {
        _time = time;
        updateText();
    }

    protected void updateText()
    {
        setText(TKEngine.timeString(_time));
    }

    /**
     * The idle callback skips refreshing while no positive time is set, for example the initial
     * value of 0, so an unset view keeps its text.
     */
    private TKTimer _timer = new TKTimer(30000L) {
        @Override
        public void idle()
        {
            if (_time > 0) {
                updateText();
            }
        }
    };
}
