/*
 * Lays out tag views left to right on one row with a fixed gap, and hides every tag that no longer
 * fits behind a "more" button placed where the first overflowing tag would go. onMeasure sums the
 * tag widths and takes the tallest tag. onLayout then sets each tag's visibility, so the button's
 * hidden set reflects the latest layout pass. Tapping a visible tag, or picking an entry from the
 * button's ActionSheet, reports a position and its tag to the single TagArrayView listener.
 */
package com.jaldarix.ttwk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.net.TKNwModel;

import java.util.ArrayList;
import java.util.List;

public class OneLineTagViews extends ViewGroup implements TagArrayView{
	
	//标签
	private List<TagView> _tagViews = new ArrayList<TagView>(16);
	//标签之间的距离
	private int _sepX;
	//更多按钮
	private Button _tagMore;
	private TagArrayView.OnClickListener onClickListener;

	public OneLineTagViews(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OneLineTagViews(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OneLineTagViews(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates the more button once, adds it as a child ahead of any tag, and keeps it GONE until
	 * onLayout finds an overflow.
	 */
	private void init() {
		_tagMore = new Button(getContext());
		_tagMore.setBackgroundResource(R.drawable.tkr_tag_more);
		_tagMore.setTextSize(10);
		_tagMore.setPadding(0, 0, 0, 0);
		addView(_tagMore);
		_tagMore.setVisibility(View.GONE);
		_tagMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects ids and tags of the hidden views in the same order, so an ActionSheet
				// index picks the matching entry of hiddenTags.
				final List<String> tagIds = new ArrayList<String>(4);
				final List<TKNwModel.Tag> hiddenTags = new ArrayList<TKNwModel.Tag>(4);
				for(int i=0;i<_tagViews.size();i++){
					TagView tagView = _tagViews.get(i);
					if(tagView.getVisibility()!=View.VISIBLE){
						tagIds.add(tagView.getTag().getTagId());
						hiddenTags.add(tagView.getTag());
					}
				}
				ActionSheet as = new ActionSheet(getContext(), tagIds);
				as.setOnClickListener(new ActionSheet.OnClickListener() {
					@Override
					public void onClick(int index) {
						// The index passed on is the position among hidden tags, not within
						// _tagViews; negative indexes are ignored.
						if(index>=0&&onClickListener!=null){
							onClickListener.onClick(index, hiddenTags.get(index));
						}
					}
				});
				as.showPopoverAtRootContent(v,15,true);
			}
		});
		
		_sepX = DensityUtil.dip2px(getContext(), 10);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		// Children are measured without limits, so each tag reports its full width for onLayout to
		// compare against the row.
		measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED)
				,MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
		final int count = _tagViews.size();
		
		//width
		if(widthMode!=MeasureSpec.EXACTLY){
			//规则和wrap_content
			w=0;
			for(int i=0;i<count;i++){
				w += _tagViews.get(i).getMeasuredWidth();
			}
			// Example: tags 40, 50 and 60 px wide with _sepX at 20 give 150 + 2*20 = 190 px. Under
			// AT_MOST this is capped at the parent's size.
			w += _sepX*(count-1);
			
			if(widthMode==MeasureSpec.AT_MOST){
				//考虑父窗口的大小
				if(w>MeasureSpec.getSize(widthMeasureSpec)){
					w = MeasureSpec.getSize(widthMeasureSpec);
				}
			}
			
		}
		
		//height
		if(heightMode!=MeasureSpec.EXACTLY){
			h=0;
			for(int i=0;i<count;i++){
				int hh = _tagViews.get(i).getMeasuredHeight();
				h = Math.max(h, hh);
			}
		}
		
		// Keeps the view at least as large as the more button's background.
		w = Math.max(w, _tagMore.getBackground().getIntrinsicWidth());
		h = Math.max(h, _tagMore.getBackground().getIntrinsicHeight());
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int childTop = 0;
		int width = r - l;
		int height = b - t;
		boolean hasMore = false;
		// Reset on every pass; a tag hidden earlier is shown again once it fits.
		_tagMore.setVisibility(View.GONE);
		
		if(_tagViews.size() <= 0){
			return;
		}else{
			for(int i=0;i<_tagViews.size();i++){
				TagView v = _tagViews.get(i);
				if(hasMore){
					v.setVisibility(View.GONE);
					continue;
				}
				if(i>0){
					childLeft += _sepX;
				}
				int w = v.getMeasuredWidth();
				int h = v.getMeasuredHeight();
				// A tag ending exactly at the right edge still fits. Once one tag fails, every
				// later tag is hidden.
				if(childLeft+w>width){	//显示不下了
					//显示more
					v.setVisibility(View.GONE);
					_tagMore.setVisibility(View.VISIBLE);
					int iw = _tagMore.getBackground().getIntrinsicWidth();
					int ih = _tagMore.getBackground().getIntrinsicHeight();
					// Centers vertically: with height 40 and ih 24, the top is 8.
					int ct = (int)(childTop+(height-ih)*0.5f);
					_tagMore.layout(childLeft, ct, childLeft+iw, ct+ih);
					// If the button itself runs past the edge, it takes the previous tag's place
					// and that tag is hidden as well.
					if(_tagMore.getRight()>width&&i>0){
						//换到前一个位置
						_tagMore.layout(_tagViews.get(i-1).getLeft(), _tagViews.get(i-1).getTop(), _tagViews.get(i-1).getLeft()+iw,_tagViews.get(i-1).getTop()+ih);
						_tagViews.get(i-1).setVisibility(View.GONE);
					}
					hasMore = true;
				}else{					//显示得下
					v.setVisibility(View.VISIBLE);
					int ct = (int)(childTop+(height-h)*0.5f);
					v.layout(childLeft, ct, childLeft+w, ct+h);
					childLeft+=w;
				}
			}
		}
	}
	
	@Override
	public void addTagView(final TagView tv){
		_tagViews.add(tv);
		addView(tv);
		tv.setClickable(true);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onClickListener!=null){
					// The position is looked up at click time, so it stays correct after earlier
					// tags are removed.
					onClickListener.onClick(_tagViews.indexOf(tv), tv.getTag());
				}
			}
		});
		requestLayout();
	}
	
	@Override
	public int getTagViewsCount(){
		return _tagViews.size();
	}
	
	@Override
	public TagView getTagView(int index){
		return _tagViews.get(index);
	}
	
	@Override
	public void removeTagView(int index){
		// The child view and the list entry are removed together so the two stay in step.
		removeView(_tagViews.get(index));
		_tagViews.remove(index);
	}

	@Override
	public void setOnClickListener(TagArrayView.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
