/*
 * Shows a list of short videos in a RecyclerView. The adapter puts an optional header and footer
 * around the video items, fills each item's views and sends user, tag and action clicks to a
 * listener. The layout managers place content items either in one centered column or in a grid
 * whose column count comes from the available width. A layout pass computes a frame in unscrolled
 * content coordinates for every adapter position and stores it. Only items whose frames meet the
 * visible window are then attached. Scrolling moves one vertical offset, kept between zero and the
 * content height minus the visible height, and places views again from the stored frames.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKViewer;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.net.TKNwModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class VideoRecyclerView {
    // VIEW_TYPE
    public static final int VT_HEADER = -1;
    /**
     * These are the values getItemViewType returns. Header is -1 and footer is 1; any other
     * position is a content view (0). The layout managers use the same constants to tell header
     * and footer rows from grid or column items.
     */
    public static final int VT_VIEW = 0;
    public static final int VT_FOOTER = 1;

    // size for video view
    public static final float W_DEF = 260; // default item width (dp)
    /**
     * W_MAX is used only by OneColLM to cap the single-column width. W_DEF is the target cell
     * width that MutiColLM divides the width by.
     */
    public static final float W_MAX = 442; // max item width (dp)
    public static final float W_MIN = W_DEF; // min item width (dp)
    public static final float H_DEF = 174; // default item height (dp)
    public static final float BORDER_W = 10; // border width (dp)

    /**
     * Wraps one video for the adapter. A null video makes onBindViewHolder leave the holder
     * unbound.
     */
    public static class Item {
        public TKNwModel.VideoShort video;

        public Item(TKNwModel.VideoShort video) {
            this.video = video;
        }
    }

    /**
     * Binds video Items into holders built from the viewResId layout. Header and footer handling
     * comes from BaseAdapter, so every position here is shifted by one when a header is set.
     */
    public static class Adapter extends BaseAdapter {
        /**
         * Holds only content items. Header and footer are never stored here, so getViewCount is
         * the content count alone.
         */
        private List<Item> itemList = new ArrayList<>(32);
        private Adapter.EventListener eventListener;

        public Adapter(Context ctx, int viewResId, EventListener eventListener) {
            super(ctx, viewResId);
            this.eventListener = eventListener;
        }

        /**
         * Replaces the contents of the backing list in place; no change notification is sent here.
         * An empty collection leaves a list that shows only the header and footer.
         */
        public void replaceItems(Collection<Item> items) {
            itemList.clear();
            itemList.addAll(items);
        }

        @Override
        protected ViewHolder onCreateHeaderVH(View view) {
            return new HeaderVH(view);
        }

        @Override
        protected ViewHolder onCreateFooterVH(View view) {
            return new FooterVH(view);
        }

        @Override
        protected ViewHolder onCreateViewVH(View view) {
            return new ViewVH(view);
        }

        /**
         * Only ViewVH holders are bound; header and footer holders keep whatever the caller put
         * into their shared views. Listeners are created again on each bind and capture this
         * position's item, so a recycled holder never fires for its previous video.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof ViewVH) {
                ViewVH viewHolder = (ViewVH)holder;

                // Adapter positions count the header, while itemList does not. With a header,
                // adapter position 1 maps to itemList index 0.
                if (getHeaderView() != null)
                    position--;

                final Item item = itemList.get(position);
                // With no video, the holder is left with the previous bind's text, images and
                // listeners.
                if (item.video == null) return;

                // for item view
                final View.OnClickListener clickView = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name text and the screenshot share this listener; both open the
                        // viewer with the video id.
                        TKViewer.show(getContext(), item.video.getVideoId());
                    }
                };

                // name
                TextView nameTV = viewHolder.nameTV;
                nameTV.setText(item.video.getName());
                nameTV.setOnClickListener(clickView);

                // avatar
                ImageView avatarIV = viewHolder.avatarIV;
                // The avatar, author and action button views are optional in the inflated layout
                // and are null-checked. The other views are dereferenced directly and must exist.
                if (avatarIV != null) {
                    if (item.video.getAuthor() != null) {
                        TKEngine.configAvatarImage(avatarIV, item.video.getAuthor().getAvatar());
                    } else {
                        TKEngine.configAvatarImage(avatarIV, null);
                    }
                    avatarIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (eventListener != null) {
                                eventListener.onVideoClickedUser(item.video, item.video.getAuthor());
                            }
                        }
                    });
                }

                // author
                TextView authorTV = viewHolder.authorTV;
                if (authorTV != null) {
                    if (item.video.getAuthor() != null) {
                        authorTV.setText(item.video.getAuthor().getName());
                    } else {
                        authorTV.setText(null);
                    }
                }

                // time
                viewHolder.timeTV.setTime(item.video.getCreateTime());

                // screenshot
                ImageView screenshotIV = viewHolder.screenshotIV;
                // Reset first because holders are reused across positions. The placeholder remains
                // unless configScreenshotImage replaces it.
                screenshotIV.setImageResource(R.drawable.tkr_video_screenshot_def);
                TKEngine.configScreenshotImage(screenshotIV, item.video.getScreenshot());
                screenshotIV.setClickable(true);
                screenshotIV.setOnClickListener(clickView);

                // length
                long lengthSec = item.video.getLength() / 1000;
                // getLength is divided by 1000, so it is treated as milliseconds. For example,
                // 45000 gives "45秒", 120000 gives "2分" (exact minutes drop the seconds), and
                // 125000 gives "2:05".
                String strLen;
                if (lengthSec < 60) {
                    strLen = Long.toString(lengthSec) + "秒";
                } else {
                    long restSec = lengthSec % 60;
                    if (restSec == 0) {
                        strLen = Long.toString(lengthSec / 60) + "分";
                    } else {
                        strLen = String.format(Locale.getDefault(), "%d:%02d", lengthSec / 60, restSec);
                    }
                }
                viewHolder.lengthTV.setText(strLen);

                // tag
                OneLineTagViews tagTAV = viewHolder.tagTAV;
                // Reuses the existing tag views and grows or shrinks them to the tag count.
                // Removal runs from the last index down so that the indices still to remove stay
                // valid. For example, 5 views and 3 tags removes indices 4 then 3.
                int tagViewCount = tagTAV.getTagViewsCount();
                int tagCount = item.video.getTags().size();
                if (tagViewCount < tagCount) {
                    for (; tagViewCount < tagCount; tagViewCount++) {
                        tagTAV.addTagView(TagView.create(getContext()));
                    }
                } else if (tagViewCount > tagCount) {
                    for (int i = tagViewCount - 1; i >= tagCount; i--) {
                        tagTAV.removeTagView(i);
                    }
                }
                // After the loop above, view i exists for every tag index i, so each view gets the
                // tag at the same index.
                for (int i = 0; i < tagCount; i++) {
                    tagTAV.getTagView(i).setTag(item.video.getTags().get(i));
                }
                tagTAV.requestLayout();
                // The clicked tag is passed as the callback receives it, together with the video
                // captured for this bind.
                tagTAV.setOnClickListener(new TagArrayView.OnClickListener() {
                    @Override
                    public void onClick(int position, TKNwModel.Tag tag) {
                        if (eventListener != null) {
                            eventListener.onVideoClickedTag(item.video, tag);
                        }
                    }
                });

                // like
                String pat = getContext().getResources().getString(R.string.main_video_cell_like);
                // The like count is passed as the only format argument to the main_video_cell_like
                // string resource.
                viewHolder.likeTV.setText(String.format(pat, item.video.getLike()));

                // action button
                Button actionBTN = viewHolder.actionBTN;
                if (actionBTN != null) {
                    // The clicked button view is passed along so the listener can anchor UI to it.
                    actionBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (eventListener != null) {
                                eventListener.onVideoClickedAction(item.video, view);
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected int getViewCount() {
            return itemList.size();
        }

        public interface EventListener {
            void onVideoClickedUser(TKNwModel.VideoShort video, TKNwModel.UserShort user);
            void onVideoClickedTag(TKNwModel.VideoShort video, TKNwModel.Tag tag);
            void onVideoClickedAction(TKNwModel.VideoShort video, View actionView);
        }
    }

    /**
     * Adds optional header and footer positions around the getViewCount content items that
     * subclasses supply. Header and footer are single views owned by the caller and returned as-is
     * on every creation, not inflated.
     */
    public static abstract class BaseAdapter extends RecyclerView.Adapter<ViewHolder> {
        private Context ctx;
        private LayoutInflater inflater;
        private int viewResId;

        /**
         * When set, the header always takes position 0 and the footer the last position. Setting
         * either one changes getItemCount and every content position.
         */
        private ViewGroup headerView, footerView;

        /**
         * Called only for content views right after inflation, so their layout params can be
         * adjusted before a holder is made.
         */
        private LPListener lpListener; // listener for layout parameter

        protected BaseAdapter(Context ctx, int resId) {
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.viewResId = resId;
        }

        public Context getContext() {
            return ctx;
        }

        public void setHeaderView(ViewGroup headerView) {
            this.headerView = headerView;
        }

        public ViewGroup getHeaderView() {
            return headerView;
        }

        public void setFooterView(ViewGroup footerView) {
            this.footerView = footerView;
        }

        public ViewGroup getFooterView() {
            return footerView;
        }

        public void setLpListener(LPListener lpListener) { this.lpListener = lpListener; }

        /**
         * Header and footer holders wrap the caller's view instance itself. Content views are
         * inflated into the parent without being attached, which gives them the parent's layout
         * params for lpListener to edit.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VT_HEADER) {
                return this.onCreateHeaderVH(headerView);
            } else if(viewType == VT_FOOTER) {
                return this.onCreateFooterVH(footerView);
            } else {
                View view = inflater.inflate(viewResId, parent, false);
                if (lpListener != null) {
                    lpListener.onCreate(view);
                }
                return this.onCreateViewVH(view);
            }
        }

        /**
         * For example, a header, 3 items and a footer give 5; with neither set the count is just
         * the content count.
         */
        @Override
        public int getItemCount(){
            int count = getViewCount();
            if(null != getHeaderView()) count += 1;
            if(null != getFooterView()) count += 1;
            return count;
        }

        /**
         * Position 0 is the header when one exists, and the rest are shifted down by one. With a
         * header, 3 items and a footer, position 4 becomes 3; that is not below 3, so it is the
         * footer.
         */
        @Override
        public int getItemViewType(int position) {
            if(null != getHeaderView()) {
                if(0 >= position) return VT_HEADER;
                position -= 1;
            }

            if(null != getFooterView()) {
                if( position >= getViewCount() ) return VT_FOOTER;
            }

            return VT_VIEW;
        }

        protected ViewHolder onCreateHeaderVH(View view) {
            return new ViewHolder(view);
        }

        protected ViewHolder onCreateFooterVH(View view) {
            return new ViewHolder(view);
        }

        protected ViewHolder onCreateViewVH(View view) {
            return new ViewHolder(view);
        }

        /**
         * Subclasses return their content size. The base class reports none, so it shows only the
         * header and footer.
         */
        protected int getViewCount() {
            return 0;
        }

        /**
         * Hook that lets the caller size content views as they are created.
         */
        public interface LPListener {
            void onCreate(View view);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderVH extends ViewHolder {
        HeaderVH(View itemView) {
            super(itemView);
        }
    }

    static class FooterVH extends ViewHolder {
        FooterVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up each view once per holder. findViewById gives null for ids the layout lacks, and
     * the bind code allows that only for avatarIV, authorTV and actionBTN.
     */
    static class ViewVH extends ViewHolder {
        public TextView nameTV;
        public ImageView avatarIV;
        public TextView authorTV;
        public TimeTextView timeTV;
        public ImageView screenshotIV;
        public TextView lengthTV;
        public OneLineTagViews tagTAV;
        public TextView likeTV;
        public Button actionBTN;

        ViewVH(View itemView) {
            super(itemView);

            this.nameTV = itemView.findViewById(R.id.nameTV);
            this.avatarIV = itemView.findViewById(R.id.avatarIV);
            this.authorTV = itemView.findViewById(R.id.authorTV);
            this.timeTV = itemView.findViewById(R.id.createTimeTV);
            this.screenshotIV = itemView.findViewById(R.id.screenshotIV);
            this.lengthTV = itemView.findViewById(R.id.lengthTV);
            this.tagTAV = itemView.findViewById(R.id.tagTAV);
            this.likeTV = itemView.findViewById(R.id.likeTV);
            this.actionBTN = itemView.findViewById(R.id.actionBTN);
        }
    }

    /**
     * Grid layout with fixed-height cells. The column count is how many W_DEF-wide cells plus
     * borders fit the width, with at least one, and the leftover width is shared out evenly among
     * the cells.
     */
    public static class MutiColLM extends LayoutManager {
        public MutiColLM(Context ctx) {
            super(ctx);
        }

        /**
         * For example, if dip2px gives 520 for the width and 20 for the border, a 1100 px wide
         * manager gets (1100-20)/540 = 2 columns. Each is (1100-20*3)/2 = 520 px wide, leaving
         * three 20 px borders. A width below one cell still gives one column.
         */
        @Override
        protected void configLayoutParam(ViewGroup.LayoutParams layoutParams) {
            int wdefInPx = DensityUtil.dip2px(getContext(), W_DEF);
            int borderWInPx = DensityUtil.dip2px(getContext(), BORDER_W);
            int autoCount = (getWidth() - borderWInPx) / (wdefInPx + borderWInPx);
            if (autoCount < 1) autoCount = 1;

            layoutParams.width = (getWidth() - borderWInPx * (autoCount + 1)) / autoCount;
            layoutParams.height = DensityUtil.dip2px(getContext(), H_DEF);
        }

        /**
         * Sets the same params as configLayoutParam before measuring, then places the item in
         * column itemPosition % autoCount. It returns the row bottom as the new offsetY. The
         * itemPosition passed in already excludes the header.
         */
        @Override
        int measureViewFrame(RecyclerView.Recycler recycler, RecyclerView.State state, View view, int itemPosition, int offsetY, Rect frame) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            int wdefInPx = DensityUtil.dip2px(getContext(), W_DEF);
            int borderWInPx = DensityUtil.dip2px(getContext(), BORDER_W);
            int autoCount = (getWidth() - borderWInPx) / (wdefInPx + borderWInPx);
            if (autoCount < 1) autoCount = 1;

            layoutParams.width = (getWidth() - borderWInPx * (autoCount + 1)) / autoCount;
            layoutParams.height = DensityUtil.dip2px(getContext(), H_DEF);

            int width;
            int height;

            //之前测量过,取出来,这样可以避免iteminfo的重复measure
            if(itemSizeCacheIsValid())
            {
                width = itemSizeWidthInCache();
                height = itemSizeHeightInCache();
            }
            else {
                // Only the first content item of a layout pass is measured. onLayoutChildren then
                // caches its frame size, and later items take that size without measuring.
                measureChildWithMargins(view, 0, 0);
                //宽度高度
                width = getDecoratedMeasuredWidth(view);
                height = getDecoratedMeasuredHeight(view);
            }

            //水平方向，需要将计算的值，均分
            int left = borderWInPx + (width + borderWInPx) * (itemPosition % autoCount);

            //竖直方向，只有每行第一个才向下累加，其余与该行底部对齐
            if((itemPosition % autoCount) == 0) {
                // Column 0 starts a new row one border below the previous bottom and moves offsetY
                // down. Later columns reuse that bottom and extend upward by their height. With 2
                // columns, border 20, width 520 and height 348 from offsetY 0, item 0 is
                // (20,20,540,368) and item 1 is (560,20,1080,368).
                int top = offsetY + borderWInPx;
                int right = left + width;
                int bottom = top + height;
                frame.set(left, top, right, bottom);
                offsetY = bottom;
            }
            else
            {
                // Same height as the row starter because of the size cache, so top lands on the
                // row's top.
                int top = offsetY - height;
                int right = left + width;
                int bottom = offsetY;
                frame.set(left, top, right, bottom);
            }

            return offsetY;
        }
    }

    /**
     * Same grid as MutiColLM, but the minimum cell width and border come from the constructor in
     * dp and the height wraps content.
     */
    public static class MutiColAutoLM extends LayoutManager {
        private float _widthMin;
        private float _borderW;

        public MutiColAutoLM(Context ctx, float widthMin, float borderW) {
            super(ctx);
            this._widthMin = widthMin;
            this._borderW = borderW;
        }

        @Override
        protected void configLayoutParam(ViewGroup.LayoutParams layoutParams) {
            int wMinInPx = DensityUtil.dip2px(getContext(), _widthMin);
            int borderWInPx = DensityUtil.dip2px(getContext(), _borderW);
            int autoCount = (getWidth() - borderWInPx) / (wMinInPx + borderWInPx);
            if (autoCount < 1) autoCount = 1;

            layoutParams.width = (getWidth() - borderWInPx * (autoCount + 1)) / autoCount;
            // The height is left to the content. Through the size cache, the first item's measured
            // height then fixes every later cell's height in the same pass.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        int measureViewFrame(RecyclerView.Recycler recycler, RecyclerView.State state, View view, int itemPosition, int offsetY, Rect frame) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            int wMinInPx = DensityUtil.dip2px(getContext(), _widthMin);
            int borderWInPx = DensityUtil.dip2px(getContext(), _borderW);
            int autoCount = (getWidth() - borderWInPx) / (wMinInPx + borderWInPx);
            if (autoCount < 1) autoCount = 1;

            layoutParams.width = (getWidth() - borderWInPx * (autoCount + 1)) / autoCount;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            int width;
            int height;

            //之前测量过,取出来,这样可以避免iteminfo的重复measure
            if(itemSizeCacheIsValid())
            {
                // When the cache is set, the wrapped height measured for the first content item is
                // reused here.
                width = itemSizeWidthInCache();
                height = itemSizeHeightInCache();
            }
            else {
                measureChildWithMargins(view, 0, 0);
                //宽度高度
                width = getDecoratedMeasuredWidth(view);
                height = getDecoratedMeasuredHeight(view);
            }

            //水平方向，需要将计算的值，均分
            int left = borderWInPx + (width + borderWInPx) * (itemPosition % autoCount);

            //竖直方向，只有每行第一个才向下累加，其余与该行底部对齐
            if((itemPosition % autoCount) == 0) {
                int top = offsetY + borderWInPx;
                int right = left + width;
                int bottom = top + height;
                frame.set(left, top, right, bottom);
                offsetY = bottom;
            }
            else
            {
                int top = offsetY - height;
                int right = left + width;
                int bottom = offsetY;
                frame.set(left, top, right, bottom);
            }

            return offsetY;
        }
    }

    /**
     * Single column, centered horizontally. It is as wide as the view minus a border on each side,
     * but no wider than W_MAX.
     */
    public static class OneColLM extends LayoutManager {
        public OneColLM(Context ctx) {
            super(ctx);
        }

        @Override
        protected void configLayoutParam(ViewGroup.LayoutParams layoutParams) {
            int wMax = DensityUtil.dip2px(getContext(), W_MAX);
            int borderW = DensityUtil.dip2px(getContext(), BORDER_W);
            // For example, if dip2px gives 884 for W_MAX and 20 for the border, a 720 px view gets
            // 720 - 40 = 680 px. A 1200 px view exceeds 924, so it is capped at 884.
            if (getWidth() <= wMax + borderW * 2) {
                layoutParams.width = getWidth() - borderW * 2;
            } else {
                layoutParams.width = wMax;
            }
            layoutParams.height = DensityUtil.dip2px(getContext(), H_DEF);
        }

        @Override
        int measureViewFrame(RecyclerView.Recycler recycler, RecyclerView.State state, View view, int itemPosition, int offsetY, Rect frame) {
            // Each item gets a border gap above it, including the first one under a header.
            offsetY += DensityUtil.dip2px(getContext(), BORDER_W);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            configLayoutParam(layoutParams);
            int top = offsetY;

            int width;
            int height;

            //之前测量过,取出来,这样可以避免iteminfo的重复measure
            if(itemSizeCacheIsValid())
            {
                width = itemSizeWidthInCache();
                height = itemSizeHeightInCache();
            }
            else {
                measureChildWithMargins(view, 0, 0);
                //宽度高度
                width = getDecoratedMeasuredWidth(view);
                // The left edge centers the cell: a 680 px cell in 720 px starts at 20.
                height = getDecoratedMeasuredHeight(view);
            }

            //水平方向，一个View的左边
            int left = (getWidth() - width) / 2;

            //将竖直放置的计算值，累加
            int bottom = top + height;
            int right = left + width;
            frame.set(left, top, right, bottom);
            offsetY = bottom;

            return offsetY;
        }
    }

    /**
     * Stores a frame for every position in one pass over all items, then attaches only the visible
     * ones. Content layout is delegated to measureViewFrame in subclasses, while header and footer
     * rows are stacked full-size at x = 0.
     */
    private static abstract class LayoutManager extends RecyclerView.LayoutManager {
        /**
         * Keyed by adapter position, in content coordinates before the scroll offset is
         * subtracted. Frames are reused and overwritten on each layout pass.
         */
        private SparseArray<Rect> allItemFrames = new SparseArray<>();
        private SparseBooleanArray hasAttachedItems = new SparseBooleanArray();

        /**
         * Pixels scrolled from the top of the content, kept within
         * 0..totalHeight-getVerticalSpace() by scrollVerticallyBy.
         */
        private int verticalScrollOffset = 0;
        private int totalHeight = 0;

        /**
         * Size of the first content item's frame in the current pass. Subclasses reuse it for
         * every later content item instead of measuring again.
         */
        private Point itemSizeCache;

        private Context context;

        LayoutManager(Context ctx) {
            context = ctx;
        }

        public Context getContext() {
            return this.context;
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            //子 View 的默认宽高
            return new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        /**
         * The visible content height without padding, used as the minimum content height and to
         * work out the scroll limit.
         */
        int getVerticalSpace() {
            return getHeight() - getPaddingBottom() - getPaddingTop();
        }

        int getHorizontalSpace() {
            return getWidth() - getPaddingLeft() - getPaddingRight();
        }

        protected boolean
        itemSizeCacheIsValid()
        {
            return itemSizeCache != null;
        }

        protected int
        itemSizeWidthInCache()
        {
            return itemSizeCache.x;
        }

        protected int
        itemSizeHeightInCache()
        {
            return itemSizeCache.y;
        }

        private void
        itemSizeClearCache()
        {
            itemSizeCache = null;
        }

        private void
        itemSizeCreateCache(int width, int height)
        {
            itemSizeCache = new Point(width, height);
        }

        /**
         * After scrapping the views, this walks every position in order to build the frames and
         * totalHeight, detaching each view again once it is measured. It then clamps the scroll
         * offset to the new content height and calls recycleAndFillItems to attach the visible
         * ones. For example, if content shrinks to 1500 with 800 visible, an offset of 900 becomes
         * 700.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
            // 判断itemcount个数，所以如果 Adapter 中设置了，items 则需要判断items
            if (getItemCount() <= 0) {
                // With no items, every view is recycled and the stored frames and scroll offset
                // are left as they were.
                removeAndRecycleAllViews(recycler);
                return;
            }

            // Pre-layout passes are skipped entirely, so no predictive animation frames are
            // produced.
            if (state.isPreLayout()) {
                return;
            }

            //将视图分离放入scrap缓存中，以准备重新对view进行排版
            detachAndScrapAttachedViews(recycler);

            // The cache is cleared below so that a width change after a rotation is measured again
            // rather than reusing the old size.
            totalHeight = 0;

            int offsetY = 0;

            //列表第一项是否为 Header
            boolean haveHeader = false;

            //清除缓存，每次layout之后都要重新设置，防止脏数据
            itemSizeClearCache();

            //对每个Item进行layout
            for (int i = 0; i < getItemCount(); i++) {

                //从recycler中获取view
                View view = recycler.getViewForPosition(i);

                //为RecyclerView添加子View
                addView(view);

                //根据当前View的位置信息，生成一个rect
                Rect frame = allItemFrames.get(i);
                // A new Rect is made only for positions seen for the first time. Existing ones are
                // overwritten in place.
                if (frame == null) {
                    //如果该view没有分配frame，则生成一个frame
                    frame = new Rect();

                }

                //获取viewType
                int viewType = getItemViewType(view);

                // A header is counted only at position 0. Content indices then go down by one so
                // the first item after it lands in column 0.
                if (viewType == VT_HEADER && i == 0) {
                    haveHeader = true;
                }

                // Header and footer take their measured size from the top-left of the current
                // offset. The footer lands below the last row because offsetY holds that row's
                // bottom.
                if (viewType == VT_HEADER || viewType == VT_FOOTER) {
                    int width;
                    int height;
                    measureChildWithMargins(view, 0, 0);
                    //宽度高度
                    width = getDecoratedMeasuredWidth(view);
                    height = getDecoratedMeasuredHeight(view);

                    //水平方向，一个View的左边
                    int left = 0;
                    int top = offsetY;
                    int right = left + width;
                    int bootom = top + height;

                    frame.set(left, top, right, bootom);

                    //将竖直放置的计算值，累加
                    offsetY = Math.max(offsetY, frame.bottom);
                } else {
                    // 测量 view 范围
                    offsetY = measureViewFrame(recycler, state, view, i - (haveHeader ? 1 : 0), offsetY, frame);

                    // The first content item is always column 0 (or alone in OneColLM), so its
                    // frame size is the item size itself.
                    if (!itemSizeCacheIsValid()) {
                        itemSizeCreateCache(frame.width(), frame.height());
                    }
                }

                // Running bottom of the laid-out content. After the loop it is raised to at least
                // the visible height, so short content cannot scroll.
                totalHeight = offsetY;

                //将当前的view分离到缓存中，在后序layout中添加未变化的view
                detachAndScrapView(view, recycler);

                //将它的位置信息保存 rect，这里的 rect 包含 view 的 left，top，bottom，right 信息
                allItemFrames.put(i, frame);
                //设置当前的view为未添加状态
                hasAttachedItems.put(i, false);
            }

            //内容高度至少为可见区域高度
            totalHeight = Math.max(totalHeight,getVerticalSpace());
            // Content that shrank pulls the scroll offset back within it.
            verticalScrollOffset = Math.min(verticalScrollOffset, totalHeight - getVerticalSpace());

            //回收以及填充
            recycleAndFillItems(recycler, state);
        }

        // 测量视图尺寸，返回新的纵向偏移
        int measureViewFrame(RecyclerView.Recycler recycler, RecyclerView.State state, View view, int itemPosition, int offsetY, Rect frame) {
            // Subclasses override this. The base version returns 0 and leaves the frame untouched.
            return 0;
        }

        /**
         * Receives the layout params of each content view before it is measured in
         * recycleAndFillItems, so recycled views get the current width again.
         */
        protected abstract void configLayoutParam(ViewGroup.LayoutParams layoutParams);

        /**
         * Clamps dy so the offset stays within the content and returns the distance actually
         * moved, which RecyclerView uses to detect the edge. The views are then placed again from
         * the stored frames at the new offset.
         */
        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state){
            detachAndScrapAttachedViews(recycler);

            //实际要滑动的距离
            int travel = dy;

            //如果滑动到最顶部
            if (verticalScrollOffset + dy < 0) {
                // For example, at offset 50 a dy of -200 becomes -50, which stops at the top.
                travel = -verticalScrollOffset;
            } else if (verticalScrollOffset + dy > totalHeight - getVerticalSpace()) {//如果滑动到最底部
                // For example, with totalHeight 2000, 800 visible and offset 1100, a dy of 200
                // becomes 100, so the offset stops at 1200.
                travel = totalHeight - getVerticalSpace() - verticalScrollOffset;
            }

            //将竖直方向的偏移量+travel
            verticalScrollOffset += travel;

            //平移容器内的item
            offsetChildrenVertical(-travel);

            recycleAndFillItems(recycler, state);
            return travel;
        }

        /**
         * Depends on onLayoutChildren having stored a frame for every position below
         * getItemCount(). The visible window is built in content coordinates from the scroll
         * offset.
         */
        private void recycleAndFillItems(RecyclerView.Recycler recycler, RecyclerView.State state) {
            if (state.isPreLayout()) {
                return;
            }

            //当前scroll offset状态下的显示区域
            Rect displayRect = new Rect(0, verticalScrollOffset, getWidth(), verticalScrollOffset + getHeight());

            /**
             * 将滑出屏幕的Items回收到Recycle缓存中
             */
            Rect childRect = new Rect();
            // Recycles attached children whose decorated bounds fall outside the display
            // rectangle.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = getDecoratedLeft(child);
                int top = getDecoratedTop(child);
                int right = getDecoratedRight(child);
                int bottom = getDecoratedBottom(child);
                childRect.left = left;
                childRect.top = top;
                childRect.right = right;
                childRect.bottom = bottom;

                if (!Rect.intersects(displayRect, childRect)) {
                    removeAndRecycleView(child, recycler);
                }
            }

            /**
             * 重新显示需要出现在屏幕的子View
             */
            for (int i = 0; i < getItemCount(); i++) {

                // Every position whose stored frame meets the window is fetched, measured, added
                // and laid out. Frames are converted to screen coordinates by subtracting the
                // scroll offset.
                if (Rect.intersects(displayRect, allItemFrames.get(i))) {

                    //从缓存中获取
                    View scrap = recycler.getViewForPosition(i);
                    //测量View,并加入Item
                    if (getItemViewType(scrap) == VT_VIEW)
                        configLayoutParam(scrap.getLayoutParams());
                    measureChildWithMargins(scrap, 0, 0);
                    addView(scrap);

                    //将这个item布局出来
                    Rect frame = allItemFrames.get(i);
                    // Stored frames keep their horizontal values and only move up by the scroll
                    // offset. At offset 300, a frame at top 368 is drawn at 68.
                    layoutDecorated(scrap,
                            frame.left,
                            frame.top - verticalScrollOffset,
                            frame.right,
                            frame.bottom - verticalScrollOffset);
                }
            }
        }

        /**
         * The offset, extent and range are all in pixels. The scrollbar maps getHeight() out of
         * totalHeight starting at verticalScrollOffset.
         */
        @Override
        public int computeVerticalScrollOffset(RecyclerView.State state) {
            return verticalScrollOffset;
        }

        @Override
        public int computeVerticalScrollExtent(RecyclerView.State state) {
            return getHeight();
        }

        @Override
        public int computeVerticalScrollRange(RecyclerView.State state) {
            return totalHeight;
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }

        /**
         * Only vertical scrolling is supported. Every frame lies within the manager's width, so
         * there is nothing to scroll sideways.
         */
        @Override
        public boolean canScrollVertically() {
            return true;
        }
    }
}
