/*
 * Shows another user's videos in a multi-column grid, with pull-to-refresh for newer items,
 * automatic load-more for older ones and a follow/unfollow button in the title bar. init supplies
 * the user before the view exists. onViewCreated builds the refresh layout and adapter.
 * onViewStateRestored restores or creates the video list and user and draws them. onStart triggers
 * the first fetch and the follow-status check. Network callbacks and the follow toggle write into
 * the shared _videos list or _followCheckRes, then redraw through reloadData or updateFollow, and
 * the list and user survive recreation as Gson JSON in the saved-state bundle.
 */
package com.jaldarix.ttwk.main.detail;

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
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlUserFollowCheck_C;
import com.jaldarix.ttwk.net.MlUserFollowCheck_S;
import com.jaldarix.ttwk.net.MlVideoList_C;
import com.jaldarix.ttwk.net.MlVideoList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TKMainDUserWeiKe extends TKMainDBaseList {
    private NoDataHeader _noDataHeader;
    private RefreshLayout _refreshLayout;
    private RecyclerView _videosRV;
    /**
     * User whose videos are listed; set by init or restored from saved state, otherwise replaced
     * by a placeholder in onViewStateRestored.
     */
    private TKNwModel.UserShort _user;
    /**
     * Follow status from the server; stays null until the check in onStart succeeds, and while it
     * is null the check is retried on each start and no click listener is attached to the
     * title-bar button.
     */
    private MlUserFollowCheck_S _followCheckRes;
    /**
     * Backing list shared by both network callbacks and handed to the adapter by reloadData;
     * refresh prepends and load-more appends, and the first and last entries' create times bound
     * the requests. It is non-null only from onViewStateRestored onward.
     */
    private ArrayList<VideoRecyclerView.Item> _videos;

    public TKMainDUserWeiKe() {
    }

    /**
     * Must be called before the view state is restored, since onViewStateRestored substitutes a
     * placeholder user when _user is still null.
     */
    public void init(TKNwModel.UserShort user) {
        this._user = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_user_weike, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _refreshLayout = view.findViewById(R.id.refreshLayout);
        _videosRV = view.findViewById(R.id.videosRV);

        // Load-more fires on its own as the list nears its end, without the user pulling up.
        _refreshLayout.setEnableAutoLoadMore(true);
        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull final RefreshLayout refreshLayout) {
                MlVideoList_C mlVideoList_c = new MlVideoList_C();
                mlVideoList_c.setUserId(_user.getUserId());
                // With an empty list no tsFirst is sent and the request carries only the user id;
                // otherwise the first item's create time is sent as the bound for this request.
                if (!_videos.isEmpty()) {
                    mlVideoList_c.setTsFirst(_videos.get(0).video.getCreateTime());
                }

                netSend("/video/list", mlVideoList_c, TKNetwork.TokenUse.NoNeed,
                        MlVideoList_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response response) {
                        if (error == null) {
                            MlVideoList_S mlVideoList_s = (MlVideoList_S) response;

                            // Has no more data before
                            boolean hasNoMoreDataBefore = false;
                            // True only when this refresh fills a list that was empty, such as the
                            // first automatic refresh; that case re-enables load-more below, which
                            // an earlier empty load-more page would have switched off.
                            if (_videos.isEmpty() && !mlVideoList_s.getVideos().isEmpty()) {
                                hasNoMoreDataBefore = true;
                            }

                            boolean hasNoMoreData = false;
                            if (mlVideoList_s.getVideos().isEmpty()) {
                                hasNoMoreData = true;
                            }

                            // Add item firstly
                            if (!mlVideoList_s.getVideos().isEmpty()) {
                                for (int i = 0; i < mlVideoList_s.getVideos().size(); i++) {
                                    VideoRecyclerView.Item item = new VideoRecyclerView.Item(
                                            mlVideoList_s.getVideos().get(i));
                                    // Inserting at index i keeps the response order ahead of the
                                    // existing items: existing [C, D] with response [A, B] becomes
                                    // [A, C, D], then [A, B, C, D].
                                    _videos.add(i, item);
                                }
                            }
                            // Reload data
                            reloadData();

                            // The header spinner stops only after the list is redrawn; on error
                            // finishRefresh(false) marks the refresh as failed instead.
                            refreshLayout.finishRefresh();
                            if (hasNoMoreDataBefore && !hasNoMoreData) {
                                refreshLayout.setNoMoreData(false);
                            }
                        } else {
                            TKEngine.toastError(getContext(), error);

                            refreshLayout.finishRefresh(false);
                        }
                    }
                });
            }
        });
        _refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull final RefreshLayout refreshLayout) {
                MlVideoList_C mlVideoList_c = new MlVideoList_C();
                mlVideoList_c.setUserId(_user.getUserId());
                if (!_videos.isEmpty()) {
                    // The last item's create time is the cursor for the next page; with an empty
                    // list no cursor is sent.
                    mlVideoList_c.setTsLast(_videos.get((_videos.size() - 1)).video.getCreateTime());
                }

                netSend("/video/list", mlVideoList_c, TKNetwork.TokenUse.NoNeed,
                        MlVideoList_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response response) {
                        if (error == null) {
                            MlVideoList_S mlVideoList_s = (MlVideoList_S) response;

                            // Add item firstly
                            if (!mlVideoList_s.getVideos().isEmpty()) {
                                for (int i = 0; i < mlVideoList_s.getVideos().size(); i++) {
                                    VideoRecyclerView.Item item = new VideoRecyclerView.Item(
                                            mlVideoList_s.getVideos().get(i));
                                    // Appended after the current items, keeping the order of the
                                    // response.
                                    _videos.add(item);
                                }
                            }
                            // Reload data
                            reloadData();

                            // An empty page ends paging: finishLoadMoreWithNoMoreData stops
                            // further automatic load-more until a refresh into an empty list
                            // clears that state again.
                            if (!mlVideoList_s.getVideos().isEmpty()) {
                                refreshLayout.finishLoadMore();
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        } else {
                            TKEngine.toastError(getContext(), error);

                            refreshLayout.finishLoadMore(false);
                        }
                    }
                });
            }
        });

        // The adapter must be in place here, because onViewStateRestored calls reloadData, which
        // casts this adapter to VideoRecyclerView.Adapter; the header FrameLayout is the slot
        // reloadData uses for the empty-list placeholder.
        _videosRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        VideoRecyclerView.Adapter adapter = new VideoRecyclerView.Adapter(getContext(),
                R.layout.tkmain_video_cell_no_author, this);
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
                // TypeToken keeps the generic element type so Gson builds VideoRecyclerView.Item
                // objects rather than generic maps.
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>(){}.getType();
                _videos = new Gson().fromJson(jsonVideos, type);
            }

            String jsonUser = savedInstanceState.getString("user", null);
            if (jsonUser != null) {
                _user = new Gson().fromJson(jsonUser, TKNwModel.UserShort.class);
            }
        }

        // Guarantees _videos is non-null before onStart and the refresh callbacks read it; 128 is
        // only the initial capacity.
        if (_videos == null) {
            _videos = new ArrayList<>(128);
        }

        if (_user == null) {
            // No user was passed in, fall back to a placeholder user.
            _user = new TKNwModel.UserShort();
            _user.setUserId("unknown_user_id");
            _user.setName("未知用户");
        }

        // The title is set here, after the user is known, rather than in onViewCreated.
        getTitleBar().setTitle(_user.getName());

        // Update UI
        reloadData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are stored as JSON strings and read back by onViewStateRestored under the
        // same keys.
        outState.putString("videos", new Gson().toJson(_videos));
        outState.putString("user", new Gson().toJson(_user));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only an empty list triggers a fetch, so a restored list is shown without reloading.
        if (_videos.isEmpty()) {
            _refreshLayout.autoRefresh();
        }

        // After one success the check never runs again for this instance. It runs only when signed
        // in and when the listed user is not the signed-in user, so the button gets no listener on
        // one's own page or for a guest.
        if ((_followCheckRes == null)
                && TKNetwork.shared().isLogined()
                && (!_user.getUserId().equals(TKUser.shared().getUserId()))) {
            MlUserFollowCheck_C mlUserFollowCheck_c = new MlUserFollowCheck_C();
            mlUserFollowCheck_c.setUserId(_user.getUserId());
            netSend("/user/follow/check", mlUserFollowCheck_c, TKNetwork.TokenUse.Need,
                    MlUserFollowCheck_S.class, new TKNetwork.RecvListener() {
                        @Override
                        public void onCompletion(TKError error, TKNwModel.Response response) {
                            if (error == null) {
                                // The response is kept so eventFollowAorD can flip its followed
                                // flag locally.
                                _followCheckRes = (MlUserFollowCheck_S) response;

                                // Update follow info
                                updateFollow();

                                // Add follow click event listener
                                getTitleBar().getRightButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        eventFollowAorD();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Shows or hides the no-data placeholder in the adapter header, then hands the whole list to
     * the adapter and redraws every row. _noDataHeader doubles as the flag that the placeholder is
     * attached, so repeated calls add it at most once and remove it only if present.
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

    private void updateFollow() {
        // The label shows the action a tap would take: the remove text when already followed, the
        // add text otherwise.
        getTitleBar().getRightButton().setText(_followCheckRes.isFollowed() ?
                R.string.main_detail_user_wk_follow_del : R.string.main_detail_user_wk_follow_add);
    }

    /**
     * Requests the opposite of the current follow state behind a blocking spinner; the local flag
     * and label change only after the server reports success, so a failed call leaves both as they
     * were.
     */
    private void eventFollowAorD() {
        if (_followCheckRes == null) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        TKUser.shared().followUserAorD(this, _user.getUserId(), !_followCheckRes.isFollowed(),
                new TKUser.ChangeListener() {
                    @Override
                    public void onCompletion(TKError error) {
                        hud.dismiss();
                        if (error == null) {
                            _followCheckRes.setFollowed(!_followCheckRes.isFollowed());
                            updateFollow();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                });
    }
}
