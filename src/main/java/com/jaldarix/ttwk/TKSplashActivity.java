/*
 * Startup screen: it touches the network singleton, starts a token check whose result is ignored,
 * and once created asks the server whether there is an update. Command values 1 and 2 show an
 * update dialog; any other value, or a failed request, goes straight to the main activity. For
 * command 1 the dialog is skipped when the same version was already shown within 120 hours, using
 * a time and a version kept in the "update" shared preferences. Accepting downloads the APK with a
 * progress dialog and then opens the system installer, while a failed download offers retry or
 * exit.
 */
package com.jaldarix.ttwk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlSystemUpdateCheck_C;
import com.jaldarix.ttwk.net.MlSystemUpdateCheck_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import java.io.File;

public class TKSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TKNetwork.shared();
        setContentView(R.layout.activity_tksplash);
        // The listener is empty, so the splash does not wait for or react to the token check.
        TKNetwork.checkToken(null, new TKNetwork.TokenListener() {
            @Override
            public void onCompletion(int result, TKError error) {

            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The update check starts in onPostCreate, after onCreate has finished setting up the
        // layout.
        checkUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // netSend passes this activity as the first argument to send, and the same object is given
        // to cancel here.
        TKNetwork.cancel(this);
    }

    public void netSend(String path, TKNwModel.Request request, TKNetwork.TokenUse ifNeedToken, Class response_s, TKNetwork.RecvListener listener) {
        TKNetwork.send(this, path, request, ifNeedToken, response_s, listener);
    }

    /**
     * The default of 0 makes the suppression window count as already expired on first run.
     */
    private long loadHintTime() {
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
        return sp.getLong("hintTime", 0);
    }
    private void saveHintTime() {
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
        sp.edit().putLong("hintTime", System.currentTimeMillis()).apply();
    }
    private String loadHintVer() {
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
        // "2.0.0" is returned when nothing has been stored; saveHintVer stores the same value when
        // the server sends no version.
        return sp.getString("hintVer", "2.0.0");
    }
    private void saveHintVer(String ver) {
        if (ver == null) ver = "2.0.0";
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
        sp.edit().putString("hintVer", ver).apply();
    }
    private void startMainActivity() {
        Intent intent = new Intent(this, TKMainActivity.class);
        startActivity(intent);
        // Zero animation ids turn off the transition; finish removes the splash so the user cannot
        // navigate back to it.
        overridePendingTransition(0, 0);
        this.finish();
    }
    private void checkUpdate() {
        netSend("/system/update/check", new MlSystemUpdateCheck_C(), TKNetwork.TokenUse.NoNeed, MlSystemUpdateCheck_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response response) {
                if (error == null) {
                    MlSystemUpdateCheck_S result = (MlSystemUpdateCheck_S)response;
                    // Only commands 1 and 2 open the dialog; this path returns so
                    // startMainActivity is not also called.
                    if (result.getCmd() == 1 || result.getCmd() == 2) {
                        alertUpdate(result);
                        return;
                    }
                }
                startMainActivity();
            }
        });
    }
    private void alertUpdate(final MlSystemUpdateCheck_S info) {
        long lastHintTime = this.loadHintTime();
        String lastHintVer = this.loadHintVer();
        // Suppression applies only to command 1 with the same version as last shown.
        // 120*60*60*1000 = 432,000,000 ms, which is 120 hours. If the dialog was shown at T and
        // the same version arrives at T+3 days, it is skipped; at T+6 days it is shown again.
        if (info.getCmd() == 1 && info.getVer() != null && info.getVer().equals(lastHintVer)) {
            long curTime = System.currentTimeMillis();
            if (curTime - lastHintTime < 120l*60*60*1000) {
                startMainActivity();
                return;
            }
        }
        // Time and version are saved before the dialog appears, so each display restarts the
        // 120-hour window whichever button is pressed.
        saveHintTime();
        saveHintVer(info.getVer());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so one of its buttons must be pressed to continue.
        builder.setCancelable(false);
        if (info.getVer() != null) {
            builder.setTitle("有新版本(V" + info.getVer() + ")!");
        }
        else {
            builder.setTitle("有新版本啦!");
        }
        if (info.getDesc() != null) {
            builder.setMessage(info.getDesc());
        }
        else {
            builder.setMessage("檢查到有最新版本,是否更新?");
        }
        // For command 2 the only alternative to updating is to close the splash without opening
        // the main activity.
        if (info.getCmd() == 2) {
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else {
            builder.setNegativeButton("暫不更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startMainActivity();
                }
            });
        }
        builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk(info);
            }
        });
        builder.show();
    }
    private void downloadApk(final MlSystemUpdateCheck_S info) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        String dirPath;
        // From Android N on, the APK goes to internal app storage and is shared through
        // FileProvider at install time; on older versions it goes to the external storage root and
        // is opened by a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dirPath = getFilesDir().getAbsolutePath();
        }
        else {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // The timestamp gives each download attempt, including retries, a new file name.
        final String toPath = dirPath + File.separator + "ttwk" + System.currentTimeMillis() + ".apk";
        TKNetwork.download(null, info.getUrl(), toPath, new TKNetwork.DownloadListener() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesTotalExpected) {
                if (bytesTotalExpected > 0) {
                    // Progress is scaled to the dialog maximum of 100, with the multiplication
                    // done in long before the divide. For example, 250 of 1000 bytes gives
                    // 250*100/1000 = 25. If the total is unknown (0 or less), the bar is left
                    // unchanged.
                    int percent = (int)(bytesDownloaded*dialog.getMax() / bytesTotalExpected);
                    dialog.setProgress(percent);
                }
            }
            @Override
            public void onProgressDoneInWorkThread(TKNetwork.Error[] downloadResults) {

            }
            @Override
            public void onCompletion(TKError error) {
                dialog.dismiss();
                if (error == null) {
                    installApk(new File(toPath));
                }
                else {
                    downloadApkFail(error, info);
                }
            }
        });
    }
    /**
     * Retry calls downloadApk again, which makes a new progress dialog and a new target path.
     */
    private void downloadApkFail(TKError error, final MlSystemUpdateCheck_S info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("下载失败啦!");
        builder.setMessage("要重试吗?");
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk(info);
            }
        });
        builder.show();
    }
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared for the app; the read grant lets
            // the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(this, "com.xiaonengtech.ttwk.bj.hwzx.dl.install", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
        // The splash closes once the installer is launched, so the main activity is not opened on
        // this path.
        finish();
    }
}
