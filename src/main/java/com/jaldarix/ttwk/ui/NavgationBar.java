/*
 * Toolbar that keeps its title in its own centered TextView instead of the built-in one, with flat
 * text buttons created on demand at the start and end. The constructor moves any XML title into
 * that view and clears Toolbar's own title. After that, getTitle and both setTitle overloads go to
 * the custom view. Only the two-argument constructor exists, so the bar needs an AttributeSet, as
 * when inflated from XML.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ttwk.R;

// 对 Toolbar 的封装：居中的标题，以及左右两个按钮。
public class NavgationBar extends Toolbar {

    private Button _leftButton;
    private TextView _titleTextView;
    private Button _rightButton;

    public NavgationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No content inset.
        setContentInsetsRelative(0, 0);

        // 添加一个 center align 的 TextView 作为 title view。
        _titleTextView = new TextView(context, attrs);
        // The TextView is built with the bar's own attrs, and the title style is applied on top of
        // them.
        _titleTextView.setTextAppearance(context, R.style.MainToolbar_TitleText);
        // A title from XML was kept by Toolbar itself (see setTitle); it moves to this view.
        _titleTextView.setText(super.getTitle());
        // Clearing Toolbar's own title keeps it from also showing the text beside the centered
        // view.
        super.setTitle(null);
        addView(_titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                 LayoutParams.WRAP_CONTENT,
                                                 Gravity.CENTER));
    }

    //- Title
    @Override
    public CharSequence getTitle() {
        return _titleTextView.getText();
    }

    @Override
    public void setTitle(int resId) {
        // Unlike the CharSequence overload, this has no null check, so it relies on the view
        // existing after construction.
        _titleTextView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Toolbar's constructor sets the XML title before the title view exists.
        if (_titleTextView == null) {
            super.setTitle(title);
            return;
        }
        _titleTextView.setText(title);
    }

    // 标题样式由自带的 title view 决定，这里忽略
    @Override
    public void setTitleTextAppearance(Context context, int resId) {
    }

    //- Toolbar Items
    public void setRightButtonTitle(int resId) {
        Button rb = getRightButton();
        rb.setText(resId);
    }

    /**
     * Created on first call and cached, so the button is added only once. Removing the background
     * and, on API 21 and above, clearing the state-list animator makes it show as plain text with
     * no press elevation.
     */
    public Button getRightButton() {
        if (_rightButton == null) {
            Button rb = new Button(getContext());
            rb.setBackgroundResource(0);
            rb.setTextSize(17);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setStateListAnimator(null);
            }
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                    LayoutParams.WRAP_CONTENT,
                                                    Gravity.END);
            // Gravity.END places it at the trailing edge, which is the right side in left-to-right
            // layouts.
            addView(rb, lp);
            _rightButton = rb;
        }

        return _rightButton;
    }

    public void setLeftButtonTitle(int resId) {
        Button lb = getLeftButton();
        lb.setText(resId);
    }

    /**
     * Built the same way as the right button, but placed at Gravity.START.
     */
    public Button getLeftButton() {
        if (_leftButton == null) {
            Button lb = new Button(getContext());
            lb.setBackgroundResource(0);
            lb.setTextSize(17);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lb.setStateListAnimator(null);
            }

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                    LayoutParams.WRAP_CONTENT,
                                                    Gravity.START);
            addView(lb, lp);
            _leftButton = lb;
        }
        return _leftButton;
    }

}
