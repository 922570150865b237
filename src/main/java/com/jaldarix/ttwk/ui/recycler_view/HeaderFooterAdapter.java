/*
 * Shows an inner RecyclerView adapter with an optional header row before its items and an optional
 * footer row after them, shifting positions by the header count in both directions. A data
 * observer registered in the constructor re-sends each inner change notification with its
 * positions moved past the header, so the list stays in step. Header and footer rows get reserved
 * view types and plain holders that are never bound; all other view types, holders and binds go to
 * the inner adapter.
 */
package com.jaldarix.ttwk.ui.recycler_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter with one header row and one footer row, each inflated from a layout id (0 means
 * none). The inner adapter sees its own positions (shifted by the header), and its change
 * notifications reach the list through this wrapper.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Far from the view types an inner adapter uses.
    private static final int VT_HEADER = Integer.MIN_VALUE;
    private static final int VT_FOOTER = Integer.MIN_VALUE + 1;

    private final LayoutInflater mInflater;
    /**
     * A raw type, so a holder of any inner holder class can be handed to its onBindViewHolder;
     * this is why the unchecked warning is suppressed below.
     */
    private final RecyclerView.Adapter mInner;
    private int mHeaderResId;
    private int mFooterResId;

    public HeaderFooterAdapter(Context context, RecyclerView.Adapter inner) {
        mInflater = LayoutInflater.from(context);
        mInner = inner;
        // Registered once, here; a list attached only to this wrapper would otherwise never hear
        // of the inner adapter's changes.
        mInner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // headerCount is read when the notification arrives, so an inner change at
                // position 0 is reported at position 1 while a header is set.
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // RecyclerView reports moves of one item only.
                notifyItemMoved(fromPosition + headerCount(), toPosition + headerCount());
            }
        });
    }

    /**
     * Stores the id only; nothing here notifies the list of the extra or missing row.
     */
    public void setHeaderResId(int layoutResId) {
        mHeaderResId = layoutResId;
    }

    public void setFooterResId(int layoutResId) {
        mFooterResId = layoutResId;
    }

    private int headerCount() {
        return mHeaderResId != 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // With a header, a footer and 5 inner items this gives 7 rows: the header at 0, inner
        // items 0 to 4 at 1 to 5, and the footer at 6.
        return headerCount() + mInner.getItemCount() + (mFooterResId != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int inner = position - headerCount();
        if (inner < 0) return VT_HEADER;
        // Any position past the inner items is the footer; with no footer set, getItemCount never
        // reaches such a position.
        if (inner >= mInner.getItemCount()) return VT_FOOTER;
        return mInner.getItemViewType(inner);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VT_HEADER || viewType == VT_FOOTER) {
            View view = mInflater.inflate(viewType == VT_HEADER ? mHeaderResId : mFooterResId, parent, false);
            // An anonymous subclass because ViewHolder is abstract; it needs no fields, since
            // these rows are never bound.
            return new RecyclerView.ViewHolder(view) { };
        }
        return mInner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Chooses by the holder's view type rather than by position, so header and footer holders
        // are skipped and inner holders get the position minus the header.
        int viewType = holder.getItemViewType();
        if (viewType != VT_HEADER && viewType != VT_FOOTER) {
            mInner.onBindViewHolder(holder, position - headerCount());
        }
    }
}
