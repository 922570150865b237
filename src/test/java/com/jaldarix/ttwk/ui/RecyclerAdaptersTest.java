/*
 * Checks that HeaderFooterAdapter wrapping a MultiBaseRecyclerAdapter lays groups out flat, each
 * as a title row followed by its items, with a header row first and a footer row last. Groups
 * binds both row kinds into one built-in layout and marks titles with "#", so the laid-out text1
 * values record each row's kind and order. The test then checks that change notifications sent to
 * the inner adapter reach the wrapper's observers shifted past the header, and that an item added
 * to an empty group shows after layout.
 */
package com.jaldarix.ttwk.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaldarix.ttwk.ui.recycler_view.HeaderFooterAdapter;
import com.jaldarix.ttwk.ui.recycler_view.MultiBaseRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The menu's list as TKMainMaster builds it: titled groups inside a header / footer wrapper. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerAdaptersTest {
    private static class Groups extends MultiBaseRecyclerAdapter<String, String> {
        Groups(Context context, List<String> keys, Map<String, List<String>> data) {
            super(context, keys, data);
        }

        @Override
        public void bindData(BaseViewHolder holder, ItemResult result) {
            // Type 1 is a group title row; any other type is a content row, bound without a
            // prefix.
            String prefix = result.getType() == 1 ? "#" : "";
            ((TextView) holder.getViewById(android.R.id.text1)).setText(prefix + result.getData());
        }

        @Override
        public int getTitleLayoutId() {
            // Titles and content share one built-in layout, so rows() can read text1 from every
            // row.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public int getContentLayoutId() {
            return android.R.layout.simple_list_item_1;
        }
    }

    /** The rows' text1 as the list lays them out. */
    private static List<String> rows(RecyclerView rv) {
        // A fixed 480 by 4000 measure and layout attaches all eight or nine rows as children
        // without a window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    @Test
    public void groupsFlattenBetweenHeaderAndFooterAndChangesPassThrough() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, List<String>> data = new HashMap<>();
        // Mutable lists, so the test can append to a group later.
        data.put("A", new ArrayList<>(Arrays.asList("a1", "a2")));
        // Empty group B still gets a title row.
        data.put("B", new ArrayList<String>());
        data.put("C", new ArrayList<>(Arrays.asList("c1")));
        // Group order follows this key list, as the expected A, B, C order shows, and not the
        // HashMap's iteration order.
        Groups inner = new Groups(context, Arrays.asList("A", "B", "C"), data);
        HeaderFooterAdapter wrapper = new HeaderFooterAdapter(context, inner);
        // The two-line layout also has a text1 view, so rows() can read the header and footer too.
        wrapper.setHeaderResId(android.R.layout.simple_list_item_2);
        wrapper.setFooterResId(android.R.layout.simple_list_item_2);
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(wrapper);

        // Header and footer are never bound, so their text1 stays empty.
        assertEquals(Arrays.asList("", "#A", "a1", "a2", "#B", "#C", "c1", ""), rows(rv));

        final List<String> seen = new ArrayList<>();
        wrapper.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                seen.add("changed");
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                seen.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                seen.add("removed " + positionStart + "+" + itemCount);
            }
        });
        data.get("B").add("b1");
        // Inner position 4 is B's first item (A title 0, a1 1, a2 2, B title 3, b1 4); the wrapper
        // reports it at 5 because the header holds 0.
        inner.notifyItemInserted(4);
        // Removing inner positions 0 and 1 is reported as 1+2, again shifted by one.
        inner.notifyItemRangeRemoved(0, 2);
        // A full data change passes through as a plain change.
        inner.notifyDataSetChanged();
        assertEquals(Arrays.asList("inserted 5+1", "removed 1+2", "changed"), seen);
        // After layout, b1 shows under B's title.
        assertEquals(Arrays.asList("", "#A", "a1", "a2", "#B", "b1", "#C", "c1", ""), rows(rv));
    }
}
