/*
 * Opens an editor screen only after microphone access is granted and the package at path passes
 * LWKPackage.check; otherwise a toast explains why. The activity hosts a single TKEditorMain
 * fragment, built from an LWKPackage initialised with the same path and isNew flag that were
 * passed through the intent.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKPermisstion;
import com.jaldarix.ttwk.ui.BaseActivity;

public class TKEditor extends BaseActivity {
    public static void show(final Context context, final String path, final boolean isNew) {
        // Request code 1000 is passed through to the result callbacks, which do not use it.
        TKPermisstion.requestPermissions(context, TKPermisstion.MICROPHONE, 1000, context.getString(R.string.editor_record_explain_msg), new TKPermisstion.OnPermissionResult() {
            @Override
            public void granted(int requestCode) {
                if (LWKPackage.check(path, isNew)) {
                    Intent intent = new Intent(context, TKEditor.class);
                    intent.putExtra(IntentKey_Path, path);
                    intent.putExtra(IntentKey_IsNew, isNew);
                    context.startActivity(intent);
                }
                else {
                    TKEngine.toastMessage(context, R.string.editor_record_fail);
                }
            }

            @Override
            public void denied(int requestCode) {
                TKEngine.toastMessage(context, R.string.editor_record_denied);
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tkeditor);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_container);
        // Builds the fragment only when the container is empty; after recreation the fragment
        // manager has already restored the old one, so the package is not initialised again.
        if (fragment == null) {
            Intent intent = getIntent();
            String path = intent.getStringExtra(IntentKey_Path);
            boolean isNew = intent.getBooleanExtra(IntentKey_IsNew, false);
            LWKPackage lwkp = new LWKPackage();
            // If init fails for the values from the intent, the screen shows a toast and finishes
            // without adding a fragment.
            if (lwkp.init(path, isNew)) {
                TKEditorMain em = new TKEditorMain();
                em.init(lwkp);
                fm.beginTransaction().add(R.id.main_container, em).commit();
            }
            else {
                TKEngine.toastMessage(getApplicationContext(), R.string.editor_record_fail);
                finish();
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * The default back handling runs first, and the main fragment, if it is still in the
     * container, is told afterwards.
     */
    public void onBackPressed() {
        super.onBackPressed();
        FragmentManager fm = getSupportFragmentManager();
        TKEditorMain editorMain = (TKEditorMain) fm.findFragmentById(R.id.main_container);
        if (editorMain != null) {
            editorMain.onBackPressed();
        }
    }

    /**
     * Intent extra keys that show writes and onCreate reads.
     */
    private final static String IntentKey_Path = "ik_path";
    private final static String IntentKey_IsNew = "ik_is_new";
}
