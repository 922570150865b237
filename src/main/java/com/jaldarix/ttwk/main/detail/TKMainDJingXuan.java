/*
 * Shows a featured-video screen: a pull-to-refresh request fetches the listing, and reloadData
 * turns it into an optional web banner plus one horizontal video row per group inside a vertical
 * LinearLayout. onViewCreated wires the refresh listener, and onStart triggers an automatic
 * refresh while no data is held. The network callback stores the response in _data and calls
 * reloadData, which brings the views in line with _data by adding or removing only the difference.
 * _data survives recreation as JSON in the saved-state bundle and is restored in
 * onViewStateRestored.
 */
package com.jaldarix.ttwk.main.detail;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKApplication;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlVideoFeatured_C;
import com.jaldarix.ttwk.net.MlVideoFeatured_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.RoundedWebView;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class TKMainDJingXuan extends TKMainDBaseList {
    private RefreshLayout _refreshLayout;
    private NoDataHeader _noDataHeader;
    private LinearLayout _videoGroupsList;
    /**
     * Last successful or restored response; while null, onStart auto-refreshes and reloadData
     * treats it as no banner and zero groups.
     */
    private MlVideoFeatured_S _data;
    /**
     * Frame holding the banner web view; it is created and dropped together with _webView.
     */
    private FrameLayout _webBGDView;
    private RoundedWebView _webView;

    /**
     * Keeps the views of one inflated group row so reloadData can refill it without looking them
     * up again.
     */
    private class Row {
        public View rowView;
        public TextView tagTitleTV;
        public Button showAllBTN;
        public RecyclerView videoRV;
    }
    /**
     * Entry i holds the row views for video group i, so its size always equals the number of group
     * rows in _videoGroupsList.
     */
    private List<Row> _listRows = new ArrayList<Row>(8);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tkmain_detail_jingxuan,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getTitleBar().setTitle(R.string.main_detail_title_jingxuan);

        _refreshLayout = view.findViewById(R.id.refreshLayout);
        _videoGroupsList = view.findViewById(R.id
                .video_groups_list);

        // Load-more is off, so the pull-down refresh below is the only request this screen makes.
        _refreshLayout.setEnableLoadMore(false);
        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                MlVideoFeatured_C request = new MlVideoFeatured_C();
                netSend("/video/featured", request,
                        TKNetwork.TokenUse.NoNeed, MlVideoFeatured_S.class,
                        new TKNetwork.RecvListener() {
                            @Override
                            public void onCompletion(TKError error,
                                                     TKNwModel.Response response)
                            {
                                // The refresh is finished before the error check so the header
                                // stops on both success and failure.
                                _refreshLayout.finishRefresh();

                                if (error == null) {
                                    // The cast relies on MlVideoFeatured_S.class being passed as
                                    // the response type above.
                                    _data = (MlVideoFeatured_S) response;
                                    reloadData();
                                } else {
                                    TKEngine.toastError(getContext(), error);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_data != null) {
            // Skipped when nothing has loaded, so a restore finds no "data" key and onStart
            // fetches instead.
            outState.putString("data", new Gson().toJson(_data));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            String data = savedInstanceState.getString("data", null);
            if (data != null) {
                // View state is restored before onStart runs, so a restored _data stops onStart
                // from auto-refreshing.
                _data = new Gson().fromJson(data, MlVideoFeatured_S.class);
                reloadData();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_data == null) {
            // autoRefresh shows the refresh header and fires the listener set in onViewCreated,
            // which sends the request.
            _refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_webView != null) {
            _webView.destroy();
        }
    }

    private void reloadData() {
        // The network callback can arrive after the fragment has detached; without a context no
        // views can be built.
        if (getContext() == null) {
            return;
        }

        if ((_data != null) && (_data.getBannerUrl() != null) &&
                (_data.getBannerUrl().length() > 0))
        {
            if (_webView == null) {
                // If construction or settings setup throws, _webView stays null, the banner is
                // skipped, and the next reload tries again.
                try {
                    _webView = new RoundedWebView(getContext());

                    WebSettings set = _webView.getSettings();
                    set.setJavaScriptEnabled(true);
                    set.setCacheMode(WebSettings.LOAD_NO_CACHE);
                } catch (Exception e) {
                    _webView = null;
                }

                if (_webView != null) {
                    // A plain WebViewClient keeps link navigation inside this view instead of
                    // handing it to another app.
                    _webView.setWebViewClient(new WebViewClient());

                    // The banner is 225dp tall on tablets and 144dp on phones, converted to
                    // pixels.
                    int webHeight;
                    if (TKApplication.isPad()) {
                        webHeight = DensityUtil.dip2px(getContext(), 225);
                    } else {
                        webHeight = DensityUtil.dip2px(getContext(), 144);
                    }
                    _webBGDView = new FrameLayout(getContext());
                    // The background drawable and the elevation are applied only on API 21 and
                    // above, where setElevation exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        _webBGDView.setBackgroundResource(R.drawable.tkr_video_bgd);
                        _webBGDView.setElevation(DensityUtil.dip2px(getContext(), 4));
                    }
                    _webBGDView.addView(_webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Index 0 puts the frame above the rows, also when rows already exist.
                    _videoGroupsList.addView(_webBGDView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, webHeight));

                    final int margin = DensityUtil.dip2px(getContext(), 10);
                    TKEngine.setViewMargins(_webBGDView, margin, margin, margin, margin);
                }
            }

            if (_webView != null) {
                // Any pending load is stopped before the current URL loads, both on first creation
                // and on later reloads.
                _webView.stopLoading();
                _webView.loadUrl(_data.getBannerUrl());
            }
        } else {
            if (_webView != null) {
                // A null or empty banner URL tears the banner down completely, so a later URL
                // builds a fresh one.
                _webView.stopLoading();
                // The web view sits inside its background frame, so remove the frame
                _videoGroupsList.removeView(_webBGDView);
                _webView.destroy();
                _webBGDView = null;
                _webView = null;
            }
        }

        // Reconciles the row count: with old 3 and new 5, rows 3 and 4 are inflated; with old 5
        // and new 2, rows 4, 3 and 2 are removed from the end.
        final int oldCount = _listRows.size();
        final int newCount = (_data != null) ? _data.getVideoGroups().size() : 0;

        if (oldCount < newCount) {
            for (int idx = oldCount; idx < newCount; ++idx) {
                // Inflated without a parent; the params below give each row full width and a fixed
                // 210dp height.
                View newRow = getLayoutInflater().inflate(R.layout.tkmain_detail_jingxuan_row,
                        null, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(getContext(), 210));
                ViewGroup rowView = (ViewGroup) newRow;
                // Clipping is turned off so child views may draw outside the row's bounds and
                // padding.
                rowView.setClipChildren(false);
                rowView.setClipToPadding(false);
                _videoGroupsList.addView(newRow, params);

                Row rowUI = new Row();
                rowUI.rowView = newRow;
                rowUI.tagTitleTV = newRow.findViewById(R.id.tagTitleTV);
                rowUI.showAllBTN = newRow.findViewById(R.id.showAllBTN);
                rowUI.videoRV = newRow.findViewById(R.id.videoRV);
                _listRows.add(rowUI);

                LinearLayoutManager lm = new LinearLayoutManager(getContext());
                lm.setOrientation(LinearLayoutManager.HORIZONTAL);
                rowUI.videoRV.setLayoutManager(lm);
                // For three items, the left offsets are 11, 7, 7dp and the right offsets are 0, 0,
                // 11dp, with 4dp below every item.
                rowUI.videoRV.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                               RecyclerView.State state)
                    {
                        super.getItemOffsets(outRect, view, parent, state);
                        // A view without an adapter position gets -1 here, so it takes the 7dp
                        // inner gap.
                        final int position = parent.getChildAdapterPosition(view);

                        if (position == 0) {
                            outRect.left = DensityUtil.dip2px(getContext(), 11);
                        } else {
                            outRect.left = DensityUtil.dip2px(getContext(), 7);
                        }
                        if (position == (parent.getAdapter().getItemCount() - 1)) {
                            outRect.right = DensityUtil.dip2px(getContext(), 11);
                        } else {
                            outRect.right = 0;
                        }
                        outRect.top = 0;
                        outRect.bottom = DensityUtil.dip2px(getContext(), 4);
                    }
                });
            }
        } else if (oldCount > newCount) {
            for (int idx = oldCount - 1; idx >= newCount; --idx) {
                _videoGroupsList.removeView(_listRows.remove(idx).rowView);
            }
        }

        // Every row is refilled from its group on each reload, so reused rows never keep stale
        // titles or videos.
        for (int idx = 0; idx < newCount; ++idx) {
            final MlVideoFeatured_S.VideoGroup dataVG =
                    _data.getVideoGroups().get(idx);
            Row rowUI = _listRows.get(idx);
            rowUI.tagTitleTV.setText(dataVG.getTag().getTagId());

            VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter)
                    rowUI.videoRV.getAdapter();
            // Each adapter is created once per row and reused on later reloads, and its cells are
            // sized when they are created.
            if (adapter == null) {
                adapter = new VideoRecyclerView.Adapter(getContext(),
                        R.layout.tkmain_video_cell, this);
                adapter.setLpListener(new VideoRecyclerView.BaseAdapter.LPListener() {
                    @Override
                    public void onCreate(View v) {
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        // Each cell is 260dp wide and fills the row's height.
                        lp.width = DensityUtil.dip2px(getContext(), 260);
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                });
                rowUI.videoRV.setAdapter(adapter);
            }
            List<VideoRecyclerView.Item> items = new ArrayList<VideoRecyclerView.Item>(
                    dataVG.getVideos().size());
            for (int idx2 = 0; idx2 < dataVG.getVideos().size(); ++idx2) {
                items.add(new VideoRecyclerView.Item(dataVG.getVideos().get(idx2)));
            }
            // The full item list is swapped and a full change is announced, since the videos may
            // differ completely between loads.
            adapter.replaceItems(items);
            adapter.notifyDataSetChanged();

            // The listener is replaced on every reload so it captures the current group rather
            // than the one from an earlier load.
            rowUI.showAllBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TKMainDTagWeiKe detail = new TKMainDTagWeiKe();
                    detail.init(dataVG.getTag());
                    // Pushes a tag detail screen, set up with this group's tag, through the host
                    // delegate.
                    getDelegate().DetailPush(TKMainDJingXuan.this, detail);
                }
            });
        }

        // The placeholder shows whenever there are no group rows, including when _data is null,
        // and a banner may still appear above it.
        if (_listRows.isEmpty()) {
            // The placeholder is added only once and is dropped as soon as rows exist, so it is
            // never duplicated.
            if (_noDataHeader == null) {
                _noDataHeader = new NoDataHeader(getContext());
                _videoGroupsList.addView(_noDataHeader, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            if (_noDataHeader != null) {
                _videoGroupsList.removeView(_noDataHeader);
                _noDataHeader = null;
            }
        }
    }
}
