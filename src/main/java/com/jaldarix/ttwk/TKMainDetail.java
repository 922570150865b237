/*
 * Base class for detail fragments that sets the title bar's navigation button from the host's back
 * stack depth. The root detail gets a button that shows or hides the master, and a pushed detail
 * gets a back button that pops it. The host is stored weakly as the Delegate in onAttach, so the
 * hosting activity must implement that interface.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ttwk.ui.NavgationFragment;

import java.lang.ref.WeakReference;

public class TKMainDetail extends NavgationFragment {
    public interface Delegate {
        int DetailGetCount(TKMainDetail detail);
        void DetailShowOrHide(TKMainDetail detail);
        void DetailPush(TKMainDetail current, TKMainDetail detail);
        void DetailPop(TKMainDetail detail);
        void DetailHideAll(TKMainDetail detail);
    }

    private WeakReference<Delegate> _delegate;

    @Override
    public void onAttach(Context cxt) {
        super.onAttach(cxt);
        // The cast throws ClassCastException if the host does not implement Delegate.
        _delegate = new WeakReference<Delegate>((Delegate)cxt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int count = getDelegate().DetailGetCount(this);
        // A depth of 0 or less is treated as the root detail; subclasses can drop the master
        // button through hasShowMasterButton.
        if (count <= 0) {
            if (hasShowMasterButton()) {
                getTitleBar().setNavigationIcon(R.drawable.tkr_main_master_show_btn);
                getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getDelegate().DetailShowOrHide(TKMainDetail.this);
                    }
                });
            }
        }
        else {
            getTitleBar().setNavigationIcon(R.drawable.tkr_main_master_back_btn);
            getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDelegate().DetailPop(TKMainDetail.this);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * No-op hook that the host calls with the new orientation; subclasses override it.
     */
    public void updateUI(int orientation) {

    }

    /**
     * _delegate is null until onAttach runs, so this must not be called earlier.
     */
    protected final Delegate getDelegate() {
        return _delegate.get();
    }

    protected boolean hasShowMasterButton() {
        return true;
    }
}
