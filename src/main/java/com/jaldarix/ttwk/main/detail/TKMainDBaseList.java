/*
 * Base for detail screens that list videos. It turns clicks reported by the video list adapter
 * into navigation: a click on a user pushes a new TKMainDUserWeiKe screen built from that user,
 * and a click on a tag pushes a TKMainDTagWeiKe screen built from that tag, both through the
 * delegate. Action clicks do nothing. NoDataHeader is the placeholder that subclasses put into
 * their list header while they have nothing to show.
 */
package com.jaldarix.ttwk.main.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

public class TKMainDBaseList extends TKMainDetail implements VideoRecyclerView.Adapter.EventListener {

    /**
     * Placeholder view inflated from tkmain_detail_header_no_data. Subclasses add it inside the
     * adapter's header frame only while their list is empty, and remove it again once data
     * arrives.
     */
    static public class NoDataHeader extends FrameLayout {
        private TextView titleTV;

        public NoDataHeader(Context context) {
            super(context);
            init(context);
        }

        public NoDataHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public NoDataHeader(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        /**
         * All three constructors route here, so the layout is inflated however the view is
         * created.
         */
        private void init(Context context) {
            inflate(context, R.layout.tkmain_detail_header_no_data, this);
            titleTV = findViewById(R.id.titleTV);
        }
    }

    @Override
    public void onVideoClickedUser(TKNwModel.VideoShort video, TKNwModel.UserShort user) {
        // init must run before the push so the new screen already knows which user to show.
        TKMainDUserWeiKe detail = new TKMainDUserWeiKe();
        detail.init(user);
        getDelegate().DetailPush(this, detail);
    }

    /**
     * Left empty, so a click on a cell's action view has no effect on these screens.
     */
    @Override
    public void onVideoClickedAction(TKNwModel.VideoShort video, View actionV) {

    }

    @Override
    public void onVideoClickedTag(TKNwModel.VideoShort video, TKNwModel.Tag tag) {
        TKMainDTagWeiKe detail = new TKMainDTagWeiKe();
        detail.init(tag);
        getDelegate().DetailPush(this, detail);
    }
}
