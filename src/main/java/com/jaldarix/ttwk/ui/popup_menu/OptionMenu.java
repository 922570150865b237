package com.jaldarix.ttwk.ui.popup_menu;

/** One entry of an OptionMenuView: its title, a string resource. */
public class OptionMenu {
    final int titleResId;

    public OptionMenu(int titleResId) {
        this.titleResId = titleResId;
    }
}
