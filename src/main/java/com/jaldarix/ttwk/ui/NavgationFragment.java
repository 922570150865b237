/*
 * Fragment whose view must contain a NavgationBar with id detail_title_bar. It looks the bar up
 * once the view is created and exposes it through getTitleBar.
 */
package com.jaldarix.ttwk.ui;

import android.os.Bundle;
import android.view.View;

import com.jaldarix.ttwk.R;

public class NavgationFragment extends BaseFragment {

    private NavgationBar _titleBar;

    /**
     * Null until onViewCreated has run.
     */
    public NavgationBar getTitleBar() { return _titleBar; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _titleBar = view.findViewById(R.id.detail_title_bar);
        // NavgationBar ignores this call, so the title keeps the style it got at construction.
        _titleBar.setTitleTextAppearance(getContext(), R.style.MainToolbar_TitleText);
    }

}
