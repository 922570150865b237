package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class EnableImageButton extends AppCompatImageButton {
    public EnableImageButton(Context context) {
        super(context);
        update();
    }

    public EnableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public EnableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        update();
    }

    /**
     * When disabled, the drawable shows at half alpha (128 of 255) and clicks stop. The
     * constructors call this; a button with no drawable yet only has its clicks switched. The
     * drawable is mutated first, so views sharing its resource keep their own alpha.
     */
    private void update() {
        boolean enable = isEnabled();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.mutate().setAlpha(enable ? 255 : 128);
        }
        setClickable(enable);
    }
}
