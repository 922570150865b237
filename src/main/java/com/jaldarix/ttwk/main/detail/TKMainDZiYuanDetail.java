/*
 * Shows one resource's detail page (icon, extension badge, name and size) and lets the user rename
 * or delete it through confirmation dialogs. setData must supply the resource before the view is
 * restored, because onViewStateRestored fills every field from it. A successful rename updates the
 * shared Resource object and posts NoteResChanged. A successful delete posts NoteResDelete and
 * pops this page, so the list page can redraw or remove the matching row.
 */
package com.jaldarix.ttwk.main.detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlResDel_C;
import com.jaldarix.ttwk.net.MlResDel_S;
import com.jaldarix.ttwk.net.MlResSet_C;
import com.jaldarix.ttwk.net.MlResSet_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

import org.greenrobot.eventbus.EventBus;

public class TKMainDZiYuanDetail extends TKMainDBaseList {
    /**
     * The object given here is the one held in the list page's rows, so renaming it below also
     * changes what that list shows.
     */
    public void setData(TKNwModel.Resource data) {
        _data = data;
    }
    private TKNwModel.Resource _data;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_ziyuan_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up here and filled in onViewStateRestored, which runs after this
        // method, so they are never null when used.
        _iconIV = view.findViewById(R.id.iconIV);
        _exNameTV = view.findViewById(R.id.exNameTV);
        _nameTV = view.findViewById(R.id.nameTV);
        _sizeTV = view.findViewById(R.id.sizeTV);
        _delBTN = view.findViewById(R.id.delBTN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        getTitleBar().setTitle(_data.getName());
        TKEngine.configIVImage(_iconIV, _data.getPreview(), 0);
        updateName();
        _nameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickName();
            }
        });
        // Same badge rule as the list rows: only type 0 shows its extension, using the shared
        // color lookup.
        if (_data.getType() == 0) {
            _exNameTV.setVisibility(View.VISIBLE);
            _exNameTV.setText(_data.getExName());
            _exNameTV.setBackgroundColor(TKMainDZiYuan.getExNameColor(_data.getExName()));
        } else {
            _exNameTV.setVisibility(View.INVISIBLE);
        }
        _sizeTV.setText(TKEngine.fileSizeString(_data.getSize()));
        _delBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickDel();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected boolean hasShowMasterButton() {
        return super.hasShowMasterButton();
    }

    //
    // 事件
    //
    private void eventClickName() {
        // The edit box starts with the current name, so OK without any edit sends the same name
        // back.
        final EditText et = new EditText(getContext());
        et.setGravity(Gravity.CENTER);
        et.setText(_data.getName());

        (new AlertDialog.Builder(getContext()))
                .setTitle(R.string.main_detail_ziyuan_detail_file_name_hint)
                .setView(et)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing but close the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress indicator is shown before sending and dismissed first in
                        // the reply, on both success and error.
                        final KProgressHUD hud = KProgressHUD.create(getContext()).
                                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                                show();
                        MlResSet_C c = new MlResSet_C();
                        c.setResourceId(_data.getResourceId());
                        // The typed text is sent as given.
                        c.setName(et.getText().toString());
                        netSend("/resource/set", c, TKNetwork.TokenUse.Need, MlResSet_S.class, new TKNetwork.RecvListener() {
                            @Override
                            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response rsp) {
                                hud.dismiss();
                                if (error == null) {
                                    MlResSet_S rsp_ = (MlResSet_S)rsp;
                                    // Uses the name from the reply rather than the typed text, so
                                    // the page shows whatever the server stored.
                                    _data.setName(rsp_.getResource().getName());
                                    getTitleBar().setTitle(_data.getName());
                                    updateName();
                                    // The list page only redraws on this notice; it already sees
                                    // the new name through the shared object set above.
                                    EventBus.getDefault().post(new TKMainDZiYuan.NoteResChanged(rsp_.getResource()));
                                } else {
                                    TKEngine.toastError(getContext(), error);
                                }
                            }
                        });
                    }
                })
                .create().show();
    }

    private void eventClickDel() {
        (new AlertDialog.Builder(getContext()))
                .setTitle(R.string.main_detail_ziyuan_detail_file_del_hint)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final KProgressHUD hud = KProgressHUD.create(getContext()).
                                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                                show();
                        MlResDel_C c = new MlResDel_C();
                        // Only the resource id is sent to the server.
                        c.setResourceId(_data.getResourceId());
                        netSend("/resource/del", c, TKNetwork.TokenUse.Need, MlResDel_S.class, new TKNetwork.RecvListener() {
                            @Override
                            public void onCompletion(@Nullable TKError error, @Nullable TKNwModel.Response rsp) {
                                hud.dismiss();
                                if (error == null) {
                                    // The notice is posted before the page is popped. The list
                                    // page matches it by resource id and removes that row.
                                    EventBus.getDefault().post(new TKMainDZiYuan.NoteResDelete(_data));
                                    getDelegate().DetailPop(TKMainDZiYuanDetail.this);
                                } else {
                                    TKEngine.toastError(getContext(), error);
                                }
                            }
                        });
                    }
                })
                .create().show();
    }

    //
    // 辅助
    //
    private void updateName() {
        // The trailing ">" is part of the label. It is rebuilt from _data after the first fill and
        // after each successful rename.
        _nameTV.setText(_data.getName() + ">");
    }

    //
    // 成员变量
    //
    private ImageView _iconIV;
    private TextView _exNameTV;
    private TextView _nameTV;
    private TextView _sizeTV;
    /**
     * Declared as a TextView, but it is used as the delete button.
     */
    private TextView _delBTN;
}
