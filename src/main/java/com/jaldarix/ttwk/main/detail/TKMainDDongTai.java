/*
 * Shows a feed of videos fetched from "/video/dynamic" in one column, with pull-to-refresh and
 * load-more. A refresh sends the createTime of the first item as tsFirst and inserts the results
 * at the front. Load-more sends the createTime of the last item as tsLast and appends the results;
 * an empty page switches load-more off. The list survives view recreation as JSON in the saved
 * state. onStart starts a refresh automatically only when the list is empty. reloadData shows or
 * hides the no-data placeholder and hands the list to the adapter.
 */
package com.jaldarix.ttwk.main.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlVideoDynamic_C;
import com.jaldarix.ttwk.net.MlVideoDynamic_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

final public class TKMainDDongTai extends TKMainDBaseList {

    /**
     * Created in onViewStateRestored, so it is null before that point. Index 0 supplies tsFirst
     * and the last index supplies tsLast.
     */
    private ArrayList<VideoRecyclerView.Item> _videos;
    private RecyclerView _videosRV;
    private RefreshLayout _refreshLayout;
    /**
     * Holds the placeholder while it sits in the header frame; null while it is not shown.
     */
    private TKMainDBaseList.NoDataHeader _noDataHeader;

    /**
     * Only passes through; onViewStateRestored calls it with the current orientation.
     */
    @Override
    public void updateUI(int orientation) {
        super.updateUI(orientation);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_dongtai, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getTitleBar().setTitle(R.string.main_detail_title_dongtai);

        _refreshLayout = view.findViewById(R.id.refreshLayout);
        _videosRV = view.findViewById(R.id.videosRV);

        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                MlVideoDynamic_C req = new MlVideoDynamic_C();
                // When the list is empty, tsFirst is left unset.
                if (!_videos.isEmpty()) {
                    req.setTsFirst(_videos.get(0).video.getCreateTime());
                }
                netSend("/video/dynamic", req, TKNetwork.TokenUse.Need, MlVideoDynamic_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError e, TKNwModel.Response rsp) {
                        // Finishing first stops the refresh indicator on both success and error.
                        refreshlayout.finishRefresh();
                        if (e == null) {
                            MlVideoDynamic_S rsp_S = (MlVideoDynamic_S) rsp;
                            boolean oldEmpty = _videos.isEmpty();
                            if (!rsp_S.getVideos().isEmpty()) {
                                // Inserting at index i keeps the response order at the front.
                                // Example: list [C] and response [A, B] give [A, B, C].
                                for (int i=0; i<rsp_S.getVideos().size(); ++i) {
                                    TKNwModel.VideoShort v = rsp_S.getVideos().get(i);
                                    VideoRecyclerView.Item newItem = new VideoRecyclerView.Item(v);
                                    _videos.add(i, newItem);
                                }
                                // If the list was empty before, a previous load-more may have
                                // switched no-more-data on. Clearing it lets loading more work
                                // again now that there is data.
                                if (oldEmpty) {
                                    refreshlayout.setNoMoreData(false);
                                }
                            }
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), e);
                        }
                    }
                });
            }
        });

        _refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                MlVideoDynamic_C req = new MlVideoDynamic_C();
                if (!_videos.isEmpty()) {
                    // The last item's createTime marks where the next page should start.
                    req.setTsLast(_videos.get(_videos.size()-1).video.getCreateTime());
                }
                netSend("/video/dynamic", req, TKNetwork.TokenUse.Need, MlVideoDynamic_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError e, TKNwModel.Response rsp) {
                        // Load-more is finished before the result is checked, so the indicator
                        // stops on error too.
                        refreshlayout.finishLoadMore();
                        if (e == null) {
                            MlVideoDynamic_S rsp_S = (MlVideoDynamic_S) rsp;
                            if (!rsp_S.getVideos().isEmpty()) {
                                for (int i=0; i<rsp_S.getVideos().size(); ++i) {
                                    TKNwModel.VideoShort v = rsp_S.getVideos().get(i);
                                    VideoRecyclerView.Item newItem = new VideoRecyclerView.Item(v);
                                    _videos.add(newItem);
                                }
                            } else {
                                // An empty page stops further load-more. Only a refresh that fills
                                // a previously empty list turns it back on.
                                refreshlayout.setNoMoreData(true);
                            }
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), e);
                        }
                    }
                });
            }
        });

        // The adapter gets this fragment as its EventListener, so user and tag clicks reach the
        // handlers inherited from TKMainDBaseList.
        _videosRV.setLayoutManager(new VideoRecyclerView.OneColLM(getContext()));
        VideoRecyclerView.Adapter adapter = new VideoRecyclerView.Adapter(getContext(),
                R.layout.tkmain_video_cell, this);

        // An empty header frame that stays in the adapter; reloadData adds or removes the
        // placeholder inside it.
        FrameLayout headerLayout = new FrameLayout(getContext());
        headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adapter.setHeaderView(headerLayout);
        _videosRV.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // The "videos" key must match the one written in onSaveInstanceState.
            String strVideos = savedInstanceState.getString("videos", null);
            if (strVideos != null) {
                // The TypeToken carries the generic element type, so Gson builds Item objects
                // rather than generic maps.
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>() {}.getType();
                _videos = new Gson().fromJson(strVideos, type);
            }
        }

        // Covers a first creation, or saved state without a list: start with an empty list of
        // capacity 128.
        if (_videos == null) {
            _videos = new ArrayList<VideoRecyclerView.Item>(128);
        }
        // reloadData needs _videosRV, which onViewCreated sets before this method is called.
        reloadData();
        updateUI(getResources().getConfiguration().orientation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole list is stored as a JSON string, so the saved state grows with the number of
        // loaded videos.
        outState.putString("videos", new Gson().toJson(_videos));
    }

    @Override
    public void onStart() {
        super.onStart();
        // onViewStateRestored has already run by this point, so _videos is not null. A restored,
        // non-empty list is shown without fetching again.
        if (_videos.isEmpty()) {
            _refreshLayout.autoRefresh();
        }
    }

    /**
     * Uses the same placeholder toggle as the draft list. The null checks stop repeated empty
     * reloads from adding a second copy of the placeholder.
     */
    private void reloadData() {
        if (_videos.isEmpty()) {
            if (_noDataHeader == null) {
                _noDataHeader = new NoDataHeader(getContext());
                VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) _videosRV.getAdapter();
                adapter.getHeaderView().addView(_noDataHeader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        } else {
            if (_noDataHeader != null) {
                VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) _videosRV.getAdapter();
                adapter.getHeaderView().removeView(_noDataHeader);
                _noDataHeader = null;
            }
        }

        VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) _videosRV.getAdapter();
        // The adapter takes the current _videos list, and the full notify that follows redraws
        // every row.
        adapter.replaceItems(_videos);
        _videosRV.getAdapter().notifyDataSetChanged();
    }

}
