/*
 * A button that shows a tag model's id as its label and can show a delete icon at its end. create
 * inflates it from the tag_view layout, setTag stores the model and relabels the button, and
 * setCloseable adds or removes the icon.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.net.TKNwModel;

public class TagView extends android.support.v7.widget.AppCompatButton
{
    private boolean _closeable;
    private TKNwModel.Tag _tag;

    public static TagView create(Context context)
    {
        // The cast works only while the root element of tag_view is this class.
        return (TagView) View.inflate(context, R.layout.tag_view, null);
    }

    public TagView(Context context) {
        super(context);
        init();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
    }

    /**
     * Returns the model given to setTag(TKNwModel.Tag); a value passed through the inherited
     * setTag(Object) is stored by View and is not returned here.
     */
    @Override
    public TKNwModel.Tag getTag()
    {
        return _tag;
    }

    public void setTag(TKNwModel.Tag tag)
    {
        _tag = tag;

        // A null tag clears the label.
        if (_tag != null) {
            setText(_tag.getTagId());
        } else {
            setText(null);
        }

        requestLayout();
    }

    public void setCloseable(boolean closeable)
    {
        _closeable = closeable;

        // When closeable, the delete drawable goes on the right with a 2dp gap; otherwise all
        // compound drawables and the gap are removed.
        if (_closeable) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tkr_tag_del, 0);
            setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 2));
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setCompoundDrawablePadding(0);
        }
    }
}
