/*
 * Shows a paged list of videos filtered by one grade tag and one subject tag, both picked from
 * horizontal tag bars inside the list header. A pull-to-refresh first fetches the tags when either
 * tag list is empty. Once tags are present, it asks for videos newer than the first one held, and
 * load-more asks for videos older than the last one held. Both video replies are checked against a
 * tag-change counter, so a reply sent under an earlier selection is dropped. The video list, both
 * tag lists and both selected positions are saved to the Bundle as Gson JSON and restored in
 * onViewStateRestored, which relies on onViewCreated having built the header's tag bars.
 */
package com.jaldarix.ttwk.main.detail;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlTagSearch_C;
import com.jaldarix.ttwk.net.MlTagSearch_S;
import com.jaldarix.ttwk.net.MlVideoList_C;
import com.jaldarix.ttwk.net.MlVideoList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.VideoRecyclerView;
import com.jaldarix.ttwk.ui.recycler_view.RecyclerTouchListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps _videos in display order with fetched pages added at either end; in each tag bar, position
 * 0 is a local "all" entry, so only positions above 0 add a filter to a request.
 */
public class TKMainDQuanBu extends TKMainDBaseList {
    private RefreshLayout _refreshLayout;
    private RecyclerView _videosRV;
    private RecyclerView _gradeTagsRV;
    private RecyclerView _subjectTagsRV;
    private TKMainDBaseList.NoDataHeader _noDataHeader;

    private ArrayList<VideoRecyclerView.Item> _videos;
    /**
     * Index 0 of each list is the "all" tag added by loadTags; the rest come from the server,
     * split by their type field.
     */
    private ArrayList<TKNwModel.Tag> _gradeTags, _subjectTags;
    /**
     * Selected indexes into _gradeTags and _subjectTags, where 0 means no filter for that bar;
     * they are saved with the lists so a restored index points into the same restored list.
     */
    private int _gradeTagPosition, _subjectTagPosition;
    /** Counts tag changes; a video reply sent under an earlier selection is dropped. */
    private int _tagChanges;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_quanbu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTitleBar().setTitle(R.string.main_detail_title_quanbu);

        _refreshLayout = view.findViewById(R.id.refreshLayout);

        _videosRV = view.findViewById(R.id.videosRV);

        // Fetches tags first when either bar is empty; loadTags then chains into loadNewVideos on
        // success, so one pull fills both the bars and the videos.
        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if(_gradeTags.isEmpty() || _subjectTags.isEmpty()) {
                    loadTags();
                } else {
                    loadNewVideos();
                }
            }
        });

        _refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadMoreVideos();
            }
        });

        _videosRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        // Init adapter
        VideoRecyclerView.Adapter adapter = new VideoRecyclerView.Adapter(getContext(), R.layout.tkmain_video_cell, this);
        // makeHeaderView also creates _gradeTagsRV and _subjectTagsRV, which onViewStateRestored
        // later casts and fills, so the header must be built here first.
        adapter.setHeaderView(makeHeaderView());
        _videosRV.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            String videos_json = savedInstanceState.getString("videos", null);
            if(videos_json != null) {
                Type type = new TypeToken<ArrayList<VideoRecyclerView.Item>>(){}.getType();
                _videos = new Gson().fromJson(videos_json, type);
            }
            String gradeTags_json = savedInstanceState.getString("gradeTags", null);
            if(gradeTags_json != null) {
                Type type = new TypeToken<ArrayList<TKNwModel.Tag>>(){}.getType();
                _gradeTags = new Gson().fromJson(gradeTags_json, type);
            }
            String subjectTags_json = savedInstanceState.getString("subjectTags", null);
            if(subjectTags_json != null) {
                Type type = new TypeToken<ArrayList<TKNwModel.Tag>>(){}.getType();
                _subjectTags = new Gson().fromJson(subjectTags_json, type);
            }
            // Missing keys keep the current positions, which start at 0 (the "all" tags).
            _gradeTagPosition = savedInstanceState.getInt("gradeTagPosition", _gradeTagPosition);
            _subjectTagPosition = savedInstanceState.getInt("subjectTagPosition", _subjectTagPosition);
        }
        // Falls back to empty lists when nothing was saved, such as on first creation; onStart
        // relies on _videos being non-null here to decide whether to auto-refresh.
        if(_videos == null) {
            _videos = new ArrayList<>(128);
        }
        if(_gradeTags == null) {
            _gradeTags = new ArrayList<>(16);
        }
        if(_subjectTags == null) {
            _subjectTags = new ArrayList<>(16);
        }
        // 更新标签栏
        TagAdapter gradeAdapter = (TagAdapter)_gradeTagsRV.getAdapter();
        // Each bar gets its list before its selection, so the highlighted row is the restored tag.
        gradeAdapter.replaceItems(_gradeTags);
        gradeAdapter.setSelect(_gradeTagPosition);
        TagAdapter subjectAdapter = (TagAdapter)_subjectTagsRV.getAdapter();
        subjectAdapter.replaceItems(_subjectTags);
        subjectAdapter.setSelect(_subjectTagPosition);
        // 更新视频列表
        reloadData();
        // 切横竖屏单独处理
        updateUI(getResources().getConfiguration().orientation);
    }

    @Override
    public void updateUI(int orientation) {
        super.updateUI(orientation);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each list is stored as a JSON string; onViewStateRestored reads back these same five
        // keys.
        outState.putString("videos", new Gson().toJson(_videos));
        outState.putString("gradeTags", new Gson().toJson(_gradeTags));
        outState.putString("subjectTags", new Gson().toJson(_subjectTags));
        outState.putInt("gradeTagPosition", _gradeTagPosition);
        outState.putInt("subjectTagPosition", _subjectTagPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // autoRefresh fires the refresh listener set in onViewCreated, so an empty list fetches
        // tags or videos, while a restored non-empty list is shown as it is.
        if(_videos.isEmpty()) {
            _refreshLayout.autoRefresh();
        }
    }

    /** 创建表头 */
    private ViewGroup makeHeaderView() {
        LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.tkmain_detail_quanbu_header, null);
        // The header is inflated with no parent, so its RecyclerView layout params are set here to
        // make it full width and only as tall as its content.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        // 年级标签栏
        _gradeTagsRV = headerView.findViewById(R.id.gradeTagsRV);
        _gradeTagsRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        _gradeTagsRV.setAdapter(new TagAdapter());
        _gradeTagsRV.addOnItemTouchListener(new RecyclerTouchListener(getContext(), _gradeTagsRV, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Tapping the selected tag does nothing. Otherwise the selection moves,
                // _tagChanges rises so in-flight video replies are ignored, and the list is
                // cleared so loadNewVideos sends no tsFirst and fetches from the top.
                if(_gradeTagPosition == position) {
                    return;
                }
                TagAdapter adapter = (TagAdapter)_gradeTagsRV.getAdapter();
                adapter.setSelect(position);
                // 请求
                _gradeTagPosition = position;
                ++_tagChanges;
                _videos.clear();
                loadNewVideos();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        // 科目标签栏
        _subjectTagsRV = headerView.findViewById(R.id.subjectTagsRV);
        _subjectTagsRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        _subjectTagsRV.setAdapter(new TagAdapter());
        _subjectTagsRV.addOnItemTouchListener(new RecyclerTouchListener(getContext(), _subjectTagsRV, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Same handling as the grade bar, for the subject selection.
                if(_subjectTagPosition == position) {
                    return;
                }
                TagAdapter adapter = (TagAdapter)_subjectTagsRV.getAdapter();
                adapter.setSelect(position);
                // 请求
                _subjectTagPosition = position;
                ++_tagChanges;
                _videos.clear();
                loadNewVideos();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        return headerView;
    }

    /** 加载所有标签 */
    private void loadTags() {
        MlTagSearch_C c = new MlTagSearch_C();
        // One request fetches both kinds of tag, asking for tags of either type.
        ArrayList<String> types_or = new ArrayList<>();
        types_or.add("grade");
        types_or.add("subject");
        c.setTypes_or(types_or);
        netSend("/tag/search", c, TKNetwork.TokenUse.NoNeed, MlTagSearch_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response response) {
                if (error == null) {
                    // The "all" entries go in first so they sit at index 0, matching the rule that
                    // position 0 adds no tag id; their tag id holds the display text that
                    // TagAdapter shows.
                    TKNwModel.Tag tag_all = new TKNwModel.Tag();
                    tag_all.setTagId(getString(R.string.main_detail_quanbu_all_grade));
                    _gradeTags.add(tag_all);
                    tag_all = new TKNwModel.Tag();
                    tag_all.setTagId(getString(R.string.main_detail_quanbu_all_subject));
                    _subjectTags.add(tag_all);
                    MlTagSearch_S s = (MlTagSearch_S) response;
                    // Tags whose type is neither "grade" nor "subject" are skipped.
                    for(TKNwModel.Tag tag : s.getTags()) {
                        if(tag.getType().equals("grade")) {
                            _gradeTags.add(tag);
                        } else if(tag.getType().equals("subject")) {
                            _subjectTags.add(tag);
                        }
                    }
                    // 更新
                    TagAdapter gradeAdapter = (TagAdapter) _gradeTagsRV.getAdapter();
                    gradeAdapter.replaceItems(_gradeTags);
                    TagAdapter subjectAdapter = (TagAdapter) _subjectTagsRV.getAdapter();
                    subjectAdapter.replaceItems(_subjectTags);
                    // On success the refresh continues into loadNewVideos, which finishes it; on
                    // error the refresh is finished in the branch below.
                    loadNewVideos();
                } else {
                    TKEngine.toastError(getContext(), error);
                    _refreshLayout.finishRefresh();
                }
            }
        });
    }

    /** 加载新的视频 */
    private void loadNewVideos() {
        MlVideoList_C c = new MlVideoList_C();
        ArrayList<String> tagIds_and = new ArrayList<>();
        // Example: grade position 2 and subject position 0 give tagIds_and = [id of
        // _gradeTags[2]], so only the grade bar filters.
        if(_gradeTagPosition > 0) {
            tagIds_and.add(_gradeTags.get(_gradeTagPosition).getTagId());
        }
        if(_subjectTagPosition > 0) {
            tagIds_and.add(_subjectTags.get(_subjectTagPosition).getTagId());
        }
        c.setTagIds_and(tagIds_and);
        // With videos held, tsFirst is the first video's create time, bounding the request to
        // videos past that point; with none held, the request has no bound.
        if(!_videos.isEmpty()) {
            c.setTsFirst(_videos.get(0).video.getCreateTime());
        }
        // Captures the counter at send time; the reply compares it to see whether a tag changed in
        // between.
        final int tagChanges = _tagChanges;
        netSend("/video/list", c, TKNetwork.TokenUse.NoNeed, MlVideoList_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response response) {
                // The spinner stops before the staleness check, so a dropped reply still ends the
                // refresh.
                _refreshLayout.finishRefresh();
                if(tagChanges != _tagChanges) {
                    return;
                }
                if(error == null) {
                    MlVideoList_S s = (MlVideoList_S) response;
                    boolean isFirst = _videos.isEmpty();
                    if(!s.getVideos().isEmpty()) {
                        // Inserting at i keeps the reply's order at the front: held [X, Y] plus
                        // reply [A, B] becomes [A, B, X, Y].
                        for(int i = 0; i < s.getVideos().size(); ++i) {
                            VideoRecyclerView.Item item = new VideoRecyclerView.Item(s.getVideos().get(i));
                            _videos.add(i, item);
                        }
                        // Only when the list was empty, as after a tag change or on first load,
                        // does a non-empty reply turn load-more back on after loadMoreVideos may
                        // have marked no more data.
                        if(isFirst) {
                            _refreshLayout.setNoMoreData(false);
                        }
                    }
                    reloadData();
                } else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    // 加载更多视频
    private void loadMoreVideos() {
        MlVideoList_C c = new MlVideoList_C();
        ArrayList<String> tagIds_and = new ArrayList<>();
        if(_gradeTagPosition > 0) {
            tagIds_and.add(_gradeTags.get(_gradeTagPosition).getTagId());
        }
        if(_subjectTagPosition > 0) {
            tagIds_and.add(_subjectTags.get(_subjectTagPosition).getTagId());
        }
        c.setTagIds_and(tagIds_and);
        if(!_videos.isEmpty()) {
            // tsLast is the last held video's create time, so the next page continues past the end
            // of the list.
            c.setTsLast(_videos.get(_videos.size()-1).video.getCreateTime());
        }
        final int tagChanges = _tagChanges;
        netSend("/video/list", c, TKNetwork.TokenUse.NoNeed, MlVideoList_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response response) {
                // As in loadNewVideos, the load-more spinner stops even when the reply is dropped
                // as stale.
                _refreshLayout.finishLoadMore();
                if(tagChanges != _tagChanges) {
                    return;
                }
                if(error == null) {
                    MlVideoList_S s = (MlVideoList_S) response;
                    if(!s.getVideos().isEmpty()) {
                        for(int i = 0; i < s.getVideos().size(); ++i) {
                            VideoRecyclerView.Item item = new VideoRecyclerView.Item(s.getVideos().get(i));
                            _videos.add(item);
                        }
                    } else {
                        // An empty page marks no more data; loadNewVideos undoes this when it
                        // fills an empty list.
                        _refreshLayout.setNoMoreData(true);
                    }
                    reloadData();
                } else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    /** 重新加载数据 */
    private void reloadData() {
        // The no-data view is created at most once and kept in _noDataHeader. It is removed and
        // nulled when videos arrive, so it is never added twice.
        if(_videos.isEmpty()) {
            if (_noDataHeader == null) {
                _noDataHeader = new TKMainDBaseList.NoDataHeader(getContext());
                VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) _videosRV.getAdapter();
                ViewGroup headerView = adapter.getHeaderView();
                headerView.addView(_noDataHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        } else {
            if(_noDataHeader != null) {
                VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) _videosRV.getAdapter();
                ViewGroup headerView = adapter.getHeaderView();
                headerView.removeView(_noDataHeader);
                _noDataHeader = null;
            }
        }
        VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter)_videosRV.getAdapter();
        // The adapter gets the current list on every call, and notifyDataSetChanged then redraws
        // all rows.
        adapter.replaceItems(_videos);
        _videosRV.getAdapter().notifyDataSetChanged();
    }

    private class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        TagViewHolder(TextView tv) {
            super(tv);
            this.tv = tv;
        }
    }

    /** 标签栏适配器 */
    private class TagAdapter extends RecyclerView.Adapter<TagViewHolder> {
        private ArrayList<TKNwModel.Tag> _tagList;
        /**
         * Starts at 0, the "all" tag, matching the fragment's default positions.
         */
        private int _selectPosition;

        public TagAdapter() {
            _tagList = new ArrayList<>(16);
            _selectPosition = 0;
        }

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tkmain_detail_quanbu_header_item, null);
            return new TagViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder tagViewHolder, int i) {
            TKNwModel.Tag tag = _tagList.get(i);
            // Shows the tag id as text; rows other than _selectPosition clear the background
            // explicitly because recycled views may still carry the selected one.
            tagViewHolder.tv.setText(tag.getTagId());
            if(_selectPosition == i) {
                tagViewHolder.tv.setBackgroundResource(R.drawable.tkr_tag_select_bgd);
            } else {
                tagViewHolder.tv.setBackground(null);
            }
        }

        @Override
        public int getItemCount() {
            return _tagList.size();
        }

        /** 替换标签 */
        public void replaceItems(Collection<TKNwModel.Tag> items) {
            // Copies the items into the adapter's own list, so later changes to the source list
            // show only after another replaceItems.
            _tagList.clear();
            _tagList.addAll(items);
            notifyDataSetChanged();
        }

        /** 设置选中的标签 */
        public void setSelect(int selectPosition) {
            // Notifies both the old and the new row so both rebind, one losing its background and
            // one gaining it; for example, moving from 0 to 3 rebinds rows 0 and 3.
            if(_selectPosition == selectPosition) {
                return;
            }
            notifyItemChanged(_selectPosition);
            _selectPosition = selectPosition;
            notifyItemChanged(_selectPosition);
        }
    }
}
