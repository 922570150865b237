/*
 * Exercises the app's own views inside a bare Robolectric activity, made afresh before each test.
 * Touches are dispatched by hand and the main looper is idled or its clock advanced so pending
 * click, long-press and layout work runs before the asserts. Each test covers one behaviour: a
 * disabled button, taps on clickable layouts, a title set from XML attributes, a tag row that
 * fits, and a video list after its data shrinks.
 */
package com.jaldarix.ttwk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.net.TKNwModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's own views as its screens use them: the editor's root and buttons, title bars, tag rows, video lists. */
@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static void idle() {
        // Runs the tasks due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOnAClickableLayoutReleasesItAndAButtonNeedsNoDrawable() {
        EnableImageButton button = new EnableImageButton(activity);
        // Disabling the button also makes it unclickable.
        button.setEnabled(false);
        assertFalse(button.isClickable());

        // The editor's root (tkeditor_main) and a linear layout, each with click listeners, tapped
        // where no child takes the touch.
        ViewGroup[] layouts = {
                (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.tkeditor_main, null),
                new UIELinearLayout(activity)};
        for (ViewGroup layout : layouts) {
            activity.setContentView(layout);
            idle();
            // Slot 0 counts clicks and slot 1 long clicks; the long-click listener returns true,
            // since the incremented count is above 0.
            final int[] clicks = new int[2];
            layout.setOnClickListener(v -> clicks[0]++);
            layout.setOnLongClickListener(v -> ++clicks[1] > 0);
            // Taps 5 pixels in from the bottom-right corner, a spot where no child takes the
            // touch.
            float x = layout.getWidth() - 5, y = layout.getHeight() - 5;
            // Down and up share a start time; the up comes 50 ms later, well before a long press.
            long t = SystemClock.uptimeMillis();
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Advancing two seconds lets any delayed unpress run and would fire a long press if
            // one were still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(layout.isPressed());
            // Exactly one click and no long click per layout.
            assertArrayEquals(new int[]{1, 0}, clicks);
        }
    }

    @Test
    public void titleBarShowsItsXmlTitle() {
        // The title arrives through the title attribute of an AttributeSet, as it would when
        // inflated from XML.
        NavgationBar bar = new NavgationBar(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.title, "微课").build());
        assertEquals("微课", bar.getTitle().toString());
        // The bar holds a single child view.
        assertEquals(1, bar.getChildCount());
    }

    @Test
    public void tagsThatJustFitAWrappedRowAllShow() {
        OneLineTagViews row = new OneLineTagViews(activity);
        for (String id : new String[]{"数学", "三年级", "语文"}) {
            TKNwModel.Tag tag = new TKNwModel.Tag();
            tag.setTagId(id);
            TagView tv = TagView.create(activity);
            tv.setTag(tag);
            row.addTagView(tv);
        }
        // AT_MOST 2000 lets the row size itself to its three tags, with height unconstrained.
        row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // The third tag, at index 2, stays visible after layout.
        assertEquals(View.VISIBLE, row.getTagView(2).getVisibility());
    }

    private static List<VideoRecyclerView.Item> videos(int n) {
        List<VideoRecyclerView.Item> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Minimal VideoShort objects from JSON, with id and name v0, v1 and so on and no tags.
            items.add(new VideoRecyclerView.Item(new Gson().fromJson(
                    "{\"videoId\":\"v" + i + "\",\"name\":\"v" + i + "\",\"tags\":[]}", TKNwModel.VideoShort.class)));
        }
        return items;
    }

    @Test
    public void videoListShrunkOrEmptiedShowsWhatItHolds() {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new VideoRecyclerView.MutiColLM(activity));
        VideoRecyclerView.Adapter adapter = new VideoRecyclerView.Adapter(activity, R.layout.tkmain_video_cell, null);
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        adapter.replaceItems(videos(12));
        adapter.notifyDataSetChanged();
        idle();
        // Scrolls well down so the list has a nonzero offset before it shrinks.
        rv.scrollBy(0, 1500);
        idle();

        // A refresh with far fewer items shows them from the top.
        adapter.replaceItems(videos(1));
        adapter.notifyDataSetChanged();
        idle();
        assertEquals(1, rv.getChildCount());
        // Offset 0 means the single item shows from the top, not at the old scroll position.
        assertEquals(0, rv.computeVerticalScrollOffset());

        // A refresh with none leaves no cell on screen.
        adapter.replaceItems(Collections.<VideoRecyclerView.Item>emptyList());
        adapter.notifyDataSetChanged();
        idle();
        assertEquals(0, rv.getChildCount());
    }
}
