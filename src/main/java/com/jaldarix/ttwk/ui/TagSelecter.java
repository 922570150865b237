/*
 * A popover that lists tags of one type that the caller has not yet selected, from which the user
 * picks one. show puts up a spinner, requests tags of the given type, and on reply removes every
 * tag whose id matches a selected one before building the popover. A failed request shows an error
 * toast instead. The private constructor turns each remaining tag into a tappable row that reports
 * the tag and closes the popover, then sizes the popover to its content.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlTagSearch_C;
import com.jaldarix.ttwk.net.MlTagSearch_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import java.util.ArrayList;

/**
 * 只能选择标签
 */
public class TagSelecter extends PopoverView
{
    public interface OnSelectListener
    {
        void onSelect(TKNwModel.Tag tag);
    }

    // type  标签的类型
    public static void show(final View srcView, Object target, String type, final ArrayList<TKNwModel.Tag> selectTags, final OnSelectListener onSelectListener)
    {
        final KProgressHUD hud = KProgressHUD.create(srcView.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        MlTagSearch_C request = new MlTagSearch_C();
        // The tag type is the only field set on the search request.
        request.setType(type);

        TKNetwork.send(target, "/tag/search", request, TKNetwork.TokenUse.AddIfHas, MlTagSearch_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response response) {
                // The spinner is removed first in the reply handler, on both the success path and
                // the error path.
                hud.dismiss();

                if (error == null) {
                    MlTagSearch_S result = (MlTagSearch_S)response;
                    // Working on a new list means removals leave the response's own tag list
                    // untouched.
                    ArrayList<TKNwModel.Tag> tags = new ArrayList<>(result.getTags());

                    // The loop walks from the end so that removing index i does not shift entries
                    // still to be checked, and a match jumps straight to the next tag. For
                    // example, ids [a, b, c] with b selected leaves [a, c]. Tags are matched by id
                    // with equals.
                    outer:
                    for (int i = tags.size() - 1; i >= 0; i--) {
                        TKNwModel.Tag tag = tags.get(i);

                        for (TKNwModel.Tag selected : selectTags) {
                            if (tag.getTagId().equals(selected.getTagId())) {
                                tags.remove(i);
                                continue outer;
                            }
                        }
                    }

                    // If every tag was already selected, the popover still opens, just with no
                    // rows.
                    TagSelecter ts = new TagSelecter(srcView.getContext(), tags, onSelectListener);
                    ts.showPopoverAtRootContent(srcView, 15, true);

                } else {
                    TKEngine.toastError(srcView.getContext(), error);
                }
            }
        });
    }

    // ===============================================================
    // 构造函数
    protected TagSelecter(Context context, int resID) {
        super(context, resID);
    }

    protected TagSelecter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected TagSelecter(Context context, AttributeSet attrs, int defStyleAttr, int resID) {
        super(context, attrs, defStyleAttr, resID);
    }

    protected TagSelecter(Context context, View content) {
        super(context, content);
    }

    protected TagSelecter(Context context, AttributeSet attrs, View content) {
        super(context, attrs, content);
    }

    protected TagSelecter(Context context, AttributeSet attrs, int defStyleAttr, View content) {
        super(context, attrs, defStyleAttr, content);
    }

    private TagSelecter(Context context, ArrayList<TKNwModel.Tag> tags, final OnSelectListener onSelectListener)
    {
        // The rows are added to the contentLayout of the tag_selecter layout, and the measuring at
        // the end depends on every row being added first.
        this(context, R.layout.tag_selecter);

        final LinearLayout contentLayout = getContentView().findViewById(R.id.contentLayout);

        for (int i = 0; i < tags.size(); i++) {
            final TKNwModel.Tag tag = tags.get(i);
            TextView tv = new TextView(getContext());
            // Each row's text is the tag id, centred, at 17sp, with 5dp of padding above and
            // below.
            tv.setText(tag.getTagId());
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(17);
            tv.setPadding(0, DensityUtil.dip2px(getContext(), 5), 0, DensityUtil.dip2px(getContext(), 5));
            contentLayout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The listener may be null; the tap still closes the popover.
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(tag);
                    }
                    dissmissPopover(true);
                }
            });
        }

        // Measuring with both sides unspecified makes the content report its full natural size,
        // including every row.
        getContentView().measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        // The width is the natural width, and the height is capped at 300dp; for example, content
        // that measures 600dp gets a 300dp popover.
        setContentSizeForViewInPopover(new Point(
                getContentView().getMeasuredWidth(),
                Math.min(getContentView().getMeasuredHeight(), DensityUtil.dip2px(getContext(), 300))
        ));
    }
}
