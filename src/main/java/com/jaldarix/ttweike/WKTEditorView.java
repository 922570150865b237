/*
 * Container that stretches every child over its full area at offset 0,0, using r-l and b-t to turn
 * the parent coordinates it receives into its own width and height; measuring is left to the
 * default ViewGroup behaviour.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class WKTEditorView extends ViewGroup {
    public WKTEditorView(Context context) {
        super(context);
    }

    public WKTEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WKTEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).layout(0,0,r-l,b-t);
        }
    }
}
