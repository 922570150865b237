/*
 * Settings screen that shows the current user's avatar, name, school, followed-user count and
 * followed-tag count, with logout and a privacy-policy link. Labels are filled by updateShow from
 * TKUser.shared() on each onResume and after a successful name or school edit. An avatar change
 * runs through an ImagePicker that is created on the first tap; its crop result is uploaded by
 * eventChooseAvatarImage. The picker's state is saved and restored across recreation, and activity
 * and permission results are forwarded to it. The followed-users row loads its list from the
 * server before pushing TKMainDSZFollowUser, while the tags row pushes TKMainDSZFollowTag at once.
 */
package com.jaldarix.ttwk.main.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.TKWebActivity;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlUserUserFollowList_C;
import com.jaldarix.ttwk.net.MlUserUserFollowList_S;
import com.jaldarix.ttwk.net.MlUserUserSet_C;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;

public final class TKMainDSheZhi extends TKMainDetail {


    /**
     * View references bound in onViewCreated; they are null until then, so updateShow must not run
     * earlier.
     */
    private ImageView avatarIV;
    private Cell nameCell;
    private Cell schoolCell;
    private Cell followUserCell;
    private Cell followTagCell;

    /**
     * Created on the first avatar tap or rebuilt during state restore; null means no picker flow
     * has been started in this instance.
     */
    private ImagePicker imagePicker;

    /**
     * Public and static so TKMainDSZFollowUser's adapter can reuse it with the same cell layout,
     * which must provide titleTV and descTV.
     */
    public static class CellVH extends RecyclerView.ViewHolder {

        public View contentView;
        public TextView titleTV;
        public TextView descTV;

        CellVH(View v) {
            super(v);

            contentView = v;
            titleTV = v.findViewById(R.id.titleTV);
            descTV = v.findViewById(R.id.descTV);
        }
    }

    /**
     * Same view lookup as CellVH, but for the fixed rows included in this screen's layout, which
     * are never recycled.
     */
    public class Cell {

        public View contentView;
        public TextView titleTV;
        public TextView descTV;

        Cell(View v) {
            contentView = v;
            titleTV = v.findViewById(R.id.titleTV);
            descTV = v.findViewById(R.id.descTV);
        }
    }

    /**
     * Every label ends in " >" as a disclosure marker. The followed-user row shows a stored count
     * from getFollowUserNum, while the tag row counts the entries of the getFollowTags list.
     */
    private void updateShow() {
        TKUser u = TKUser.shared();
        TKEngine.configAvatarImage(avatarIV, u.getAvatar());

        nameCell.descTV.setText(u.getName() + " >");
        schoolCell.descTV.setText(u.getSchool() + " >");
        followUserCell.descTV.setText(u.getFollowUserNum() + " >");
        followTagCell.descTV.setText(u.getFollowTags().size() + " >");
    }

    private ImagePicker.Callback createImagePickerCallback() {
        return new ImagePicker.Callback() {
            @Override
            public void cropConfig(CropImage.ActivityBuilder builder) {
                // The crop is an oval shape over a square area, since 5:5 is a 1:1 ratio. The
                // requested output is 512 by 512 pixels, and multi-touch resizing is turned off.
                builder
                        .setMultiTouchEnabled(false)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setRequestedSize(512, 512)
                        .setAspectRatio(5, 5)
                        ;
            }

            @Override
            public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
                super.onPermissionDenied(requestCode, permissions, grantResults);
            }

            @Override
            public void onPickImage(Uri imageUri) {

            }

            @Override
            public void onCropImage(Uri imageUri) {
                eventChooseAvatarImage(imageUri);
            }
        };
    }

    private void eventClickAvatar(View v) {
        // Created lazily once and kept, so the same picker handles later taps and the results
        // forwarded from onActivityResult. setCropImage(true) is what makes onCropImage fire.
        if (imagePicker == null) {
            imagePicker = new ImagePicker();
            imagePicker.setCropImage(true);
        }

        // The picker reports back only through the result forwarding in onActivityResult and
        // onRequestPermissionsResult below.
        imagePicker.startChooser(this, createImagePickerCallback());
    }

    private void eventChooseAvatarImage(final Uri uri) {
        final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        // Sends the URI's file path, not the URI itself, with a fixed JPEG MIME type.
        TKUser.shared().changeAvatar(this, uri.getPath(), "image/jpg", new TKUser.ChangeListener() {
            @Override
            public void onCompletion(TKError e) {
                hud.dismiss();
                if (e == null) {
                    // On success the local cropped file is shown directly instead of reloading the
                    // avatar from the server.
                    avatarIV.setImageURI(uri);
                } else {
                    TKEngine.toastError(getContext(), e);
                }
            }
        });
    }

    private void eventClickName() {
        // Prefilled with the current name, so pressing OK without editing resends the same value.
        final EditText et = new EditText(getContext());
        et.setGravity(Gravity.CENTER);
        et.setText(TKUser.shared().getName());

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.main_detail_shezhi_name_hint);
        b.setView(et);
        b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                // Only the name field is set on this request; the school edit below builds its own
                // request with only the school set.
                MlUserUserSet_C req = new MlUserUserSet_C();
                req.setName(et.getText().toString());

                TKUser.shared().change(TKMainDSheZhi.this, req, new TKUser.ChangeListener() {
                    @Override
                    public void onCompletion(TKError e) {
                        hud.dismiss();
                        if (e == null) {
                            // Re-reads every label from TKUser.shared() rather than writing the
                            // typed text straight into the cell.
                            TKMainDSheZhi.this.updateShow();
                        } else {
                            TKEngine.toastError(TKMainDSheZhi.this.getContext(), e);
                        }
                    }
                });
            }
        });
        b.create().show();
    }

    private void eventClickSchool() {
        final EditText et = new EditText(getContext());
        et.setGravity(Gravity.CENTER);
        et.setText(TKUser.shared().getSchool());

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.main_detail_shezhi_school_hint);
        b.setView(et);
        b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                MlUserUserSet_C req = new MlUserUserSet_C();
                // Same flow as the name edit: a single-field request, then updateShow on success
                // or an error toast on failure.
                req.setSchool(et.getText().toString());
                TKUser.shared().change(TKMainDSheZhi.this, req, new TKUser.ChangeListener() {
                    @Override
                    public void onCompletion(TKError e) {
                        hud.dismiss();
                        if (e == null) {
                            TKMainDSheZhi.this.updateShow();
                        } else {
                            TKEngine.toastError(TKMainDSheZhi.this.getContext(), e);
                        }
                    }
                });
            }
        });
        b.create().show();
    }

    private void eventClickFollowUser() {
        final KProgressHUD hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
        // The list is fetched fresh on each tap and needs a login token; the next screen is pushed
        // only if the request succeeds.
        netSend("/user/follow/list", new MlUserUserFollowList_C(), TKNetwork.TokenUse.Need, MlUserUserFollowList_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError e, TKNwModel.Response response) {
                hud.dismiss();

                if (e == null) {
                    MlUserUserFollowList_S res = (MlUserUserFollowList_S) response;
                    TKMainDSZFollowUser d = new TKMainDSZFollowUser();
                    // init must be called before the push, because TKMainDSZFollowUser builds its
                    // adapter from this list when its view state is restored.
                    d.init(res.getList());
                    getDelegate().DetailPush(TKMainDSheZhi.this, d);
                } else {
                    TKEngine.toastError(getContext(), e);
                }
            }
        });
    }

    private void eventClickFollowTag() {
        // The tag screen is pushed immediately, with no network call or data handed in.
        TKMainDSZFollowTag d = new TKMainDSZFollowTag();
        getDelegate().DetailPush(this, d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_shezhi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getTitleBar().setTitle(R.string.main_detail_title_shezhi);

        avatarIV = v.findViewById(R.id.avatarIV);
        Button changeAvatarBTN = v.findViewById(R.id.changeAvatarBTN);

        View.OnClickListener avatarAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TKMainDSheZhi.this.eventClickAvatar(v);
            }
        };

        // The avatar image and the change button share one listener, so both start the same picker
        // flow.
        avatarIV.setOnClickListener(avatarAction);
        changeAvatarBTN.setOnClickListener(avatarAction);

        nameCell = new Cell(v.findViewById(R.id.nameCell));
        schoolCell = new Cell(v.findViewById(R.id.schoolCell));
        followUserCell = new Cell(v.findViewById(R.id.followUserCell));
        followTagCell = new Cell(v.findViewById(R.id.followTagCell));

        nameCell.titleTV.setText(R.string.main_detail_shezhi_name);
        schoolCell.titleTV.setText(R.string.main_detail_shezhi_school);
        followUserCell.titleTV.setText(R.string.main_detail_shezhi_follow_user);
        followTagCell.titleTV.setText(R.string.main_detail_shezhi_follow_tag);

        nameCell.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TKMainDSheZhi.this.eventClickName();
            }
        });
        schoolCell.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TKMainDSheZhi.this.eventClickSchool();
            }
        });
        followUserCell.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TKMainDSheZhi.this.eventClickFollowUser();
            }
        });
        followTagCell.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TKMainDSheZhi.this.eventClickFollowTag();
            }
        });

        v.findViewById(R.id.logoutCell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(TKMainDSheZhi.this.getContext());
                b.setTitle(R.string.main_detail_shezhi_logout_hint);
                b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All detail screens are hidden only after logout reports completion, so
                        // nothing is dismissed before logout finishes.
                        TKNetwork.logout(new TKNetwork.LogoutListener() {
                            @Override
                            public void onCompletion() {
                                getDelegate().DetailHideAll(TKMainDSheZhi.this);
                            }
                        });
                    }
                });
                b.create().show();

            }
        });

        Button ppBTN = v.findViewById(R.id.ppBTN);
        ppBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in the app's own web activity.
                TKWebActivity.show(getContext(), "https://www.sample-app.example/s/privacy_policy.html");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here keeps the labels in step with TKUser.shared() each time the screen comes
        // back to the foreground.
        updateShow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imagePicker != null) {
            // The flag records that a picker existed, so restore knows to rebuild it; the picker
            // writes its own state into the same bundle.
            outState.putBoolean("imagePicker", true);
            imagePicker.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The picker is rebuilt only if none exists yet and the flag was saved; a new callback
            // is created because the old one belonged to the destroyed instance.
            if (imagePicker == null && savedInstanceState.getBoolean("imagePicker")) {
                imagePicker = new ImagePicker();
                imagePicker.onViewStateRestored(savedInstanceState, createImagePickerCallback());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imagePicker != null) {
            // Results are forwarded so the picker can carry on to cropping and then call
            // onCropImage; they are ignored when no picker flow was started.
            imagePicker.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results from the picker's chooser are handed back to it so it can continue or
        // report a denial through the callback.
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
