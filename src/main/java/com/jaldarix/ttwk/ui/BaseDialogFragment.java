/*
 * Base dialog fragment that tags its network requests with itself and cancels them in onDestroy.
 * The netSend, netUpload and netCheckToken helpers pass this fragment as the cookie, which matches
 * TKNetwork.cancel(this). Permission results are forwarded to TKPermisstion after the framework
 * handles them.
 */
package com.jaldarix.ttwk.ui;

import android.support.v4.app.DialogFragment;

import com.jaldarix.ttwk.base.TKPermisstion;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import java.util.Map;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Any request started with this fragment as cookie is
        // cancelled here.
        TKNetwork.cancel(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TKPermisstion.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void netSend(String url, TKNwModel.Request body, TKNetwork.TokenUse token,
                        Class responseType, TKNetwork.RecvListener onRecv) {
        // The cookie here is this fragment, the same object onDestroy cancels by.
        TKNetwork.send(this, url, body, token, responseType, onRecv);
    }

    public void netUpload(String url, TKNwModel.Request body, Map<String, TKNetwork.UploadFile> files,
                          TKNetwork.TokenUse token, Class responseType, TKNetwork.RecvListener onRecv) {
        TKNetwork.upload(this, url, body, files, token, responseType, onRecv);
    }

    public void netCheckToken(TKNetwork.TokenListener onRecv) {
        TKNetwork.checkToken(this, onRecv);
    }
}
