/*
 * Hosts a stack of resource-list fragments in one container and returns a result under
 * REQUEST_CODE to whichever activity or fragment started it through show(). onCreate adds the root
 * ResImporterList once. Pushed child lists go onto the fragment back stack, so popping returns to
 * the previous list.
 */
package com.jaldarix.ttwk.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.ui.BaseActivity;

public class ResImporter extends BaseActivity implements TKMainDetail.Delegate {

    /**
     * Callers match this in onActivityResult.
     */
    public static final int REQUEST_CODE = 9997;

    public static void show(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ResImporter.class), REQUEST_CODE);
    }

    public static void show(Fragment fragment) {
        // Started from the fragment, so the result is delivered to that fragment's
        // onActivityResult.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), ResImporter.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tkeditor_res_importer);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the fragment itself, so a new root is
        // added only when the container is empty.
        ResImporterList fg = (ResImporterList) fm.findFragmentById(R.id.main_container);
        if (fg == null) {
            fg = new ResImporterList();
            fm.beginTransaction().add(R.id.main_container, fg).commit();
        }
    }

    @Override
    public int DetailGetCount(TKMainDetail detail) {
        // The root list is not on the back stack, so this counts only pushed lists.
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void DetailPush(TKMainDetail detail, TKMainDetail child) {
        // Uses add rather than replace, so the lower list stays underneath. addToBackStack lets
        // DetailPop and the back key undo the push with the pop animation.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.ani_push_detail, 0, 0, R.anim.ani_pop_detail)
                .addToBackStack(null)
                .add(R.id.main_container, child).commit();
    }

    @Override
    public void DetailPop(TKMainDetail detail) {
        // popBackStack runs asynchronously; the count from DetailGetCount drops only after it
        // executes.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void DetailHideAll(TKMainDetail detail) {

    }

    @Override
    public void DetailShowOrHide(TKMainDetail detail) {

    }
}
