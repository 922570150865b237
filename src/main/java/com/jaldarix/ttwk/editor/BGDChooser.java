/*
 * Popover showing background choices in a two-column grid, each a plain colour or a tiled asset
 * image taken from the static tables. The constructor finds the cell matching the current image ID
 * or colour, installs a RecyclerView adapter that borders that cell, measures the content and
 * gives that size to the popover. Tapping a cell reports its image ID, bitmap and colour
 * components to the listener and then dismisses the popover. setOnChooseListener reaches the
 * listener through the RecyclerView's adapter, so it relies on the public constructor having set
 * that adapter.
 */
package com.jaldarix.ttwk.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.ui.PopoverView;

public class BGDChooser extends PopoverView {
    
    /**
     * These three arrays run in parallel, one entry per grid cell, laid out in two columns. An ID
     * of 0 means a plain-colour cell drawn from g_Colors. A nonzero ID means a tiled asset image
     * named in g_ImageAssetNames.
     */
    private static int[]    g_ImageID = new int[] {
            0, 0,
            1, 2
    };
    /**
     * Image cells hold 0 here, so choosing one reports rgba as all zeros.
     */
    private static int[]    g_Colors = new int[] {
            Color.argb(255, 248, 248, 248), Color.argb(255, 83, 127, 92),
            0, 0
    };
    private static String[] g_ImageAssetNames = new String[] {
            null, null,
            "tkr_editor_editview_bgd01.png", "tkr_editor_editview_bgd02.png"
    };
    
    public interface OnChooseListener {
        /**
         * rgba is in red, green, blue, alpha order, each 0 to 255, and bitmap is null for colour
         * cells.
         */
        void onChoosed(int imageID, Bitmap bitmap, int[] rgba);
    }
    
    private class ViewHolder extends RecyclerView.ViewHolder {
        
        ViewHolder(View itemView) {
            super(itemView);
        }
        
        ImageView contentView() {
            return (ImageView)itemView;
        }
    }
    
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        
        /**
         * Stays -1 when the constructor found no match, and then no cell gets the border.
         */
        private int              _selectIndex;
        private OnChooseListener onChooseListener;
        
        Adapter(int selIndex) {
            _selectIndex = selIndex;
        }
        
        public void setOnChooseListener(OnChooseListener onChooseListener) {
            this.onChooseListener = onChooseListener;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell is a bare ImageView of 160 by 120 dp. The 3 dp padding leaves a margin
            // where the border background shows around the stretched image.
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2px(getContext(), 160),
                    DensityUtil.dip2px(getContext(), 120)));
            int padding = DensityUtil.dip2px(getContext(), 3);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return new ViewHolder(imageView);
        }
        
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            ImageView image = holder.contentView();
            if (g_ImageID[position] == 0) {
                ColorDrawable cd = new ColorDrawable(g_Colors[position]);
                image.setImageDrawable(cd);
            } else {
                // The asset is loaded again on every bind. REPEAT on both axes tiles the image
                // across the cell instead of scaling it.
                Bitmap bitMap = ImageUtil.loadImageFromAssetsFile(g_ImageAssetNames[position], BGDChooser.this.getContext());
                BitmapDrawable cd = new BitmapDrawable(getResources(), bitMap);
                cd.setTileModeX(Shader.TileMode.REPEAT);
                cd.setTileModeY(Shader.TileMode.REPEAT);
                image.setImageDrawable(cd);
            }
            // The else branch must clear the background because recycled views may still carry an
            // earlier cell's border.
            if (_selectIndex == position) {
                image.setBackgroundResource(R.drawable.tkr_editor_bgd_chooser_border);
            } else {
                image.setBackground(null);
            }
            
            image.setOnClickListener(new View.OnClickListener() {
                
                @Override /* 单击事件 */
                public void onClick(View v) {
                    if (Adapter.this.onChooseListener != null) {
                        // Reads the holder's position at click time rather than the position
                        // captured when it was bound.
                        int idx = holder.getLayoutPosition();
                        Bitmap bitmap = null;
                        // A second load produces the bitmap that is handed to the listener; colour
                        // cells have no asset name and pass null.
                        if (g_ImageAssetNames[idx] != null)
                            bitmap = ImageUtil.loadImageFromAssetsFile(g_ImageAssetNames[idx], BGDChooser.this.getContext());
                        int[] rgba = new int[] {
                                Color.red(g_Colors[idx]), Color.green(g_Colors[idx]), Color.blue(g_Colors[idx]), Color.alpha(g_Colors[idx])
                        };
                        Adapter.this.onChooseListener.onChoosed(g_ImageID[idx], bitmap, rgba);
                    }
                    // Dismisses even when no listener is set.
                    dissmissPopover(true);
                }
            });
        }
        
        @Override
        public int getItemCount() {
            // All three tables are indexed by position, so they must keep the same length.
            return g_ImageID.length;
        }
    }
    
    //=====
    
    private BGDChooser(Context context, int themeResId) {
        super(context, themeResId);
    }
    
    private BGDChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    private BGDChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    private BGDChooser(Context context, View anchorView) {
        super(context, anchorView);
    }
    
    private BGDChooser(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }
    
    private BGDChooser(Context context, AttributeSet attrs, int defStyleAttr, View anchorView) {
        super(context, attrs, defStyleAttr, anchorView);
    }
    
    /**
     * rgba must hold at least four entries in red, green, blue, alpha order.
     */
    public BGDChooser(Context context, int imgID, int[] rgba) {
        super(context, R.layout.tkeditor_bgd_chooser);
        
        int selectIndex = -1;
        for (int i = 0; i < g_ImageID.length; i++) {
            // Image cells match on ID and colour cells on packed ARGB. For example, imgID 0 with
            // rgba {248,248,248,255} selects cell 0, while imgID 2 selects cell 3 whatever rgba
            // holds.
            if (g_ImageID[i] > 0 ? imgID==g_ImageID[i] : g_Colors[i]==Color.argb(rgba[3], rgba[0], rgba[1], rgba[2])) {
                selectIndex = i;
                break;
            }
        }
        
        RecyclerView contentView = (RecyclerView)this.getContentView();
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        contentView.setLayoutManager(layoutManager);
        contentView.setAdapter(new Adapter(selectIndex));
        // Measuring with UNSPECIFIED on both axes lets the grid report its natural size, which
        // becomes the popover's content size.
        getContentView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setContentSizeForViewInPopover(new Point(getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight()));
    }
    
    public void setOnChooseListener(OnChooseListener onChooseListener) {
        // The cast holds because the constructor installed this adapter.
        Adapter a = (Adapter)((RecyclerView)getContentView()).getAdapter();
        a.setOnChooseListener(onChooseListener);
    }
}
