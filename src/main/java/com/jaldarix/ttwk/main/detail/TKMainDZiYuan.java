/*
 * Shows one level of a resource tree as a pull-to-refresh list, fetched from "/resource/list" for
 * the directory given by setDirRes, or for the top level when none is set. The fragment owns the
 * _resources list, and MyAdapter reads it through a weak reference to draw one row per resource.
 * Tapping a row's content opens a file's detail page or pushes a nested list for a directory, so
 * each directory level is a new instance of this class. While the view exists, the fragment
 * listens on EventBus for rename and delete notices posted by the detail page, and redraws or
 * removes rows to match.
 */
package com.jaldarix.ttwk.main.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlResList_C;
import com.jaldarix.ttwk.net.MlResList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.TimeTextView;
import com.jaldarix.ttwk.ui.recycler_view.HeaderFooterAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TKMainDZiYuan extends TKMainDBaseList {
    /**
     * Must be called before the view is created, because onViewCreated reads the value for the
     * title and eventRefresh reads it for the request.
     */
    public void setDirRes(TKNwModel.Resource dirRes) {
        _dirRes = dirRes;
    }
    /**
     * The directory whose children are listed; null means the top-level list.
     */
    private TKNwModel.Resource _dirRes;

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_ziyuan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no directory the title is a fixed string; otherwise it is the directory's own name.
        if (_dirRes == null) {
            getTitleBar().setTitle(R.string.main_detail_title_ziyuan);
        } else {
            getTitleBar().setTitle(_dirRes.getName());
        }
        _refreshLayout = view.findViewById(R.id.refreshLayout);
        // Only pull-down refresh is enabled, since each reply replaces the whole list and there is
        // no paging.
        _refreshLayout.setEnableLoadMore(false);
        _refreshLayout.setEnableRefresh(true);
        _refreshLayout.setEnableNestedScroll(true);
        _refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                eventRefresh();
            }
        });
        _resourceRV = view.findViewById(R.id.resourceRV);
        _resourceRV.setLayoutManager(new LinearLayoutManager(getContext()));
        // Registration here is paired with unregistration in onDestroyView, so the subscriber is
        // added once per view and removed before the next view registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A new adapter is built each time the view state is restored, and it is wrapped so that a
        // header and footer layout surround the rows.
        MyAdapter adapter = new MyAdapter(this);
        HeaderFooterAdapter headerFooterAdapter = new HeaderFooterAdapter(getContext(), adapter);
        headerFooterAdapter.setHeaderResId(R.layout.tkmain_detail_header_null);
        headerFooterAdapter.setFooterResId(R.layout.tkmain_detail_ziyuan_footer);
        _resourceRV.setAdapter(headerFooterAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when the list is empty, so returning from a pushed page keeps the rows
        // already shown instead of fetching again.
        if (_resources.isEmpty()) _refreshLayout.autoRefresh();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //
    // 其他
    //
    protected boolean forResImporter() {
        return false;
    }

    //
    // 网络
    //
    private void eventRefresh() {
        MlResList_C c = new MlResList_C();
        if (_dirRes != null) {
            c.setResourceId(_dirRes.getResourceId());
        }
        // Without a _dirRes no resource id is set, which is how the top-level list is requested.
        // The whole list is asked for, since the reply replaces the list.
        c.setOnlyChanged(false);

        netSend("/resource/list", c, TKNetwork.TokenUse.Need, MlResList_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response rsp) {
                // The refresh indicator is stopped on both success and error, so a failed request
                // does not leave it spinning.
                _refreshLayout.finishRefresh();
                if (error == null) {
                    MlResList_S rsp_ = (MlResList_S)rsp;
                    // On success the old rows are cleared before the reply is added, so the list
                    // shows only what this reply returned.
                    _resources.clear();
                    _resources.addAll(rsp_.getResources());
                    _resourceRV.getAdapter().notifyDataSetChanged();
                } else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    /**
     * Type 0 opens the file detail page; any other type pushes a new list that uses res as its
     * directory. For example, tapping a directory named "Docs" opens a list titled "Docs" that
     * requests only that directory's children.
     */
    protected void eventClickContent(TKNwModel.Resource res) {
        if (res.getType() == 0) {
            TKMainDZiYuanDetail vc = new TKMainDZiYuanDetail();
            vc.setData(res);
            getDelegate().DetailPush(this, vc);
        } else {
            TKMainDZiYuan vc = new TKMainDZiYuan();
            vc.setDirRes(res);
            getDelegate().DetailPush(this, vc);
        }
    }

    /**
     * Always opens the detail page, even for a directory; in rows this is reached through the
     * detail button.
     */
    private void eventClickDetail(TKNwModel.Resource res) {
        TKMainDZiYuanDetail vc = new TKMainDZiYuanDetail();
        vc.setData(res);
        getDelegate().DetailPush(this, vc);
    }

    //
    // Note
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void noteResChanged(NoteResChanged note) {
        // Only redraws the rows. The detail page was given the same Resource object that this list
        // holds, and it renames that object in place, so the new name is already in _resources.
        _resourceRV.getAdapter().notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void noteResDelete(NoteResDelete note) {
        // Matches by resource id rather than by object and removes only the first match; if
        // nothing matches, the list is left unchanged and only redrawn.
        for (int i = 0; i < _resources.size(); ++i) {
            if (_resources.get(i).getResourceId().equals(note.res.getResourceId())) {
                _resources.remove(i);
                break;
            }
        }
        _resourceRV.getAdapter().notifyDataSetChanged();
    }
    public static class NoteResChanged {
        public NoteResChanged(TKNwModel.Resource r) { res = r; }
        public TKNwModel.Resource res;
    }
    public static class NoteResDelete {
        public NoteResDelete(TKNwModel.Resource r) { res = r; }
        public TKNwModel.Resource res;
    }

    //
    // 子类
    //
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * The fragment is held weakly, and every read of _resources goes through delegate().
         */
        MyAdapter(TKMainDZiYuan delegate) {
            _delegate = new WeakReference<>(delegate);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.tkmain_detail_ziyuan_cell, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final TKNwModel.Resource data = delegate()._resources.get(position);
            TKEngine.configIVImage(holder.iconIV, data.getPreview(), 0);
            holder.nameTV.setText(data.getName());
            // Only type 0 rows show the extension badge. Other rows use INVISIBLE rather than
            // GONE, so the badge still takes up its space and the columns stay aligned.
            if (data.getType() == 0) {
                holder.exNameTV.setVisibility(View.VISIBLE);
                holder.exNameTV.setText(data.getExName());
                holder.exNameTV.setBackgroundColor(getExNameColor(data.getExName()));
            } else {
                holder.exNameTV.setVisibility(View.INVISIBLE);
            }
            holder.timeTV.setTime(data.getCreateTime());
            // For type 0 rows, forResImporter chooses between the detail button and the arrow; in
            // this class it returns false, so they show the arrow. Other rows show both, with the
            // arrow opening the directory and the button opening its detail.
            if (data.getType() == 0) {
                if (delegate().forResImporter()) {
                    holder.detailBTN.setVisibility(View.VISIBLE);
                    holder.arrowTV.setVisibility(View.GONE);
                } else {
                    holder.detailBTN.setVisibility(View.GONE);
                    holder.arrowTV.setVisibility(View.VISIBLE);
                }
            } else {
                holder.detailBTN.setVisibility(View.VISIBLE);
                holder.arrowTV.setVisibility(View.VISIBLE);
            }
            // Listeners are set again on every bind, so a recycled holder always acts on the
            // resource it currently shows.
            holder.contentLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate().eventClickContent(data);
                }
            });
            holder.detailBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate().eventClickDetail(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return delegate()._resources.size();
        }

        private TKMainDZiYuan delegate() {
            return _delegate.get();
        }
        private WeakReference<TKMainDZiYuan> _delegate;
    }
    /**
     * Caches the cell's child views once per inflated cell, so binding does not look them up
     * again.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        MyViewHolder(View view) {
            super(view);
            contentLL = view.findViewById(R.id.contentLL);
            iconIV = view.findViewById(R.id.iconIV);
            exNameTV = view.findViewById(R.id.exNameTV);
            nameTV = view.findViewById(R.id.nameTV);
            timeTV = view.findViewById(R.id.timeTV);
            detailBTN = view.findViewById(R.id.detailBTN);
            arrowTV = view.findViewById(R.id.arrowTV);
        }
        public LinearLayout contentLL;
        public ImageView iconIV;
        public TextView exNameTV;
        public TextView nameTV;
        public TimeTextView timeTV;
        public ImageButton detailBTN;
        public TextView arrowTV;
    }

    //
    // 成员变量
    //
    private RefreshLayout _refreshLayout;
    private RecyclerView _resourceRV;
    /**
     * The rows in display order, filled only by eventRefresh and shortened only by noteResDelete.
     */
    private ArrayList<TKNwModel.Resource> _resources = new ArrayList<>(16);

    //
    // static
    //
    public static int getExNameColor(String exName) {
        Integer r = g_ExNameColors.get(exName.toUpperCase());
        if (r != null) return r;
        return Color.rgb(110, 128, 143);
    }
    /**
     * Filled once in the static block below; the DOC and DOCX entries share a color, and so do the
     * PPT and PPTX entries.
     */
    private static Map<String, Integer> g_ExNameColors = new HashMap<>();
    static {
        g_ExNameColors.put("JPG", Color.rgb(245, 166, 35));
        g_ExNameColors.put("PNG", Color.rgb(78, 37, 240));
        g_ExNameColors.put("BMP", Color.rgb(80, 227, 194));
        g_ExNameColors.put("DOC", Color.rgb(126, 211, 33));
        g_ExNameColors.put("DOCX", Color.rgb(126, 211, 33));
        g_ExNameColors.put("PPT", Color.rgb(54, 169, 246));
        g_ExNameColors.put("PPTX", Color.rgb(54, 169, 246));
        g_ExNameColors.put("PDF", Color.rgb(208, 2, 27));
    }
}
