/*
 * Builds the master menu: two titled groups of items, each pairing an icon, a label and a detail
 * fragment class, listed in a RecyclerView through a grouped adapter wrapped with a header and
 * footer. Picking an item creates a new instance of its class and passes it to the host activity
 * through Delegate.MasterShowDetail. Three items go there directly, and the rest only after
 * TKLoginer.check succeeds. The picked item is kept in _masterItemSel, highlighted on bind and
 * saved by name across recreation; onViewCreated must build the adapter before onViewStateRestored
 * or showDefaultDetail run. A separate add button opens TKEditor on a new draft path.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.jaldarix.ttwk.main.detail.TKMainDCaoGao;
import com.jaldarix.ttwk.main.detail.TKMainDDongTai;
import com.jaldarix.ttwk.main.detail.TKMainDJingXuan;
import com.jaldarix.ttwk.main.detail.TKMainDQuanBu;
import com.jaldarix.ttwk.main.detail.TKMainDSheZhi;
import com.jaldarix.ttwk.main.detail.TKMainDShouCang;
import com.jaldarix.ttwk.main.detail.TKMainDWeiKe;
import com.jaldarix.ttwk.main.detail.TKMainDZiYuan;
import com.jaldarix.ttwk.ui.BaseFragment;
import com.jaldarix.ttwk.ui.recycler_view.HeaderFooterAdapter;
import com.jaldarix.ttwk.ui.recycler_view.MultiBaseRecyclerAdapter;
import com.jaldarix.ttwk.ui.recycler_view.OnItemClickedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TKMainMaster extends BaseFragment {
    public interface Delegate {
        void MasterShowDetail(TKMainMaster master, TKMainDetail detail);
    }

    /**
     * Set in onAttach and cleared in onDetach, so getDelegate only works while attached.
     */
    private WeakReference<Delegate> _delegate;

    /**
     * Used as a HashMap key, so equality and hash follow the title. A group with a null title
     * equals only itself, since equals needs both titles non-null after the identity check.
     */
    private class Group {
        public final String title;

        public Group(String title) {
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Group group = (Group) o;

            return title != null && (group.title != null)
                    && title.equals(group.title);
        }

        @Override
        public int hashCode() {
            return title != null ? title.hashCode() : 0;
        }
    }

    /**
     * The name doubles as the saved-state key, and restoring picks the first item whose name
     * matches.
     */
    private class Item {
        public int iconID;
        public String name;
        public Class detailClass;

        Item(int iconID, String name, Class detailClass) {
            this.iconID = iconID;
            this.name = name;
            this.detailClass = detailClass;
        }
    }

    private Adapter _masterAdapter;
    /**
     * Compared by identity with the Item objects in the adapter, so after the view is rebuilt it
     * has to be found again among the new objects, as onViewStateRestored does.
     */
    private Item _masterItemSel;

    @Override
    public void onAttach(Context cxt) {
        super.onAttach(cxt);
        _delegate = new WeakReference<Delegate>((Delegate)cxt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tkmain_master, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = (RecyclerView)view.findViewById(R.id.master_content);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list fixes display order, which the HashMap does not keep; the map gives each
        // group's items.
        final List<Group> groups = new ArrayList<Group>();
        final Map<Group,List<Item>> datas = new HashMap<Group, List<Item>>();

        final Group groupGC = new Group(
                getResources().getString(R.string.main_master_group_guangchanng));
        List<Item> items = new ArrayList<Item>();
        items.add(new Item(
                R.drawable.tkr_main_master_icon_jingxuan,
                getResources().getString(R.string.main_master_item_jingxuan),
                TKMainDJingXuan.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_dongtai,
                getResources().getString(R.string.main_master_item_dongtai),
                TKMainDDongTai.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_quanbu,
                getResources().getString(R.string.main_master_item_quanbu),
                TKMainDQuanBu.class));
        groups.add(groupGC);
        datas.put(groupGC, items);

        final Group groupMine = new Group(
                getResources().getString(R.string.main_master_group_mine));
        items = new ArrayList<Item>();
        items.add(new Item(
                R.drawable.tkr_main_master_icon_weike,
                getResources().getString(R.string.main_master_item_weike),
                TKMainDWeiKe.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_caogao,
                getResources().getString(R.string.main_master_item_caogao),
                TKMainDCaoGao.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_shoucang,
                getResources().getString(R.string.main_master_item_shoucang),
                TKMainDShouCang.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_ziyuan,
                getResources().getString(R.string.main_master_item_ziyuan),
                TKMainDZiYuan.class));
        items.add(new Item(
                R.drawable.tkr_main_master_icon_shezhi,
                getResources().getString(R.string.main_master_item_shezhi),
                TKMainDSheZhi.class));
        groups.add(groupMine);
        datas.put(groupMine, items);


        // The adapter receives three items for the first group and five for the second.
        Adapter adapter = new Adapter(getContext(), groups, datas);
        adapter.setItemClickedListener(new OnItemClickedListener() {
            @Override
            public void onClick(int type, Object data, View view) {
                // The only caller, the content-row click in bindData, passes an Item.
                final Item item = (Item)data;
                // Items are told apart by icon resource: these three open without a login check,
                // so changing an item's icon also changes its gate.
                if (item.iconID == R.drawable.tkr_main_master_icon_jingxuan ||
                        item.iconID == R.drawable.tkr_main_master_icon_quanbu ||
                        item.iconID == R.drawable.tkr_main_master_icon_caogao) {
                    showDetail(item);
                }
                else {
                    // Only CR_SUCCESS shows the detail; CR_FAIL toasts the error when one is
                    // given, and any other result is ignored.
                    TKLoginer.check(getActivity(), false,
                            new TKLoginer.CheckListener(){
                                @Override
                                public void onCompletion(int result, TKError error) {
                                    if (result == TKLoginer.CR_SUCCESS) {
                                        showDetail(item);
                                    } else if (result == TKLoginer.CR_FAIL) {
                                        if (error != null) {
                                            TKEngine.toastError(getContext(), error);
                                        }
                                    }
                                }
                            });
                }
            }
        });


        _masterAdapter = adapter;

        // Header and footer layouts are placed around the grouped rows.
        HeaderFooterAdapter hfAdapter = new HeaderFooterAdapter(getContext(), _masterAdapter);
        hfAdapter.setHeaderResId(R.layout.tkmain_master_header);
        hfAdapter.setFooterResId(R.layout.tkmain_master_footer);

        rv.setAdapter(hfAdapter);

        Button button = (Button)view.findViewById(R.id.addBTN);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 生成新草稿
                TKWeiKeManager wkm = TKWeiKeManager.shared();
                // Each tap asks the draft manager for a new path and opens the editor on it.
                String filePath = wkm.draftNewPath();
                TKEditor.show(getActivity(), filePath, true);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs after onViewCreated, so the adapter is ready. With saved state it only finds the
     * selected item again by name and does not call showDetail; on a first start it shows the
     * default detail. A missing key matches no item and leaves nothing selected.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String key = savedInstanceState.getString("sel_item_name");
            List<Group> groups = _masterAdapter.getKeys();
            for (int i = 0; i < groups.size(); i++) {
                Group group = groups.get(i);
                List<Item> items = _masterAdapter.getData().get(group);
                for (int j = 0; j < items.size(); j++) {
                    Item item = items.get(j);
                    if (item.name.equals(key)) {
                        _masterItemSel = item;
                        break;
                    }
                }
                // The break above leaves only the inner loop, so this stops the outer one once a
                // match is found.
                if (_masterItemSel != null) {
                    break;
                }
            }
        }
        else {
            showDefaultDetail();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no item is selected, and restoring then finds no match.
        if (_masterItemSel != null) {
            outState.putString("sel_item_name", _masterItemSel.name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach; getDelegate must not be called after this point.
        _delegate = null;
        super.onDetach();
    }


    protected final Delegate getDelegate() {
        return _delegate.get();
    }

    @Override
    protected void finalize() {

    }


    /**
     * Binds the two row types the base adapter produces: TYPE_TITLE rows carry a Group, and all
     * others carry an Item.
     */
    private class Adapter extends MultiBaseRecyclerAdapter<Group, Item> {
        private OnItemClickedListener mItemClickedListener;

        public Adapter(Context context, List<Group> keys, Map<Group, List<Item>> datas) {
            super(context, keys, datas);
        }

        @Override
        public void bindData(BaseViewHolder holder, ItemResult result) {
            if (result.getType() == TYPE_TITLE) {
                final Group group = (Group)result.getData();

                // 构造标题
                TextView tv = (TextView)holder.getViewById(R.id.textView);
                tv.setText(group.title);
            }
            else {
                final Item item = (Item)result.getData();

                Button button = (Button)holder.getViewById(R.id.button);
                Drawable icon = getContext().getResources().getDrawable(item.iconID);
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                button.setText(item.name);
                // A recycled button gets a fresh listener on each bind, so it always reports the
                // item it now shows, with type 1.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemClickedListener != null) {
                            mItemClickedListener.onClick(1, item, view);
                        }
                    }
                });

                // Identity test against the selection. showDetail calls notifyDataSetChanged, so
                // every row is rebound and the highlight moves, and resource 0 clears the old
                // background.
                if (item == _masterItemSel) {
                    button.setBackgroundResource(R.drawable.tkr_main_master_cell_bgd);
                }
                else {
                    button.setBackgroundResource(0);
                }
            }
        }

        @Override
        public int getTitleLayoutId() {
            return R.layout.tkmain_master_group;
        }
        @Override
        public int getContentLayoutId() {
            return R.layout.tkmain_master_item;
        }

        // 监听事件
        public void setItemClickedListener(OnItemClickedListener listener) {
            mItemClickedListener = listener;
        }
    }


    /**
     * Shows the first item of the first group, the one with the jingxuan icon, which is among the
     * items that need no login check. Throws if the adapter is not yet built or the first group is
     * empty.
     */
    public void showDefaultDetail() {
        Group firstGroup = _masterAdapter.getKeys().get(0);
        List<Item> items = _masterAdapter.getData().get(firstGroup);
        showDetail(items.get(0));
    }
    public void showDetail(Item item) {
        // Re-picking the current item does nothing, so no new detail instance replaces the shown
        // one.
        if (_masterItemSel == item) return;

        TKMainDetail detailFragment = null;
        try {
            // newInstance needs an accessible no-argument constructor. Any exception from creating
            // the instance, the cast or the handoff returns early, leaving selection and highlight
            // unchanged.
            detailFragment = (TKMainDetail)(item.detailClass.newInstance());
            getDelegate().MasterShowDetail(this, detailFragment);
        } catch (Exception e) {
            return;
        }

        // The selection only moves after the host has accepted the detail.
        _masterItemSel = item;
        _masterAdapter.notifyDataSetChanged();
    }
}
