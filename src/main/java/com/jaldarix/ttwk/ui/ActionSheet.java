/*
 * Popover that shows a column of tappable text rows and reports which row was picked. The public
 * constructors inflate R.layout.action_sheet through PopoverView, add one row per title into the
 * content view (cast to LinearLayout), then measure the filled content and give that size to the
 * popover. Tapping a row reports its zero-based position to the listener and then dismisses the
 * popover. A touch-cancel reports -1. The protected constructors skip row building and sizing.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;

import java.util.List;

public class ActionSheet extends PopoverView {
    /**
     * Single listener for both picks and cancel. It may be null, and a row tap still dismisses the
     * sheet.
     */
    private OnClickListener onClickListener;

    protected ActionSheet(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    protected ActionSheet(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs, layoutResId);
    }

    protected ActionSheet(Context context, AttributeSet attrs, int defStyleAttr, int layoutResId) {
        super(context, attrs, defStyleAttr, layoutResId);
    }

    protected ActionSheet(Context context, View contentView) {
        super(context, contentView);
    }

    protected ActionSheet(Context context, AttributeSet attrs, View contentView) {
        super(context, attrs, contentView);
    }

    protected ActionSheet(Context context, AttributeSet attrs, int defStyleAttr, View contentView) {
        super(context, attrs, defStyleAttr, contentView);
    }

    /**
     * Rows are added in argument order, with each index equal to the title's position. init runs
     * only after all rows exist, because it measures the filled content.
     */
    public ActionSheet(Context context, String... titles) {
        this(context, R.layout.action_sheet);

        for (int i = 0; i < titles.length; i++) {
            addString(i, titles[i]);
        }
        init();
    }

    public ActionSheet(Context context, int ... resIds) {
        this(context, R.layout.action_sheet);

        for (int i = 0; i < resIds.length; i++) {
            // Each id is resolved through the context's resources before its row is added. An
            // unknown id makes getString throw.
            addString(i, context.getResources().getString(resIds[i]));
        }
        init();
    }

    public ActionSheet(Context context, List<String> titles){
        this(context, R.layout.action_sheet);

        for (int i = 0; i < titles.size(); i++) {
            addString(i, titles.get(i));
        }
        init();
    }

    /**
     * Builds one row: 17sp black centered text with 5dp of padding above and below, at full width
     * of the content layout. The click handler captures index, so the reported value is the
     * position given here, not a lookup.
     */
    private void addString(final int index, String string) {
        // 添加一行文字
        TextView tv = new TextView(getContext());
        tv.setText(string);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(17f);
        tv.setPadding(0, DensityUtil.dip2px(getContext(), 5), 0, DensityUtil.dip2px(getContext(), 5));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout )getContentView()).addView(tv, layoutParams);
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(index);
                }
                // Runs after the listener, and runs whether or not a listener is set.
                dissmissPopover(true);
            }
        });
    }

    private void init() {
        // UNSPECIFIED in both directions lets the content take its natural size, unconstrained by
        // any parent. That measured width and height become the popover's content size.
        getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        setContentSizeForViewInPopover(new Point(getContentView().getMeasuredWidth(),
                                                getContentView().getMeasuredHeight()));
    }

    @Override
    protected void onTouchCancel() {
        super.onTouchCancel();
        if (onClickListener != null) {
            onClickListener.onClick(-1);
        }
    }

    public interface OnClickListener {
        void onClick(int index);
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }
}
