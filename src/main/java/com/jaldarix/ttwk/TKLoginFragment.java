/*
 * Base for screens shown inside the login activity. On attach it takes the host context as its
 * Delegate, and once its view exists it adds a back button that pops the screen whenever the host
 * reports entries on its back stack.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jaldarix.ttwk.ui.NavgationFragment;

import java.lang.ref.WeakReference;

public class TKLoginFragment extends NavgationFragment {
    protected final Delegate getDelegate() {
        return _delegate.get();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Delegate; any other context fails this cast.
        _delegate = new WeakReference<Delegate>((Delegate)context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first screen sees a count of 0 and so gets no back button; each screen pushed on top
        // sees at least 1.
        if (getDelegate().FragmentGetCount(this) > 0) {
            getTitleBar().setNavigationIcon(R.drawable.tkr_main_master_back_btn);
            getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().FragmentPop(TKLoginFragment.this);
                }
            });
        }
    }

    public interface Delegate {
        void FragmentCancel(TKLoginFragment fragment);
        void FragmentSuccess(TKLoginFragment fragment);
        void FragmentPush(TKLoginFragment fragment, TKLoginFragment newFragment);
        void FragmentPop(TKLoginFragment fragment);
        int FragmentGetCount(TKLoginFragment fragment);
    }

    private WeakReference<Delegate> _delegate;
}
