/*
 * Runs a token check and, when the server requires login, opens a login screen and reports its
 * outcome. check shows a spinner, calls TKNetwork.checkToken, and keeps the listener in a static
 * slot while the login activity is open. Only one listener can wait there, so a second check made
 * meanwhile fails at once with EC_ALREADY_CHECKED. Login fragments call back through Delegate to
 * push or pop screens, cancel or succeed. Success, or leaving the screen, hands the result to the
 * waiting listener and empties the slot.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.login.fragment.TKLoginInput;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.ui.BaseActivity;

public final class TKLoginer extends BaseActivity implements TKLoginFragment.Delegate {
    /**
     * Error codes for Error; the CR_ values are the results passed to CheckListener.onCompletion.
     */
    public static final int EC_CANCELLED = 0;
    public static final int EC_ERROR = 1;
    public static final int EC_ALREADY_CHECKED = 2;

    public static final int CR_SUCCESS = 0;
    public static final int CR_FAIL = 1;
    public static final int CR_USER_CANCEL = 2;

    public static class Error extends TKError {
        public Error(int code) {
            super(code);
        }

        public Error(int code, String msg) {
            super(code, msg);
        }

        /**
         * Gives fixed text for the three EC_ codes and null for any other code.
         */
        @Override
        protected String getCodeMsg(int code) {
            switch (code) {
                case EC_CANCELLED:
                    return "取消了";
                case EC_ERROR:
                    return "发生错误";
                case EC_ALREADY_CHECKED:
                    return "已经有人在检查了";
            }
            return null;
        }
    }

    public static abstract class CheckListener {
        public abstract void onCompletion(int result, TKError error);

        private void setNeedUIE(boolean is) {
            _needUIE = is;
        }

        private boolean getNeedUIE() {
            return _needUIE;
        }

        private boolean _needUIE;
    }

    /**
     * The spinner stays up until checkToken reports and is dismissed for every result, including a
     * cancelled one.
     */
    public static void check(final Context context, final boolean needUIE, final CheckListener checkListener) {
        checkListener.setNeedUIE(needUIE);
        final KProgressHUD hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        TKNetwork.checkToken(context, new TKNetwork.TokenListener() {
            @Override
            public void onCompletion(int result, TKError error) {
                hud.dismiss();
                // A valid token succeeds, a missing or refused one opens the login screen, and a
                // cancelled check gets no callback.
                if (result == TKNetwork.CTR_Success) {
                    checkListener.onCompletion(CR_SUCCESS, null);
                } else if (result == TKNetwork.CTR_FailNeedLogin) {
                    if (g_CheckListener == null) {
                        // The listener waits in this static slot, which the login activity reads
                        // when it succeeds or closes; the intent carries no reference to it.
                        g_CheckListener = checkListener;
                        Intent intent = new Intent(context, TKLoginer.class);
                        context.startActivity(intent);
                    } else {
                        checkListener.onCompletion(CR_FAIL, new Error(EC_ALREADY_CHECKED));
                    }
                } else if (result != TKNetwork.CTR_Cancelled){
                    checkListener.onCompletion(CR_FAIL, error);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tklogin);
        FrameLayout layout = (FrameLayout)findViewById(R.id.content_container);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        float w = DensityUtil.px2dip(this, point.x);
        float h = DensityUtil.px2dip(this, point.y);

        // At or below 500 dp on either side, the login fills the screen and is locked to portrait.
        // Otherwise it becomes a centred 3:4 panel whose height is 85% of the shorter side, so an
        // 800x1280 dp screen gives a panel 680 dp high and 510 dp wide.
        _isFullscreen = (w <= 500) || (h <= 500);
        if (!_isFullscreen) {
            float heiDip = Math.min(w, h) * 0.85f;
            float widDip = heiDip * 3 / 4;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DensityUtil.dip2px(this, widDip),
                    DensityUtil.dip2px(this, heiDip), Gravity.CENTER);
            layout.setLayoutParams(params);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FragmentManager fm = getSupportFragmentManager();
        TKLoginFragment loginFragment = (TKLoginFragment) fm.findFragmentById(R.id.content_container);
        // After recreation the restored fragment is kept; only a fresh screen starts with
        // TKLoginInput.
        if (loginFragment == null) {
            loginFragment = new TKLoginInput();
            fm.beginTransaction().add(R.id.content_container, loginFragment).commit();
        }
    }

    protected void onDestroy() {
        // Leaving without success reports CR_USER_CANCEL. After a success the listener is already
        // cleared, so nothing is reported twice. A screen recreated for a configuration change
        // goes on with the same check.
        if (!isChangingConfigurations())
            cancelCheckListener();
        super.onDestroy();
    }

    /**
     * Clears the slot before calling back, so a listener that starts a new check from onCompletion
     * finds the slot empty, and each waiting listener is called only once.
     */
    private void cancelCheckListener() {
        CheckListener cl = g_CheckListener;
        if (cl != null) {
            g_CheckListener = null;
            cl.onCompletion(CR_USER_CANCEL, null);
        }
    }

    private void successCheckListener() {
        CheckListener cl = g_CheckListener;
        if (cl != null) {
            g_CheckListener = null;
            cl.onCompletion(CR_SUCCESS, null);
        }
    }

    @Override
    public void FragmentCancel(TKLoginFragment fragment) {
        // finish only schedules destruction, so the cancel reported here comes before onDestroy,
        // which then finds the slot empty.
        finish();
        cancelCheckListener();
    }

    @Override
    public void FragmentSuccess(TKLoginFragment fragment) {
        // Success is reported before onDestroy runs, so onDestroy finds the slot empty and reports
        // no cancel.
        finish();
        successCheckListener();
    }

    @Override
    public void FragmentPush(TKLoginFragment fragment, TKLoginFragment newFragment) {
        FragmentManager fm = getSupportFragmentManager();
        int in = R.anim.ani_push_detail;
        int out = R.anim.ani_pop_detail;
        // The new screen slides in with ani_push_detail and leaves with ani_pop_detail when
        // popped, while the screen beneath gets no animation. Adding to the back stack is what
        // raises FragmentGetCount for the pushed screen.
        fm.beginTransaction().setCustomAnimations(in, 0, 0, out).
                addToBackStack(null).add(R.id.content_container, newFragment).commit();
    }

    @Override
    public void FragmentPop(TKLoginFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops asynchronously, undoing the latest push.
        fm.popBackStack();
    }

    @Override
    public int FragmentGetCount(TKLoginFragment fragment) {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    private static CheckListener g_CheckListener;

    private boolean _isFullscreen;
}
