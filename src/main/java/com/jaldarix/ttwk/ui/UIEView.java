/*
 * Lets callers turn a view's touch handling on or off and read its current state.
 */
package com.jaldarix.ttwk.ui;

public interface UIEView
{
    boolean isUserInterfaceEnabled();
    void setUserInterfaceEnabled(boolean userInterfaceEnabled);
}
