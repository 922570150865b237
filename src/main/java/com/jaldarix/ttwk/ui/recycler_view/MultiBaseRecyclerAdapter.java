package com.jaldarix.ttwk.ui.recycler_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Sectioned list: each key, in the order of keys, is a title row followed by its values from data
 * as item rows. Title rows use getTitleLayoutId, item rows getContentLayoutId; bindData gets the
 * row's ItemResult, whose data is the key for a title and the value for an item.
 */
public abstract class MultiBaseRecyclerAdapter<K, V>
        extends RecyclerView.Adapter<MultiBaseRecyclerAdapter.BaseViewHolder> {
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_CONTENT = 2;

    private final LayoutInflater mInflater;
    private final List<K> mKeys;
    private final Map<K, List<V>> mData;

    protected MultiBaseRecyclerAdapter(Context context, List<K> keys, Map<K, List<V>> data) {
        mInflater = LayoutInflater.from(context);
        mKeys = keys;
        mData = data;
    }

    public abstract void bindData(BaseViewHolder holder, ItemResult result);

    public abstract int getTitleLayoutId();

    public abstract int getContentLayoutId();

    public List<K> getKeys() {
        return mKeys;
    }

    public Map<K, List<V>> getData() {
        return mData;
    }

    private int valueCount(K key) {
        List<V> values = mData.get(key);
        return values == null ? 0 : values.size();
    }

    /** Walks the keys, each taking one title row and then its values, until position is reached. */
    private ItemResult itemAt(int position) {
        for (K key : mKeys) {
            if (position == 0) {
                return new ItemResult(TYPE_TITLE, key);
            }
            position -= 1;
            int count = valueCount(key);
            if (position < count) {
                return new ItemResult(TYPE_CONTENT, mData.get(key).get(position));
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("no row at this position");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (K key : mKeys) {
            count += 1 + valueCount(key);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position).getType();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_TITLE ? getTitleLayoutId() : getContentLayoutId();
        return new BaseViewHolder(mInflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindData(holder, itemAt(position));
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public View getViewById(int id) {
            return itemView.findViewById(id);
        }
    }

    /** One row: TYPE_TITLE with its key, or TYPE_CONTENT with its value. */
    public static class ItemResult {
        private final int mType;
        private final Object mData;

        public ItemResult(int type, Object data) {
            mType = type;
            mData = data;
        }

        public int getType() {
            return mType;
        }

        public Object getData() {
            return mData;
        }
    }
}
