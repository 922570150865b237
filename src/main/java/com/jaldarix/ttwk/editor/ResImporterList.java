/*
 * Reuses the base resource list in importer mode. Tapping a directory pushes a new list for it
 * through the host delegate; tapping a file downloads it into the app cache behind a progress
 * dialog. On success the hosting activity finishes with RESULT_OK and the local path in the
 * "imagePath" extra. On failure an error toast is shown and the list stays open.
 */
package com.jaldarix.ttwk.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaldarix.ttwk.TKEditor;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.main.detail.TKMainDZiYuan;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import java.io.File;

//网络资源列表
public class ResImporterList extends TKMainDZiYuan {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected void eventClickContent(TKNwModel.Resource res) {
        // type 0 is a file, anything else a directory
        if (res.getType() == 0) {
            eventDownloadRes(res);
        } else {
            // The delegate, ResImporter when hosted there, adds this list to the back stack.
            ResImporterList fg = new ResImporterList();
            fg.setDirRes(res);
            this.getDelegate().DetailPush(this, fg);
        }
    }

    private void eventDownloadRes(TKNwModel.Resource res) {
        // Non-cancelable, so the user cannot leave while the download runs; progress runs from 0
        // to 100.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        // The fixed prefix is joined directly to getExName(), so resources with the same value
        // share one cache path.
        final String toPath = getContext().getCacheDir().getAbsolutePath() + File.separator + "res_importer" + res.getExName();
        TKNetwork.download(this, res.getUrl(), toPath,
                new TKNetwork.DownloadListener() {
                    @Override
                    public void onProgress(long current, long total) {
                        // Skips updates when the total is unknown or zero. For example, 512 of
                        // 2048 bytes gives 512*100/2048 = 25, computed in long before the cast.
                        if (total > 0)
                            dialog.setProgress((int) (current * dialog.getMax() / total));
                    }

                    @Override
                    public void onProgressDoneInWorkThread(TKNetwork.Error[] errors) {
                    }

                    @Override
                    public void onCompletion(TKError error) {
                        // Dismissed on both success and failure.
                        dialog.dismiss();
                        if (error == null) {
                            // Serves as result data for the caller of ResImporter; the extra
                            // carries the downloaded file's path.
                            Intent data = new Intent(getActivity(), TKEditor.class);
                            data.putExtra("imagePath", toPath);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        } else {
                            TKEngine.toastError(getContext(), error);
                        }
                    }
                }
        );
    }

    @Override
    protected boolean forResImporter() {
        return true;
    }

    @Override
    protected boolean hasShowMasterButton() {
        return false;
    }
}
