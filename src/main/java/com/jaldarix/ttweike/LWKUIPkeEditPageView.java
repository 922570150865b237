/*
 * Edit-page drawing area that turns raw touches into tap and pan calls on the parent
 * LWKUIPkeEditView and keeps an undo/redo history of animation entries. actionKeyBegin notes how
 * many model and image animations the page data holds, and actionKeyEnd packs the entries beyond
 * those counts into one action pushed onto _actions. undo builds reversing entries stamped with
 * the parent's current record time and adds them to the page data, without deleting the recorded
 * ones, while redo adds copies of the recorded entries at the current time. It also caches the
 * drawing coordinate used to convert between view pixels and virtual page coordinates.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jaldarix.proto.LuWeiKeVideo;

import java.util.ArrayList;
import java.util.List;

//编辑页面绘制区，参考LWKUIPkePageView
public final class LWKUIPkeEditPageView extends LWKUIPkePageView {
	/**
	 * Counts MOVE events whose position differed from the down point; zero at UP means the gesture
	 * was a tap.
	 */
	private int _touchMoveNum;
	private long _touchTimeBegin;
	private float _touchPosBeginX, _touchPosBeginY;
	private float _touchPosLastX, _touchPosLastY;
	/**
	 * Cached conversion between view pixels and page coordinates; null until first requested while
	 * page data exists, and cleared on every size change.
	 */
	private LWKPackage.SMDrawingCoordinate _coordinate;

	//操作记录（按时间前后顺序），每次操作结束产生一个操作记录
	//最新的操作添加到尽头
	//每个操作可能涉及多个动画，每个动画表示为一个数据
	private List<List<Object>> _actions;
	//操作重做记录
	private List<List<Object>> _actionsRedo;
	//当前操作，Models动画尾部（最新）索引
	private int _actAniModelKeyNum;
	//当前操作，Images动画尾部（最新）索引
	private int _actAniImageKeyNum;

	public LWKUIPkeEditPageView(Context context) {
		super(context);

		_coordinate = null;

		_actions = new ArrayList<List<Object>>(16);
		_actionsRedo = new ArrayList<List<Object>>(16);
		_actAniModelKeyNum = 0;
		_actAniImageKeyNum = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN, MOVE and UP are consumed here; any other action, such as cancel, goes to the base
		// view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_touchPosBeginX = event.getX();
			_touchPosBeginY = event.getY();
			_touchMoveNum = 0;
			_touchTimeBegin = event.getEventTime();
			_touchPosLastX = _touchPosBeginX;
			_touchPosLastY = _touchPosBeginY;
			return true;

		// Movement is measured from the down point, since _touchPosLastX/Y are set only on DOWN
		// and never while moving.
		case MotionEvent.ACTION_MOVE:
			// 位置有变化才计为移动
			if (Math.abs(event.getX() - _touchPosLastX) > 0.00001
					|| Math.abs(event.getY() - _touchPosLastY) > 0.00001) {
				_touchMoveNum++;

				// The first counted move starts the pan and later counted moves update it; the
				// last argument is milliseconds since DOWN, e.g. down at 1000 and this move at
				// 1120 gives 120.
				if (_touchMoveNum == 1) {
					getEditParent().pageViewPanBegin(this, event.getX(),
							event.getY(), _touchPosBeginX, _touchPosBeginY,
							event.getEventTime() - _touchTimeBegin);
				} else {
					getEditParent().pageViewPanChanged(this, event.getX(),
							event.getY(), _touchPosBeginX, _touchPosBeginY,
							event.getEventTime() - _touchTimeBegin);
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			// No counted move means a tap; otherwise the pan is closed at the up point.
			if (_touchMoveNum == 0) {
				getEditParent().pageViewTap(this, event.getX(), event.getY());
			} else {
				getEditParent().pageViewPanEnd(this, event.getX(),
						event.getY(), _touchPosBeginX, _touchPosBeginY,
						event.getEventTime() - _touchTimeBegin);
			}
			// super.onTouchEvent中会调用此函数，所以在这里也调一下
			performClick();
			return true;
		}

		return super.onTouchEvent(event);
	}

	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Edit pages get the edit model view, which getEditModelView's cast relies on.
	 */
	protected LWKUIPkeModelView createModelView(Context context) {
		return new LWKUIPkeEditModelView(context);
	}

	/**
	 * The cast holds only while this view's direct parent is an LWKUIPkeEditView; any other parent
	 * throws ClassCastException.
	 */
	public LWKUIPkeEditView getEditParent() {
		return (LWKUIPkeEditView) getParent();
	}

	//按开始记录模型之前
	public void actionKeyBegin() {
		// Must run before the key's edits so actionKeyEnd can tell which list entries are new.
		_actAniModelKeyNum = getPageData().getModelAnis().size();
		_actAniImageKeyNum = getPageData().getImageAnis().size();
	}

	//按键结束，在此记录
	public void actionKeyEnd() {
		List<LuWeiKeVideo.SMPAniModel> listAniModel = getPageData()
				.getModelAnis();
		List<LuWeiKeVideo.SMPAniImage> listAniImage = getPageData()
				.getImageAnis();
		// Entries beyond the saved counts, e.g. models going from 5 to 7 and images staying at 3
		// gives 2; at zero nothing is recorded and the redo list is kept.
		int actionNum = (listAniModel.size() - _actAniModelKeyNum
				+ listAniImage.size() - _actAniImageKeyNum);
		if (actionNum > 0) {
			// A new action discards any undone actions waiting to be redone.
			_actionsRedo.clear();
			List<Object> list = new ArrayList<Object>(actionNum);
			int i;
			// Model entries come first, then image entries, each in list order, and undo and redo
			// walk them in that order.
			for (i = _actAniModelKeyNum; i < listAniModel.size(); i++) {
				list.add(listAniModel.get(i));
			}
			for (i = _actAniImageKeyNum; i < listAniImage.size(); i++) {
				list.add(listAniImage.get(i));
			}
			_actions.add(list);
		}
	}

	//是否可以Undo
	public boolean isCanUndo() {
		return _actions.size() > 0;
	}

	public void undo() {
		// Callers check isCanUndo first, since an empty list makes this index -1 and throws.
		List<Object> list = _actions.get(_actions.size() - 1);
		int i;
		boolean modelsUpdated, imagesUpdated;
		modelsUpdated = false;
		imagesUpdated = false;
		for (i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj instanceof LuWeiKeVideo.SMPAniModel) {
				LuWeiKeVideo.SMPAniModel ani = (LuWeiKeVideo.SMPAniModel) obj;
				LuWeiKeVideo.SMPAniModel.Builder builder = ani.toBuilder();
				// A SHOW is reversed by a HIDE; any other model type becomes a SHOW carrying the
				// model's previous status.
				if (ani.getType() == LuWeiKeVideo.SMPAniModel.TYPE.SHOW) {
					builder.setType(LuWeiKeVideo.SMPAniModel.TYPE.HIDE);
				} else {
					builder.setType(LuWeiKeVideo.SMPAniModel.TYPE.SHOW);
					LuWeiKeVideo.SMPModel.Status status = getPageData()
							.modelAniFindPrevStatus(ani);
					// With no earlier status the model is shown at (-1000, -1000).
					if (status == null) {
						status = LuWeiKeVideo.SMPModel.Status.newBuilder()
								.setX(-1000).setY(-1000).build();
					}
					builder.setStatus(status);
				}
				// Reversing entries are added at the current record time, so the page keeps both
				// the original entry and its reversal.
				builder.setTime(getEditParent().currentRecordTime());
				LuWeiKeVideo.SMPAniModel aniNew = builder.build();
				getPageData().modelAniAdd(aniNew);
				modelsUpdated = true;
			} else if (obj instanceof LuWeiKeVideo.SMPAniImage) {
				LuWeiKeVideo.SMPAniImage ani = (LuWeiKeVideo.SMPAniImage) obj;
				LuWeiKeVideo.SMPAniImage.Builder builder = ani.toBuilder();
				// Cleared for types that get no reversing entry, or when the STATUS search meets a
				// HIDE first.
				boolean isAdd = true;
				builder.setTime(getEditParent().currentRecordTime());
				switch (ani.getType()) {
				case SHOW:
					builder.setType(LuWeiKeVideo.SMPAniImage.TYPE.HIDE);
					break;
				case HIDE:
					builder.setType(LuWeiKeVideo.SMPAniImage.TYPE.SHOW);
					{
						LuWeiKeVideo.SMPImage.Status status = getPageData()
								.imageAniFindPrevStatus(ani);
						if (status == null) {
							// Same fallback as for models, plus upward orientation and scale 1.
							status = LuWeiKeVideo.SMPImage.Status.newBuilder()
									.setOrientation(
											LuWeiKeVideo.SMPImage.ORIENTATION.UP)
									.setX(-1000).setY(-1000).setScale(1)
									.build();
						}
						builder.setStatus(status);
					}
					break;
				case ORDER:
					// Negating the step reverses the reorder, e.g. a step of 2 is undone with -2.
					builder.setOrderStep(-ani.getOrderStep());
					break;
				case STATUS:
					{
						// ani is matched by reference, so it must be the same object stored in the
						// list. The nearest earlier SHOW, STATUS or HIDE with the same image index
						// then sets the restored status, or cancels the undo for a HIDE. With no
						// such entry, a copy of ani is added at the new time.
						List<LuWeiKeVideo. SMPAniImage> listAniImage = getPageData().getImageAnis();
						LuWeiKeVideo. SMPAniImage aniFound = null;
						for (int j = listAniImage.size() - 1; j >= 0; j--) {
							LuWeiKeVideo. SMPAniImage aniJ = listAniImage.get(j);
							if (aniFound == null) {
								if (aniJ == ani) {
									aniFound = aniJ;
								}
							} else {
								if (aniJ.getIndex() == aniFound.getIndex()) {
									if (aniJ.getType() == LuWeiKeVideo. SMPAniImage.TYPE.STATUS
											|| aniJ.getType() == LuWeiKeVideo. SMPAniImage.TYPE.SHOW) {
										builder.setType(LuWeiKeVideo. SMPAniImage.TYPE.STATUS);
										builder.setStatus(aniJ.getStatus());
										break;
									} else if (aniJ.getType() == LuWeiKeVideo. SMPAniImage.TYPE.HIDE) {
										isAdd = false;
										break;
									}
								}
							}
						}
					}
					break;
				// Other image types are not reversed.
				default:
					isAdd = false;
					break;
				}
				if (isAdd) {
					LuWeiKeVideo.SMPAniImage aniNew = builder.build();
					getPageData().imageAniAdd(aniNew);
					imagesUpdated = true;
				}
			}
		}

		// Each child view is redrawn only if it received a new entry.
		if (modelsUpdated) {
			updateModels(getEditParent().currentRecordTime());
		}
		if (imagesUpdated) {
			updateImages(getEditParent().currentRecordTime());
		}

		// The redo list keeps the recorded entries, not the reversing ones.
		_actionsRedo.add(list);
		_actions.remove(_actions.size() - 1);
	}

	//是否可以Redo
	public boolean isCanRedo() {
		return _actionsRedo.size() > 0;
	}

	public void redo() {
		// Callers check isCanRedo first; each recorded entry is re-added unchanged except for its
		// time.
		List<Object> list = _actionsRedo.get(_actionsRedo.size() - 1);
		int i;
		boolean modelsUpdated, imagesUpdated;
		modelsUpdated = false;
		imagesUpdated = false;
		for (i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj instanceof LuWeiKeVideo.SMPAniModel) {
				LuWeiKeVideo.SMPAniModel ani = (LuWeiKeVideo.SMPAniModel) obj;
				LuWeiKeVideo.SMPAniModel.Builder builder = ani.toBuilder();
				builder.setTime(getEditParent().currentRecordTime());
				LuWeiKeVideo.SMPAniModel aniNew = builder.build();
				getPageData().modelAniAdd(aniNew);
				modelsUpdated = true;
			} else if (obj instanceof LuWeiKeVideo.SMPAniImage) {
				LuWeiKeVideo.SMPAniImage ani = (LuWeiKeVideo.SMPAniImage) obj;
				LuWeiKeVideo.SMPAniImage.Builder builder = ani.toBuilder();
				builder.setTime(getEditParent().currentRecordTime());
				LuWeiKeVideo.SMPAniImage aniNew = builder.build();
				getPageData().imageAniAdd(aniNew);
				imagesUpdated = true;
			}
		}

		if (modelsUpdated) {
			updateModels(getEditParent().currentRecordTime());
		}
		if (imagesUpdated) {
			updateImages(getEditParent().currentRecordTime());
		}

		// Moving the action back lets it be undone again.
		_actions.add(list);
		_actionsRedo.remove(_actionsRedo.size() - 1);
	}

	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		// The coordinate depends on the view size, so it is rebuilt on next use.
		_coordinate = null;
	}

	public LWKPackage.SMDrawingCoordinate getCoordinate() {
		if (_coordinate == null) {
			// Without page data the cache stays null and null is returned.
			if (getPageData() != null) {
				_coordinate = LWKPackage.SMDFGetCoordinate(getWidth(),
						getHeight(), getPageData());
			}
		}
		return _coordinate;
	}

	public float getScaleFromView() {
		LWKPackage.SMDrawingCoordinate coord = getCoordinate();
		return coord.scale;
	}

	//像素转为虚拟坐标
	public PointF getPointFromView(float x, float y) {
		PointF ptDst = new PointF();
		// Allocates a new point, unlike the overload that fills a caller's ptDst.
		LWKPackage.ConvertPointFromView(getCoordinate(), x, y, ptDst);
		return ptDst;
	}

	public void getPointFromView(float x, float y, PointF ptDst) {
		LWKPackage.ConvertPointFromView(getCoordinate(), x, y, ptDst);
	}

	//虚拟坐标转为像素
	public void getPointToView(float x, float y, PointF ptDst) {
		LWKPackage.ConvertPointToView(getCoordinate(), x, y, ptDst);
	}

	public LWKUIPkeEditModelView getEditModelView() {
		return (LWKUIPkeEditModelView) getModelView();
	}
}
