/*
 * Shows the signed-in user's favorited videos in a pull-to-refresh grid, and removes one after a
 * confirmation dialog. A refresh requests /video/favorite/list with a token and replaces the whole
 * in-memory list. A confirmed delete calls /video/favorite/del and drops the matching entry
 * locally. Both paths end in reloadData, which syncs the empty-state header and pushes the list
 * into the adapter. The list is kept across recreation as JSON in the saved state, and onStart
 * triggers a refresh only while the list is empty.
 */
package com.jaldarix.ttwk.main.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlVideoDel_S;
import com.jaldarix.ttwk.net.MlVideoFavoriteAorD_C;
import com.jaldarix.ttwk.net.MlVideoFavoriteList_C;
import com.jaldarix.ttwk.net.MlVideoFavoriteList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TKMainDShouCang extends TKMainDBaseList {
    private RefreshLayout _refreshLayout;
    private RecyclerView _videosRV;

    /**
     * Backing list shared by refresh, delete and save/restore. It is null until
     * onViewStateRestored creates or restores it, so onStart and reloadData depend on that
     * callback having run first.
     */
    private ArrayList<VideoRecyclerView.Item> _videos;
    /**
     * Non-null exactly while the empty-state view is attached to the adapter's header FrameLayout;
     * reloadData uses it to add that view once and remove it once.
     */
    private NoDataHeader _noDataHeader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_shoucang, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getTitleBar().setTitle(R.string.main_detail_title_shoucang);

        this._refreshLayout = view.findViewById(R.id.refreshLayout);
        this._videosRV = view.findViewById(R.id.videosRV);

        // Full replacement: the list is cleared and refilled from the response, so no paging
        // timestamps are sent and the server's order is kept.
        this._refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                MlVideoFavoriteList_C c = new MlVideoFavoriteList_C();
                netSend("/video/favorite/list", c, TKNetwork.TokenUse.Need, MlVideoFavoriteList_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response responseModel) {
                        // Stops the spinner before the error check, so it also ends on failure; on
                        // failure the existing list stays on screen unchanged.
                        refreshLayout.finishRefresh();
                        if (error == null) {
                            MlVideoFavoriteList_S videosRsp = (MlVideoFavoriteList_S) responseModel;
                            _videos.clear();
                            if (!videosRsp.getVideos().isEmpty()) {
                                for (int idx = 0; idx < videosRsp.getVideos().size(); ++idx) {
                                    VideoRecyclerView.Item videoItem = new VideoRecyclerView.Item(videosRsp.getVideos().get(idx));
                                    // After clear() the indexes run 0, 1, 2..., so inserting at
                                    // idx is the same as appending; three returned videos land at
                                    // positions 0, 1 and 2.
                                    _videos.add(idx, videoItem);
                                }
                            }
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                });
            }
        });
        this._videosRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        VideoRecyclerView.Adapter videosADA = new VideoRecyclerView.Adapter(getContext(), R.layout.tkmain_video_cell_detail_shoucang, this);
        // An empty, full-width header container is installed so reloadData can later place or
        // remove the no-data view inside it without touching the item rows.
        FrameLayout videosHeaderLayout = new FrameLayout(getContext());
        videosHeaderLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        videosADA.setHeaderView(videosHeaderLayout);
        this._videosRV.setAdapter(videosADA);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            String videosStr = savedInstanceState.getString("videos", null);
            if (videosStr != null) {
                // Gson needs the TypeToken to rebuild the generic element type, which erasure
                // would otherwise lose.
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>(){}.getType();
                this._videos = new Gson().fromJson(videosStr, type);
            }
        }

        // A fresh start or a bundle without the key leaves the list null, so it is created here.
        // Because this callback runs after onViewCreated, the adapter already exists when
        // reloadData is called.
        if (this._videos == null) {
            this._videos = new ArrayList<>(128);
        }
        reloadData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videos", new Gson().toJson(this._videos));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only an empty list triggers the automatic pull, so a restored list is shown as it is
        // until the user pulls.
        if (this._videos.isEmpty()) {
            this._refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onVideoClickedAction(@NonNull TKNwModel.VideoShort video, @NonNull View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.alert_view_title_warning);
        alert.setMessage(R.string.main_detail_shoucang_del_hint);
        // The OK label sits in the negative button slot and runs the delete. The cancel label in
        // the positive slot only closes the dialog.
        alert.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Blocking spinner covers the request and is dismissed first in the callback on
                // either outcome.
                final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
                MlVideoFavoriteAorD_C c = new MlVideoFavoriteAorD_C();
                c.setVideoId(video.getVideoId());
                netSend("/video/favorite/del", c, TKNetwork.TokenUse.Need, MlVideoDel_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response responseModel) {
                        hud.dismiss();
                        if (error == null) {
                            // Removes only the first entry whose id matches. If none matches, the
                            // list is unchanged but the view is still reloaded.
                            for (int idx = 0; idx < _videos.size(); ++idx) {
                                VideoRecyclerView.Item item = _videos.get(idx);
                                if (video.getVideoId().equals(item.video.getVideoId())) {
                                    _videos.remove(idx);
                                    break;
                                }
                            }
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                });
            }
        });
        alert.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        alert.show();
    }

    /**
     * Called after every change to _videos. The adapter receives the same list object and a full
     * notifyDataSetChanged, so rows are rebound as a whole rather than per item.
     */
    private void reloadData() {
        if (this._videos.isEmpty()) {
            if (this._noDataHeader == null) {
                this._noDataHeader = new NoDataHeader(getContext());
                ((VideoRecyclerView.Adapter)this._videosRV.getAdapter()).getHeaderView().addView(this._noDataHeader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        } else {
            if (this._noDataHeader != null) {
                ((VideoRecyclerView.Adapter)this._videosRV.getAdapter()).getHeaderView().removeView(this._noDataHeader);
                this._noDataHeader = null;
            }
        }
        ((VideoRecyclerView.Adapter)this._videosRV.getAdapter()).replaceItems(this._videos);
        this._videosRV.getAdapter().notifyDataSetChanged();
    }
}
