/*
 * Hosts a master menu fragment and a detail area, and moves the master when the orientation
 * changes. In portrait the master sits in master_parent, which the drawer toggles; in landscape it
 * is a fixed-width first column of the linear layout. The master reports picks through
 * MasterShowDetail, which installs a new root detail. Details call back to push and pop further
 * details on the fragment back stack, read its depth, toggle the master or fall back to the
 * default detail. Leaving by the back key takes two presses within two seconds.
 */
package com.jaldarix.ttwk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.ui.BaseActivity;

import java.util.List;

public class TKMainActivity extends BaseActivity
        implements TKMainMaster.Delegate, TKMainDetail.Delegate {

    /**
     * Time of the last back press that showed the exit toast; starting at 0 puts the first press
     * always in the toast branch.
     */
    private long _keyBackTime = 0;

    private DrawerLayout _drawerLayout;
    private LinearLayout _linearLayout;
    private FrameLayout _masterParent;
    private FrameLayout _masterContainer;

    /**
     * A move happens only when the master is in the other parent, so repeated calls for one
     * orientation change nothing and the view is never added while it still has a parent. Other
     * orientation values leave the layout alone, and each TKMainDetail then gets the orientation.
     */
    private void updateUI(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (_masterContainer.getParent() == _linearLayout) {
                _linearLayout.removeView(_masterContainer);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                _masterParent.addView(_masterContainer, params);
            }
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (_masterContainer.getParent() == _masterParent) {
                // Shut without animation before the master leaves master_parent, so no open drawer
                // is left behind in landscape.
                if (_drawerLayout.isDrawerOpen(Gravity.START)) {
                    _drawerLayout.closeDrawer(Gravity.START, false);
                }
                _masterParent.removeView(_masterContainer);

                // 178 dp in pixels; DetailShowOrHide restores the column to this same width, so
                // the two values must change together.
                int width = DensityUtil.dip2px(getBaseContext(), 178.0f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        width, LinearLayout.LayoutParams.MATCH_PARENT);
                // Index 0 places the master before the detail, and DetailShowOrHide reads child 0
                // as the master.
                _linearLayout.addView(_masterContainer, 0, params);
            }
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof TKMainDetail) {
                ((TKMainDetail)fragment).updateUI(orientation);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tkmain);

        _drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        _linearLayout = (LinearLayout)findViewById(R.id.linear_layout);
        _masterParent = (FrameLayout)findViewById(R.id.master_parent);
        _masterContainer = (FrameLayout)findViewById(R.id.master_container);

        updateUI(getResources().getConfiguration().orientation);

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already put the master back, so a new one is
        // added only when none is found.
        TKMainMaster masterFragment = (TKMainMaster)(
                fm.findFragmentById(R.id.master_container));
        if (masterFragment == null) {
            masterFragment = new TKMainMaster();
            fm.beginTransaction()
                    .add(R.id.master_container, masterFragment)
                    .commit();
        }

        // After every back stack change, such as one caused by DetailPop, the detail now found in
        // the container has onResume called directly.
        fm.addOnBackStackChangedListener(new FragmentManager
                .OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = fm.findFragmentById(R.id.detail_container);
                if (fragment != null) {
                    fragment.onResume();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateUI(newConfig.orientation);
    }

    /**
     * The first detail is added and later ones replace it. Details pushed over the old root are
     * popped first, so the new root starts an empty back stack.
     */
    @Override
    public void MasterShowDetail(TKMainMaster master, TKMainDetail detail) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        TKMainDetail currDetail = (TKMainDetail)fm.findFragmentById(R.id.detail_container);
        if (currDetail == null) {
            fm.beginTransaction()
                    .add(R.id.detail_container, detail)
                    .commit();
        }
        else {
            fm.beginTransaction()
                    .replace(R.id.detail_container, detail)
                    .commit();
        }

        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START, true);
        }
    }

    /**
     * 0 for a root detail installed by MasterShowDetail, plus one for each DetailPush still on the
     * stack; TKMainDetail picks its navigation button from it.
     */
    @Override
    public int DetailGetCount(TKMainDetail detail) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.getBackStackEntryCount();
    }

    /**
     * Portrait toggles the drawer; landscape alternates the master column between width 0 and 178
     * dp. A column at 178 dp has positive width and collapses to 0, and the next call restores it.
     */
    @Override
    public void DetailShowOrHide(TKMainDetail detail) {
        if (_masterContainer.getParent() == _masterParent) {
            if (_drawerLayout.isDrawerOpen(Gravity.START)) {
                _drawerLayout.closeDrawer(Gravity.START, true);
            } else {
                _drawerLayout.openDrawer(Gravity.START, true);
            }
        }
        else if (_masterContainer.getParent() == _linearLayout) {
            View view = _linearLayout.getChildAt(0);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)view.getLayoutParams();
            if (params.width > 0) {
                params.width = 0;
            }
            else {
                params.width = DensityUtil.dip2px(getBaseContext(), 178.0f);
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Added on top instead of replacing, so the current detail stays beneath and one pop removes
     * only the new one. Exit and pop-enter animations are 0, so only the top detail animates.
     */
    @Override
    public void DetailPush(TKMainDetail current, TKMainDetail detail) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.ani_push_detail,
                        0, 0, R.anim.ani_pop_detail)
                .addToBackStack(null)
                .add(R.id.detail_container, detail)
                .commit();
    }

    @Override
    public void DetailPop(TKMainDetail detail) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * The master then shows its first item, unless showDetail finds that item already selected and
     * returns.
     */
    @Override
    public void DetailHideAll(TKMainDetail detail) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .remove(detail)
                .commit();

        TKMainMaster masterFragment = (TKMainMaster)(
                fm.findFragmentById(R.id.master_container));
        if (masterFragment != null) {
            masterFragment.showDefaultDetail();
        }
    }

    /**
     * A press more than 2000 ms after the last toast shows the toast and is consumed; a press
     * within that window goes to default handling. With _keyBackTime at 10000, a press at 11500
     * gives 1500, which is not above 2000, so it passes on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (System.currentTimeMillis() - _keyBackTime > 2000) {
                Toast.makeText(this, getText(R.string.toast_exit), Toast.LENGTH_SHORT).show();
                _keyBackTime = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
