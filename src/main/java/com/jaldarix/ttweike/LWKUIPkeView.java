/*
 * Shows one full-size child view per page of a package and, for a given time, decides which pages
 * are visible and where they sit, sliding between two pages while a page animation runs. reset()
 * copies the package data, grows or shrinks the children to match the page list, resets each child
 * to its page and then calls update(). update() hides every page, shows the start page, then walks
 * the page animations to find the page leaving and the page arriving at that time, and lets only
 * the visible children update themselves. reset() must run with a package before update() or a
 * changed layout, since both read _packageData and _pageViews.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.proto.LuWeiKeVideo.SMPAniPage;

import java.util.ArrayList;
import java.util.List;

public class LWKUIPkeView extends ViewGroup {
    /**
     * Pages slide one width plus this fraction, so a 1000 px wide view moves each page 1020 px and
     * leaves a 20 px gap between the outgoing and incoming page.
     */
    static public final float SMMPageViewXStepRate = 0.02f;

    private List<LWKUIPkePageView> _pageViews;
    private LWKPackage _package;
    private LWKPackageData _packageData;
    private int _curTime;

    public LWKUIPkeView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    protected LWKUIPkePageView createPageView(Context context){
        return new LWKUIPkePageView(context);
    }

    public void reset(LWKPackage pkg,int curTime) {

        // A null package leaves the previous package, children and time unchanged.
        if(pkg == null){
            return;
        }

        _package = pkg;
        _packageData = pkg.getData();
        _curTime = curTime;

        // The list is created once and reused, so later resets keep existing children and only add
        // or remove the difference.
        if(_pageViews == null){
            _pageViews = new ArrayList<>(_packageData.getPagesCount());
        }

        //update _pageViews
        List<LWKPkeDPage> pages = _packageData.getPages();
        int pageCount = pages.size();
        if(pageCount > _pageViews.size()){
            for(int i = _pageViews.size(); i < pageCount; i++){
                LWKUIPkePageView sub = createPageView(this.getContext());
                addView(sub);
                _pageViews.add(sub);
            }
        }else if(pageCount < _pageViews.size()){
            // Removing from the end downward keeps the indices of the remaining children valid
            // while the list shrinks.
            for(int i = _pageViews.size()-1; i >= pageCount; i--){
                removeView(_pageViews.get(i));
                _pageViews.remove(i);
            }
        }

        //loop update pages
        for(int i=0; i<_pageViews.size(); i++){
            LWKUIPkePageView sub = _pageViews.get(i);
            // Child i is always bound to page i, so page indices in the animations can be used
            // directly as child indices.
            sub.reset(pages.get(i),_curTime);
        }

        update(_curTime);
    }

    /**
     * Requires reset() first; the start index and every animation index must be valid positions in
     * _pageViews, or get() throws.
     */
    public void update(int curTime){
        _curTime = curTime;

        List<SMPAniPage> pageAnis = _packageData.getPageAnis();

        //hide all pages
        for(int i=0; i<_pageViews.size(); i++){
            LWKUIPkePageView sub = _pageViews.get(i);
            sub.setVisibility(View.INVISIBLE);
        }

        //check page state
        int w = getWidth();
        int h = getHeight();
        // Before any animation is considered, the start page fills the whole view.
        LWKUIPkePageView subStart = _pageViews.get(_packageData.getPageStartIndex());
        subStart.setVisibility(View.VISIBLE);
        subStart.layout(0,0,w,h);

        //check page animations
        int lastPageIndex = _packageData.getPageStartIndex();
        // Animations are read in list order and the first one whose end time is still ahead
        // decides the state and stops the loop, so the list needs to be ordered by time.
        for(int i=0;i<pageAnis.size();i++){
            SMPAniPage pageAni = pageAnis.get(i);
            if(curTime <  pageAni.getTimeEnd()){
                // Strictly inside the animation's time range the two pages slide; at or before its
                // start the previous page simply stays full size.
                if(curTime >  pageAni.getTimeStart()){
                    LWKUIPkePageView subCur = _pageViews.get(pageAni.getIndex());
                    LWKUIPkePageView subLast = _pageViews.get(lastPageIndex);
                    int dt = pageAni.getTimeEnd() - pageAni.getTimeStart();
                    // A zero or negative duration cannot be interpolated, so the new page replaces
                    // the old one at once.
                    if(dt <= 0){
                        subCur.setVisibility(View.VISIBLE);
                        subCur.layout(0,0,w,h);
                        subLast.setVisibility(View.INVISIBLE);
                    }else{
                        subCur.setVisibility(View.VISIBLE);
                        subLast.setVisibility(View.VISIBLE);
                        float x1 = 0.f;
                        float x2 = 0.f;
                        // Moving to a higher index, the old page leaves to the left and the new
                        // one comes in from the right; moving back reverses both sides.
                        if(pageAni.getIndex() > lastPageIndex){
                            x1 = -w*(1.f +SMMPageViewXStepRate);
                            x2 = w*(1.f + SMMPageViewXStepRate);
                        }else{
                            x1 = w*(1.f + SMMPageViewXStepRate);
                            x2 = -w*(1.f + SMMPageViewXStepRate);
                        }
                        // t runs from 0 at the start time to 1 at the end time, e.g. start 1000,
                        // end 1500 and time 1250 give t = 0.5.
                        float t = (curTime - pageAni.getTimeStart())/(float)dt;
                        // The old page is interpolated between 0 and its exit offset, the new page
                        // between its entry offset and 0, each rounded to whole pixels before
                        // layout.
                        x1 = Math.round(LWKPackage.GAFMathInterpolationLinear(t,0.f,x1));
                        subLast.layout((int)x1,0,(int)x1+w,h);
                        x2 = Math.round(LWKPackage.GAFMathInterpolationLinear(t,x2,0.f));
                        subCur.layout((int)x2,0,(int)x2+w,h);
                    }
                }else{
                    LWKUIPkePageView subLast = _pageViews.get(lastPageIndex);
                    subLast.setVisibility(View.VISIBLE);
                    subLast.layout(0,0,w,h);
                }
                break;
            }else if(i < pageAnis.size()-1){
                _pageViews.get(lastPageIndex).setVisibility(View.INVISIBLE);
                lastPageIndex = pageAni.getIndex();
            }else{
                LWKUIPkePageView subNew = _pageViews.get(pageAni.getIndex());
                subNew.setVisibility(View.VISIBLE);
                subNew.layout(0,0,w,h);
                _pageViews.get(lastPageIndex).setVisibility(View.INVISIBLE);
            }
        }

        //update subs
        for(int i=0; i<_pageViews.size(); i++){
            LWKUIPkePageView sub = _pageViews.get(i);
            if(sub.getVisibility() == View.VISIBLE){
                sub.update(curTime);
            }
        }
    }

    public List<LWKUIPkePageView> getPageViews() {
        return _pageViews;
    }

    public LWKPackage getPackage() {
        return _package;
    }

    public LWKPackageData getPackageData() {
        return _packageData;
    }

    public int getCurTime() {
        return _curTime;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only a change in bounds re-runs update(), which lays the pages out again at the new
        // size.
        if(changed){
            update(_curTime);
        }
    }

}
