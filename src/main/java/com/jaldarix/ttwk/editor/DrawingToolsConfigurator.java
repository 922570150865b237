/*
 * Popover for choosing a pen thickness and colour from fixed static tables: five thicknesses and
 * three rows of five RGBA colours. The constructor copies the current rgba, adds one circular Item
 * per thickness and per colour to its LinearLayouts, selects the items equal to the current
 * values, and sizes the popover from the measured content. Clicks go to eventClickThickness or
 * eventClickColor, which move the selection within their group and call OnChangeListener only when
 * it changes. Thickness and colour selections are independent of each other.
 */
package com.jaldarix.ttwk.editor;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.ui.PopoverView;

import java.util.Arrays;

public class DrawingToolsConfigurator extends PopoverView {
    
    /**
     * Multiples of the first entry, giving 5, 15, 25, 35 and 45; they are public and mutable.
     */
    public static int[]       g_Thickness = new int[5];
    /**
     * Indexed [row][column] as {r, g, b, a} with alpha always 255; row numbers match colorLL
     * entries.
     */
    public static int[][][]   g_Colors    = new int[3][][];
    
    static {
        {
            g_Thickness[0] = 5;
            g_Thickness[1] = g_Thickness[0]*3;
            g_Thickness[2] = g_Thickness[0]*5;
            g_Thickness[3] = g_Thickness[0]*7;
            g_Thickness[4] = g_Thickness[0]*9;
        }
        
        {
            g_Colors[0] = new int[5][];
            g_Colors[0][0] = new int[] {
                    0, 0, 0, 255
            }; // 黑色
            g_Colors[0][1] = new int[] {
                    208, 2, 27, 255
            }; // 红色
            g_Colors[0][2] = new int[] {
                    248, 231, 28, 255
            }; // 黄色
            g_Colors[0][3] = new int[] {
                    131, 212, 255, 255
            };
            g_Colors[0][4] = new int[] {
                    182, 203, 226, 255
            };
            
            g_Colors[1] = new int[5][];
            g_Colors[1][0] = new int[] {
                    255, 255, 255, 255
            };
            g_Colors[1][1] = new int[] {
                    255, 131, 146, 255
            };
            g_Colors[1][2] = new int[] {
                    126, 211, 33, 255
            };
            g_Colors[1][3] = new int[] {
                    54, 169, 246, 255
            };
            g_Colors[1][4] = new int[] {
                    249, 195, 149, 255
            };
            
            g_Colors[2] = new int[5][];
            g_Colors[2][0] = new int[] {
                    124, 131, 137, 255
            };
            g_Colors[2][1] = new int[] {
                    245, 174, 35, 255
            };
            g_Colors[2][2] = new int[] {
                    155, 119, 250, 255
            };
            g_Colors[2][3] = new int[] {
                    25, 106, 199, 255
            };
            g_Colors[2][4] = new int[] {
                    139, 87, 42, 255
            };
            
        }
    }
    
    public interface OnChangeListener {
        
        /**
         * Receives the chosen g_Thickness value itself.
         */
        void onThicknessChanged(int thickness);
        
        /**
         * The array passed is the g_Colors entry itself, not a copy, so writing into it alters the
         * palette for later popovers.
         */
        void onColorChanged(int[] rgba);
    }
    
    private class Item extends View {
        
        /**
         * mainRC is the circle's bounds, recomputed on every size change.
         */
        private RectF mainRC     = new RectF();
        private Paint mainPaint  = new Paint();
        private Paint shadowPaint= new Paint();
        private float radius;
        private int   color;
        private boolean selected;
        
        /**
         * r is in dp and converted to pixels in onSizeChanged; a null rgba gives black.
         */
        public Item(Context context, float r, int[] rgba) {
            super(context);
            
            // A software layer is needed because BlurMaskFilter is not applied under hardware
            // acceleration, and without it the glow would not draw.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            this.radius = r;
            if (rgba != null)
                this.color = Color.argb(rgba[3], rgba[0], rgba[1], rgba[2]);
            else
                this.color = Color.BLACK;
            
            shadowPaint.setColor(Color.argb(255, 69, 191, 246));
            // OUTER blurs only outside the shape, producing a 7 dp glow ring around the circle.
            shadowPaint.setMaskFilter(new BlurMaskFilter(DensityUtil.dip2px(context, 7), BlurMaskFilter.Blur.OUTER));
        }
        
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            float r = DensityUtil.dip2px(getContext(), radius);
            // A square of side 2r pixels centred in the view, so the oval drawn in it is a circle.
            mainRC.set(0.5f*w-r, 0.5f*h-r, 0.5f*w+r, 0.5f*h+r);
        }
        
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // Drawing order is glow, then fill, then a 1 dp light grey outline on top.
            if (this.selected) canvas.drawOval(mainRC, shadowPaint);
            
            // The shared paint is reset each time because the outline step leaves it set to
            // STROKE.
            mainPaint.setStyle(Paint.Style.FILL);
            mainPaint.setColor(this.color);
            canvas.drawOval(mainRC, mainPaint);
            
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setColor(Color.argb(255, 210, 210, 210));
            mainPaint.setStrokeWidth(DensityUtil.dip2px(getContext(), 1));
            canvas.drawOval(mainRC, mainPaint);
        }
        
        public boolean isSelected() {
            return selected;
        }
        
        /**
         * Replaces View's selection state with its own field; invalidate makes the glow appear or
         * vanish at once.
         */
        public void setSelected(boolean flag) {
            this.selected = flag;
            this.invalidate();
        }
    }
    
    //=====
    
    private int                thickness;
    /**
     * A private copy of the caller's rgba, so later edits to that array do not reach it.
     */
    private int[]              color;
    private LinearLayout       thicknessLL;
    /**
     * One layout per g_Colors row, found by id in the constructor.
     */
    private LinearLayout[]     colorLL;
    private OnChangeListener   onChangeListener;
    
    protected DrawingToolsConfigurator(Context context, int themeResId) {
        super(context, themeResId);
    }
    
    protected DrawingToolsConfigurator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    protected DrawingToolsConfigurator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    protected DrawingToolsConfigurator(Context context, View anchorView) {
        super(context, anchorView);
    }
    
    protected DrawingToolsConfigurator(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }
    
    protected DrawingToolsConfigurator(Context context, AttributeSet attrs, int defStyleAttr, View anchorView) {
        super(context, attrs, defStyleAttr, anchorView);
    }
    
    /**
     * rgba must hold at least four entries; thickness must equal a table value exactly to be
     * preselected.
     */
    public DrawingToolsConfigurator(Context context, int thickness, int[] rgba) {
        this(context, R.layout.tkeditor_dt_configurator);
        
        this.thickness = thickness;
        this.color = new int[4];
        this.color[0] = rgba[0];
        this.color[1] = rgba[1];
        this.color[2] = rgba[2];
        this.color[3] = rgba[3];
        
        thicknessLL = getContentView().findViewById(R.id.thicknessLL);
        colorLL = new LinearLayout[3];
        colorLL[0] = getContentView().findViewById(R.id.color0LL);
        colorLL[1] = getContentView().findViewById(R.id.color1LL);
        colorLL[2] = getContentView().findViewById(R.id.color2LL);
        
        for (int i = 0; i < g_Thickness.length; i++) {
            // Radius in dp is half the thickness plus 1 dp per later entry: i=0 gives 0.5*5+4 =
            // 6.5 dp, and i=4 gives 22.5 dp, so the thinnest dot stays visible.
            Item v = new Item(context, 0.5f*g_Thickness[i]+1.0f*(g_Thickness.length-i-1), null);
            if (thickness == g_Thickness[i]) v.setSelected(true);
            // A final copy lets the anonymous listener capture the loop index.
            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DrawingToolsConfigurator.this.eventClickThickness(index);
                }
            });
            // Every item is a 60 dp square, so children are added in table order and child index
            // equals g_Thickness index.
            thicknessLL.addView(v, DensityUtil.dip2px(context, 60), DensityUtil.dip2px(context, 60));
            
        }
        
        for (int x = 0; x < colorLL.length; x++) {
            for (int y = 0; y < g_Colors[x].length; y++) {
                // Colour swatches share a fixed 22 dp radius.
                Item v = new Item(context, 22, g_Colors[x][y]);
                // Compares all four components, so {208,2,27,255} selects row 0 column 1 while the
                // same colour with another alpha matches nothing.
                if (Arrays.equals(g_Colors[x][y], rgba)) v.setSelected(true);
                final int row = x;
                final int col = y;
                v.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        DrawingToolsConfigurator.this.eventClickColor(row, col);
                    }
                });
                colorLL[x].addView(v, DensityUtil.dip2px(context, 60), DensityUtil.dip2px(context, 60));
            }
        }
        
        getContentView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setContentSizeForViewInPopover(new Point(getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight()));
    }
    
    /**
     * Selects item index and clears all others. The listener fires only when the selection actually
     * changes, so tapping the already selected item reports nothing.
     */
    private void eventClickThickness(int index) {
        // Child i corresponds to g_Thickness[i] because the constructor added them in that order.
        for (int i = 0; i < thicknessLL.getChildCount(); i++) {
            Item v = (Item)thicknessLL.getChildAt(i);
            if (i == index) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (this.onChangeListener != null) this.onChangeListener.onThicknessChanged(g_Thickness[index]);
                }
            } else {
                if (v.isSelected()) {
                    v.setSelected(false);
                }
            }
        }
    }
    
    /**
     * Walks all three rows, so choosing a colour in one row also clears a selection in another.
     * The listener fires only when the tapped swatch was not already selected.
     */
    private void eventClickColor(int row, int col) {
        for (int x = 0; x < colorLL.length; x++) {
            for (int y = 0; y < colorLL[x].getChildCount(); y++) {
                Item v = (Item)colorLL[x].getChildAt(y);
                if (x == row && y == col) {
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        if (this.onChangeListener != null) this.onChangeListener.onColorChanged(g_Colors[x][y]);
                    }
                } else {
                    if (v.isSelected()) {
                        v.setSelected(false);
                    }
                }
            }
        }
    }
    
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        // May be set after construction because it is only read when a click occurs.
        this.onChangeListener = onChangeListener;
    }
}
