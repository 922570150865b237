/*
 * Opens a video viewer screen. show fetches the video details behind a spinner and turns away
 * payloads that have no author. It then either starts the activity with the details passed as JSON
 * in the intent or, if a viewer is already alive, swaps in a new content fragment. g_Instance
 * points at the live viewer from onCreate until onDestroy, and orientation changes are passed on
 * to the current fragment.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlVideoDetail_C;
import com.jaldarix.ttwk.net.MlVideoDetail_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.BaseActivity;

public class TKViewer extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy; while it is set, show reuses this viewer instead
     * of starting another activity.
     */
    private static TKViewer g_Instance;

    public static void show(final Context context, String videoId) {
        final KProgressHUD hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        MlVideoDetail_C detail_c = new MlVideoDetail_C();
        detail_c.setVideoId(videoId);
        TKNetwork.send(context, "/video/detail", detail_c, TKNetwork.TokenUse.NoNeed, MlVideoDetail_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response response) {
                hud.dismiss();
                if (error == null) {
                    MlVideoDetail_S payload = (MlVideoDetail_S)response;
                    // A video without an author is treated as bad data: a toast is shown and
                    // nothing opens.
                    if (payload.getVideo().getAuthor() == null) {
                        TKEngine.toastMessage(context, "数据错误");
                        return;
                    }
                    if (g_Instance == null) {
                        Intent intent = new Intent(context, TKViewer.class);
                        // The details travel as a Gson JSON string and are parsed back in
                        // onCreate.
                        intent.putExtra("videoDetail", new Gson().toJson(payload));
                        context.startActivity(intent);
                    }
                    else {
                        g_Instance.resetVideo(payload);
                    }
                }
                else {
                    TKEngine.toastError(context, error);
                }
            }
        });
    }

    private void resetVideo(MlVideoDetail_S videoDetail) {
        FragmentManager fm = getSupportFragmentManager();
        TKViewerMain fragment = new TKViewerMain();
        fragment.init(videoDetail);
        // commitAllowingStateLoss avoids the exception that commit throws once state has been
        // saved, which a late network reply can hit; the swap may be lost if the activity is later
        // restored.
        fm.beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tkviewer);

        g_Instance = this;

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the existing fragment, so the intent JSON is
        // parsed only when no fragment is present yet.
        TKViewerMain fragment = (TKViewerMain) fm.findFragmentById(R.id.main_container);
        if (fragment == null) {
            fragment = new TKViewerMain();
            String dataStr = getIntent().getStringExtra("videoDetail");
            fragment.init(new Gson().fromJson(dataStr, MlVideoDetail_S.class));
            fm.beginTransaction().add(R.id.main_container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        g_Instance = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation goes to the current fragment; nothing happens when none is attached.
        TKViewerMain fragment = (TKViewerMain) getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment != null) {
            fragment.updateUI(newConfig.orientation);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

}
