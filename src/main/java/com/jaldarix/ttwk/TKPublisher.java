/*
 * Hosts a single TKPublisherMain fragment for a root path passed in the intent, sizing the window
 * content to the screen. Callers start it for a result with REQUEST_CODE from an activity or a
 * fragment, so the result arrives in that caller's onActivityResult. If either screen side is at
 * most 500 dp, the content fills the screen and portrait is forced; otherwise the container is
 * centered with a 3:4 width-to-height ratio.
 */
package com.jaldarix.ttwk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.ui.BaseActivity;

public class TKPublisher extends BaseActivity {

    public static final int REQUEST_CODE = 9999;

    private boolean _isFullscreen;

    public static void show(Activity activity, String rootPath)
    {
        Intent intent = new Intent(activity, TKPublisher.class);
        intent.putExtra("rootPath", rootPath);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Starting through the fragment routes the result to the fragment's own onActivityResult.
     */
    public static void show(Fragment fragment, String rootPath)
    {
        Intent intent = new Intent(fragment.getActivity(), TKPublisher.class);
        intent.putExtra("rootPath", rootPath);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tkpublisher);

        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.content_container);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);

        // Sizes are compared in dp, so the 500 threshold does not depend on pixel density.
        float width = DensityUtil.px2dip(this, pt.x);
        float height = DensityUtil.px2dip(this, pt.y);

        // 切换全屏模式
        _isFullscreen = (width <= 500 || height <= 500);

        if (!_isFullscreen) {
            // Height is 85% of the shorter side and width three quarters of that: an 800 x 1280 dp
            // screen gives 510 dp by 680 dp.
            float minLength = Math.min(width, height) * 0.85f;
            float shortLength = 3f * minLength / 4f;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        DensityUtil.dip2px(this, shortLength),
                        DensityUtil.dip2px(this, minLength),
                    Gravity.CENTER);
            frameLayout.setLayoutParams(layoutParams);
        }
        else {
            // 强制变成竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FragmentManager fm = getSupportFragmentManager();
        TKPublisherMain mainFragment = (TKPublisherMain)(
                fm.findFragmentById(R.id.content_container));
        // init with the rootPath extra runs only when no fragment is already in the container, so
        // a restored fragment is not given the path again.
        if (mainFragment == null) {
            mainFragment = new TKPublisherMain();
            mainFragment.init(getIntent().getStringExtra("rootPath"));

            fm.beginTransaction()
                    .add(R.id.content_container, mainFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
