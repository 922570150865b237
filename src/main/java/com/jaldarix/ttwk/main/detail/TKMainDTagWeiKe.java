/*
 * Shows the videos for one tag in a grid, with pull-to-refresh for newer items and infinite scroll
 * for older ones, plus a follow/unfollow button for signed-in users. Paging is by creation time. A
 * refresh sends the first item's time as tsFirst and prepends the results, and a load-more sends
 * the last item's time as tsLast and appends them. Each network result flows into _videos and then
 * reloadData, which toggles the empty-state header and refreshes the adapter. The tag set by init
 * and the list are saved as JSON and restored before onStart. The follow button rebuilds the
 * user's followed-tag list and submits it through TKUser.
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
import com.jaldarix.ttwk.net.MlUserUserSet_C;
import com.jaldarix.ttwk.net.MlVideoList_C;
import com.jaldarix.ttwk.net.MlVideoList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

final public class TKMainDTagWeiKe extends TKMainDBaseList {
    private RefreshLayout _refreshLayout;
    private RecyclerView _videosRV;

    private ArrayList<VideoRecyclerView.Item> _videos;
    /**
     * Set by init before display or restored from saved state. Its id drives the requests, the
     * title and the follow lookup.
     */
    private TKNwModel.Tag _tag;

    private NoDataHeader _noDataHeader;

    /**
     * Must be called before the view state is restored, because a tag found in the saved bundle
     * replaces this value.
     */
    public void init(@NonNull TKNwModel.Tag tag) {
        this._tag = tag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_tag_weike, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this._refreshLayout = view.findViewById(R.id.refreshLayout);
        this._videosRV = view.findViewById(R.id.videosRV);

        // Lets load-more start when the list is scrolled to its end, not only on an explicit
        // pull-up.
        this._refreshLayout.setEnableAutoLoadMore(true);
        this._refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull final RefreshLayout refreshLayout) {
                MlVideoList_C c = new MlVideoList_C();
                c.setTagId(_tag.getTagId());
                // With an empty list no tsFirst is sent, so the first refresh asks for the latest
                // page without a lower bound.
                if (!_videos.isEmpty()) {
                    c.setTsFirst(_videos.get(0).video.getCreateTime());
                }

                netSend("/video/list", c, TKNetwork.TokenUse.NoNeed, MlVideoList_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response responseModel) {
                        if (error == null) {
                            MlVideoList_S videosRsp = (MlVideoList_S) responseModel;
                            boolean oldIsEmpty = _videos.isEmpty();
                            boolean newIsEmpty = videosRsp.getVideos().isEmpty();
                            // newer videos go in front of the existing ones
                            if (!videosRsp.getVideos().isEmpty()) {
                                // Inserting at idx keeps the response order ahead of the old
                                // items; old [C, D] plus response [A, B] gives [A, B, C, D].
                                for (int idx = 0; idx < videosRsp.getVideos().size(); ++idx) {
                                    VideoRecyclerView.Item videoItem = new VideoRecyclerView.Item(videosRsp.getVideos().get(idx));
                                    _videos.add(idx, videoItem);
                                }
                            }
                            reloadData();
                            refreshLayout.finishRefresh();
                            // Clears a no-more-data state left by an earlier empty load-more.
                            // Example: the list is empty, load-more returned nothing, then a
                            // refresh brings 3 videos, so scrolling can load older ones again.
                            if (oldIsEmpty && !newIsEmpty) {
                                refreshLayout.setNoMoreData(false);
                            }
                        } else {
                            TKEngine.toastError(getContext(), error);
                            // Passing false marks the refresh as failed, and the existing items
                            // stay untouched.
                            refreshLayout.finishRefresh(false);
                        }
                    }
                });
            }
        });
        this._refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull final RefreshLayout refreshLayout) {
                MlVideoList_C c = new MlVideoList_C();
                c.setTagId(_tag.getTagId());
                if (!_videos.isEmpty()) {
                    // tsLast from the oldest shown item asks for the page before it; with an empty
                    // list the bound is omitted.
                    c.setTsLast(_videos.get(_videos.size() - 1).video.getCreateTime());
                }

                netSend("/video/list", c, TKNetwork.TokenUse.NoNeed, MlVideoList_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response responseModel) {
                        if (error == null) {
                            MlVideoList_S videosRsp = (MlVideoList_S) responseModel;
                            if (!videosRsp.getVideos().isEmpty()) {
                                for (int idx = 0; idx < videosRsp.getVideos().size(); ++idx) {
                                    VideoRecyclerView.Item videoItem = new VideoRecyclerView.Item(videosRsp.getVideos().get(idx));
                                    _videos.add(videoItem);
                                }
                            }
                            reloadData();
                            // An empty page is treated as the end of the list. Further load-more
                            // stays off until a refresh that starts from an empty list calls
                            // setNoMoreData(false).
                            if (!videosRsp.getVideos().isEmpty()) {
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
        this._videosRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        // Uses the shared cell layout and passes this fragment to the adapter. The header
        // FrameLayout built next is the slot reloadData fills with the no-data view.
        VideoRecyclerView.Adapter videosADA = new VideoRecyclerView.Adapter(getContext(), R.layout.tkmain_video_cell, this);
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
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>(){}.getType();
                this._videos = new Gson().fromJson(videosStr, type);
            }

            // The tag is restored too, so a recreated fragment whose init has not run still has
            // the tag it was showing.
            String tagStr = savedInstanceState.getString("tag", null);
            if (tagStr != null) {
                this._tag = new Gson().fromJson(tagStr, TKNwModel.Tag.class);
            }
        }

        if (this._videos == null) {
            this._videos = new ArrayList<>(128);
        }

        // Without init or a saved tag, a tag with a fixed literal id is built so the title, the
        // requests and the follow lookup never see a null tag.
        if (this._tag == null) {
            this._tag = new TKNwModel.Tag();
            this._tag.setTagId("未知标签");
        }

        // The title is set here rather than in onViewCreated because the tag may only become known
        // from the restored bundle.
        getTitleBar().setTitle(this._tag.getTagId());

        reloadData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("videos", new Gson().toJson(this._videos));
        outState.putString("tag", new Gson().toJson(this._tag));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this._videos.isEmpty()) {
            this._refreshLayout.autoRefresh();
        }

        // The follow button is labeled and wired only for a signed-in user; otherwise its label
        // and listener are left as the title bar provides them.
        if (TKNetwork.shared().isLogined()) {
            updateFollow();
            getTitleBar().getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventFollowAorD();
                }
            });
        }
    }

    /**
     * Shared by refresh, load-more and restore. The header view is added once while the list is
     * empty and removed once items exist, tracked by _noDataHeader being non-null.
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

    /**
     * The label reflects TKUser's current follow set, so this is rerun after a successful change.
     */
    private void updateFollow() {
        TKUser user = TKUser.shared();
        getTitleBar().getRightButton().setText(user.isTagIdFollowed(this._tag.getTagId()) ? R.string.main_detail_tag_wk_follow_del : R.string.main_detail_tag_wk_follow_add);
    }

    private void eventFollowAorD() {
        final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        TKUser user = TKUser.shared();
        MlUserUserSet_C c = new MlUserUserSet_C();
        // Works on a copy so the user's own list is not edited before the server accepts the
        // change.
        ArrayList<TKNwModel.Tag> tags = new ArrayList<>(user.getFollowTags());
        // -1 means not found. Matching is by tag id, not object identity, so a tag restored from
        // JSON still matches.
        int tagIdx = -1;
        for (int idx = 0; idx < tags.size(); ++idx) {
            TKNwModel.Tag tag = tags.get(idx);
            if (tag.getTagId().equals(this._tag.getTagId())) {
                tagIdx = idx;
                break;
            }
        }
        // toggle: follow when not yet followed, otherwise unfollow
        if (tagIdx < 0) {
            tags.add(this._tag);
        } else {
            tags.remove(tagIdx);
        }
        c.setFollowTags(tags);
        // On failure the label is left as it was and an error toast is shown; the spinner is
        // dismissed either way.
        user.change(this, c, new TKUser.ChangeListener() {
            @Override
            public void onCompletion(@Nullable TKError error) {
                hud.dismiss();
                if (error == null) {
                    updateFollow();
                } else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }
}
