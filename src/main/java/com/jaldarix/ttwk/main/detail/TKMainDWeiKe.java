/*
 * Lists the signed-in user's own videos in a multi-column grid and lets each one be deleted after
 * confirmation. Pull-to-refresh requests the whole list with the login token and replaces _videos,
 * with no load-more. onViewCreated wires the views, onViewStateRestored restores or creates
 * _videos and draws it, and onStart fetches when the list is empty. Both refresh and deletion end
 * in reloadData, which syncs the no-data placeholder and the adapter with the list.
 */
package com.jaldarix.ttwk.main.detail;

import android.app.AlertDialog;
import android.content.Context;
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
import com.jaldarix.ttwk.net.MlVideoDel_C;
import com.jaldarix.ttwk.net.MlVideoDel_S;
import com.jaldarix.ttwk.net.MlVideoMine_C;
import com.jaldarix.ttwk.net.MlVideoMine_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class TKMainDWeiKe extends TKMainDBaseList {
    private NoDataHeader _noDataHeader;
    private RefreshLayout _refreshLayout;
    private RecyclerView _videosRV;
    /**
     * Shared by refresh, deletion and reloadData; saved as JSON across recreation and non-null
     * from onViewStateRestored onward.
     */
    private ArrayList<VideoRecyclerView.Item> _videos;

    private class MyAdapter extends VideoRecyclerView.Adapter {
        public MyAdapter(Context context, int resId, EventListener listener) {
            super(context, resId, listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_weike, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is fixed here, unlike the user page, whose title depends on the restored user.
        getTitleBar().setTitle(R.string.main_detail_title_weike);

        _refreshLayout = view.findViewById(R.id.refreshLayout);
        _videosRV = view.findViewById(R.id.videosRV);

        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull final RefreshLayout refreshLayout) {
                MlVideoMine_C mlVideoMine_c = new MlVideoMine_C();

                // No paging fields are set, so each refresh fetches the full list in one response.
                netSend("/video/mine", mlVideoMine_c, TKNetwork.TokenUse.Need,
                        MlVideoMine_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response response) {
                        // Finishing first stops the spinner whether the request succeeds or fails.
                        refreshLayout.finishRefresh();
                        if (error == null) {
                            MlVideoMine_S mlVideoMine_s = (MlVideoMine_S) response;

                            // Clearing before adding makes the response replace the list; an empty
                            // response leaves it empty, and reloadData then shows the placeholder.
                            _videos.clear();

                            // Add item firstly
                            if (!mlVideoMine_s.getVideos().isEmpty()) {
                                for (int i = 0; i < mlVideoMine_s.getVideos().size(); i++) {
                                    VideoRecyclerView.Item item = new VideoRecyclerView.Item(
                                            mlVideoMine_s.getVideos().get(i));
                                    _videos.add(i, item);
                                }
                            }
                            // Reload data
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                });
            }
        });

        // The fragment is passed as the adapter's event listener, and the header FrameLayout is
        // where reloadData places the no-data placeholder.
        _videosRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        VideoRecyclerView.Adapter adapter = new VideoRecyclerView.Adapter(getContext(),
                R.layout.tkmain_video_cell_detail_weike, this);
        FrameLayout headerLayout = new FrameLayout(getContext());
        headerLayout.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        adapter.setHeaderView(headerLayout);
        _videosRV.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            String jsonVideos = savedInstanceState.getString("videos", null);
            if (jsonVideos != null) {
                // TypeToken keeps the element type so Gson rebuilds VideoRecyclerView.Item
                // objects.
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>(){}.getType();
                _videos = new Gson().fromJson(jsonVideos, type);
            }
        }

        // 128 is only an initial capacity; what matters is that _videos is never null by onStart.
        if (_videos == null) {
            _videos = new ArrayList<>(128);
        }

        // Update UI
        reloadData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("videos", new Gson().toJson(_videos));
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restored, non-empty list is shown without refetching.
        if (_videos.isEmpty()) {
            _refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onVideoClickedAction(final TKNwModel.VideoShort video, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.alert_view_title_warning);
        builder.setMessage(R.string.main_detail_weike_del_hint);
        builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final KProgressHUD hud = KProgressHUD.create(getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                MlVideoDel_C mlVideoDel_c = new MlVideoDel_C();
                mlVideoDel_c.setVideoId(video.getVideoId());

                netSend("/video/del", mlVideoDel_c, TKNetwork.TokenUse.Need,
                        MlVideoDel_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response response) {
                        // The spinner is dismissed before either branch, so it closes on success
                        // and on error alike.
                        hud.dismiss();
                        if (error == null) {
                            // Remove the video
                            for (int i = 0; i < _videos.size(); i++) {
                                if (video.getVideoId().equals(_videos.get(i).video.getVideoId())) {
                                    _videos.remove(i);
                                    break;
                                }
                            }

                            // Reload data
                            reloadData();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                });
            }
        });
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * _noDataHeader records whether the placeholder is attached, so it is added once while the
     * list is empty and removed once the list has items. The whole list is then handed to the
     * adapter and fully redrawn.
     */
    private void reloadData() {
        if (_videos.isEmpty()) {
            if (_noDataHeader == null) {
                _noDataHeader = new NoDataHeader(getContext());
                ((VideoRecyclerView.Adapter)_videosRV.getAdapter()).getHeaderView()
                        .addView(_noDataHeader, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        } else {
            if (_noDataHeader != null) {
                ((VideoRecyclerView.Adapter)_videosRV.getAdapter()).getHeaderView().removeView(_noDataHeader);
                _noDataHeader = null;
            }
        }

        ((VideoRecyclerView.Adapter)_videosRV.getAdapter()).replaceItems(_videos);
        _videosRV.getAdapter().notifyDataSetChanged();
    }
}
