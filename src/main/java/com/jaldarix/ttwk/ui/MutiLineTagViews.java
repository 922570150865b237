/*
 * Wrapping layout of TagViews that reports taps as the tag's current position plus its
 * TKNwModel.Tag. _tagViews mirrors the tag views added as children, in order. removeTagView drops
 * an entry from both the layout and the list, so positions stay aligned. Items are spaced 10dp
 * apart horizontally and 5dp apart between lines.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.net.TKNwModel;

import java.util.ArrayList;
import java.util.List;

public class MutiLineTagViews extends WrapLayout implements TagArrayView {
    private TagArrayView.OnClickListener onClickListener;
    /**
     * Order matters: click positions and listAllTags both follow this list.
     */
    private List<TagView> _tagViews = new ArrayList<>(16);

    public MutiLineTagViews(Context context) {
        super(context);
        init(context);
    }

    public MutiLineTagViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MutiLineTagViews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHorizontalSpacing(DensityUtil.dip2px(context, 10));
        setVerticalSpacing(DensityUtil.dip2px(context, 5));
    }

    @Override
    public void addTagView(final TagView tagView) {
        _tagViews.add(tagView);
        addView(tagView);

        tagView.setClickable(true);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    // The position is looked up with indexOf at tap time, so it reflects removals
                    // made after the view was added. For example, after index 0 is removed, the
                    // tag view that was added second reports 0.
                    onClickListener.onClick(_tagViews.indexOf(tagView), tagView.getTag());
                }
            }
        });
        requestLayout();
    }

    @Override
    public int getTagViewsCount() {
        return _tagViews.size();
    }

    @Override
    public TagView getTagView(int index) {
        return _tagViews.get(index);
    }

    @Override
    public void removeTagView(int index) {
        // The view is removed while the index still points at it. Removing the list entry first
        // would shift the index onto the next view. An out-of-range index throws from get.
        removeView(_tagViews.get(index));
        _tagViews.remove(index);
    }

    public ArrayList<TKNwModel.Tag> listAllTags() {
        // A new list in display order; it is empty when there are no tags.
        ArrayList<TKNwModel.Tag> rets = new ArrayList<>(_tagViews.size());

        for (TagView tv : _tagViews) {
            rets.add(tv.getTag());
        }
        return rets;
    }

    @Override
    public void setOnClickListener(TagArrayView.OnClickListener listener) {
        this.onClickListener = listener;
    }
}
