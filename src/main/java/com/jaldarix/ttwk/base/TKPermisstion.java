package com.jaldarix.ttwk.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

/**
 * Runtime permissions. requestPermissions answers at once when everything is granted; otherwise it
 * asks the activity (after showing the explanation when the system says one is due) and keeps the
 * callback under its request code until the activity forwards the result to
 * onRequestPermissionsResult. Results under codes it did not issue, or already answered, are
 * ignored: a fragment's request reaches it twice, through the activity and the fragment.
 */
public final class TKPermisstion {
    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    public interface OnPermissionResult {
        void granted(int requestCode);

        void denied(int requestCode);
    }

    private static final SparseArray<OnPermissionResult> _pending = new SparseArray<>();

    private TKPermisstion() {
    }

    /** context must be the asking Activity. */
    public static void requestPermissions(Context context, final String[] permissions, final int requestCode,
                                          String explanation, OnPermissionResult result) {
        boolean granted = true;
        boolean explain = false;
        final Activity activity = (Activity) context;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        if (granted) {
            result.granted(requestCode);
            return;
        }

        _pending.put(requestCode, result);
        if (!explain) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(explanation)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRequestPermissionsResult(requestCode, permissions, new int[0]);
                    }
                })
                .show();
    }

    /** Granted only when every asked permission was granted; an empty result is a denial. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionResult result = _pending.get(requestCode);
        if (result == null) {
            return;
        }
        _pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            result.granted(requestCode);
        } else {
            result.denied(requestCode);
        }
    }
}
