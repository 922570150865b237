/*
 * A frame layout with a switch that can turn off all touch handling. When the switch is off,
 * dispatch reports every event as unhandled, so neither the layout nor its children see it. When
 * it is on, events follow the normal path, except that a release reaching the layout's own touch
 * handling becomes a click.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UIEFrameLayout extends FrameLayout implements UIEView
{
    /**
     * Starts enabled; it is read at the start of both dispatch and touch handling.
     */
    private boolean userInterfaceEnabled = true;

    public UIEFrameLayout(Context context) {
        super(context);
    }

    public UIEFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIEFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Reporting the event as unhandled keeps it from every child, and the parent then treats
        // this view as not having taken the touch.
        if (!userInterfaceEnabled)
            return false;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When disabled, the event is consumed here with no pressed-state or click handling.
        if (! userInterfaceEnabled)
            return true;

        int action = event.getAction();
        switch (action) {
            // A release clears the pressed state, cancels a pending long press, counts as a
            // click and is consumed; all other actions get the default handling.
            case MotionEvent.ACTION_UP:
                setPressed(false);
                cancelLongPress();
                performClick();
                return true;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

//=======================================================================

    public boolean isUserInterfaceEnabled() {
        return userInterfaceEnabled;
    }

    /**
     * The change applies from the next dispatched event, so a gesture already under way loses its
     * remaining events once the layout is disabled.
     */
    public void setUserInterfaceEnabled(boolean userInterfaceEnabled) {
        this.userInterfaceEnabled = userInterfaceEnabled;
    }
}
