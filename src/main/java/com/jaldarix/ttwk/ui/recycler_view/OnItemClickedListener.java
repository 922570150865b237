package com.jaldarix.ttwk.ui.recycler_view;

import android.view.View;

/**
 * Tap on a row of a list. type tells the kind of row, data is the row's model object and view the
 * view that was tapped.
 */
public interface OnItemClickedListener {
    void onClick(int type, Object data, View view);
}
