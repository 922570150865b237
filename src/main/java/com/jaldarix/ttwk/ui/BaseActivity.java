/*
 * Base for the app's activities, tying shared services to the activity lifecycle. onCreate calls
 * TKNetwork.shared() for its side effect before subclasses run, and onDestroy cancels the requests
 * tagged with this activity. The network helpers pass this activity as the cookie, which is what
 * lets cancel find them. Resume and pause are reported to MobclickAgent, permission results are
 * forwarded to TKPermisstion, and a listener can take over back presses.
 */
package com.jaldarix.ttwk.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.jaldarix.ttwk.base.TKPermisstion;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * When set, replaces the default back handling entirely.
     */
    private OnBackPressedListener onBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return value is discarded; the call is made only for whatever shared() sets up.
        TKNetwork.shared();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels by the same object the helpers below pass as cookie, so requests started through
        // them end with the activity.
        TKNetwork.cancel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // With a listener set, super.onBackPressed is skipped. The listener must finish or
        // navigate itself if that is wanted.
        if (onBackPressedListener != null) {
            onBackPressedListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the framework's handling, so TKPermisstion sees each result delivered to
        // this activity.
        TKPermisstion.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void hideStatusBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Setting FLAG_FULLSCREEN hides the status bar. showStatusBar clears only that bit with a
        // mask, leaving the other window flags as they were.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    protected void showStatusBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    public void netSend(String url, TKNwModel.Request body, TKNetwork.TokenUse token,
                        Class responseType, TKNetwork.RecvListener onRecv) {
        // Uses this activity as the request cookie; see onDestroy.
        TKNetwork.send(this, url, body, token, responseType, onRecv);
    }

    public void netUpload(String url, TKNwModel.Request body, Map<String, TKNetwork.UploadFile> files,
                          TKNetwork.TokenUse token, Class responseType, TKNetwork.RecvListener onRecv) {
        TKNetwork.upload(this, url, body, files, token, responseType, onRecv);
    }

    public void netCheckToken(TKNetwork.TokenListener onRecv) {
        TKNetwork.checkToken(this, onRecv);
    }

    public OnBackPressedListener getOnBackPressedListener() {
        return onBackPressedListener;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }
}
