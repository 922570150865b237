/*
 * Lets the user give a recorded package under a root folder a name, grade and subject tags, and a
 * public or private setting, then publish it. Publishing first requires a name and at least one
 * tag. It then zips the whole root folder on a worker thread, and PublishHandler brings the result
 * back to start a multipart upload of the zip, a preview image and the metadata. The name, privacy
 * flag, tags and root path live in fields and are copied into the saved instance state, so they
 * survive recreation. The player is only built once a root path is known.
 */
package com.jaldarix.ttwk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.engine.FileUtils;
import com.jaldarix.engine.ZipUtil;
import com.jaldarix.proto.LuWeiKeVideo;
import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.core.TKPlayer;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.jaldarix.ttwk.net.MlVideoUpload_C;
import com.jaldarix.ttwk.net.MlVideoUpload_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.ActionSheet;
import com.jaldarix.ttwk.ui.MutiLineTagViews;
import com.jaldarix.ttwk.ui.NavgationFragment;
import com.jaldarix.ttwk.ui.TagArrayView;
import com.jaldarix.ttwk.ui.TagSelecter;
import com.jaldarix.ttwk.ui.TagView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TKPublisherMain extends NavgationFragment {

    /**
     * Brings the zip result from the worker thread back to the thread that created it, which is
     * the UI thread because eventClickPublish runs from a click. The fragment is held weakly so a
     * pending message does not keep a closed screen alive; if the fragment is already gone the
     * message is dropped without effect.
     */
    static class PublishHandler extends Handler {
        private WeakReference<TKPublisherMain> _delegate;
        private File _zipFile;
        private KProgressHUD _hud;
        PublishHandler(TKPublisherMain delegate, File zipFile, KProgressHUD hud) {
            _delegate = new WeakReference<>(delegate);
            _zipFile = zipFile;
            _hud = hud;
        }
        @Override
        public void handleMessage(Message msg) {
            TKPublisherMain delegate = _delegate.get();
            if (delegate == null) return;
            if (_hud == null) return;
            // The zipping spinner is closed before either outcome is handled.
            _hud.dismiss();
            // The worker sends 0 when the zip was written and -1 when it failed; any value other
            // than 0 is handled as a failure.
            if (msg.what == 0) {
                delegate.eventPublishZip(_zipFile.getAbsolutePath());
            }
            else {
                TKEngine.toastMessage(delegate.getContext(), R.string.publisher_hint_error_zip);
            }
        }
    }

    /**
     * Stays null until the name dialog is confirmed; publish rejects both null and empty names.
     */
    private String _name;
    /**
     * False means public; only the second action-sheet item sets it to true.
     */
    private boolean _isPrivate = false;
    /**
     * Folder of the package being published; it is zipped whole and also used to find the preview
     * image, the package extra data and the draft entry.
     */
    private String _rootPath;
    private TKPlayer _player;
    private FrameLayout _playerContainer;
    private TextView _nameTV;
    private MutiLineTagViews _tagsMLTV;
    private TextView _setPrivateCellDescTV;

    /**
     * Must run before the view state is restored, because onViewStateRestored only builds the
     * player when this path is set.
     */
    public void init(String rootPath) {
        _rootPath = rootPath;
    }
    /**
     * A null name shows the hint in gray; any non-null name, even an empty one, is shown in black.
     */
    private void updateName() {
        if (_name != null) {
            _nameTV.setText(_name);
            _nameTV.setTextColor(Color.BLACK);
        }
        else {
            _nameTV.setText(R.string.publisher_cell_name_hint);
            _nameTV.setTextColor(Color.LTGRAY);
        }
    }
    private void updateCellPrivate() {
        if (_isPrivate) {
            _setPrivateCellDescTV.setText(R.string.publisher_cell_private_private);
        }
        else {
            _setPrivateCellDescTV.setText(R.string.publisher_cell_private_public);
        }
    }
    /**
     * The dialog is prefilled with the current name; Cancel leaves _name unchanged and OK stores
     * the text exactly as typed.
     */
    private void eventClickName() {
        final EditText editText = new EditText(getContext());
        editText.setGravity(Gravity.CENTER);
        editText.setText(_name);
        // setMaxEms limits the field's width in ems, not the number of characters that can be
        // entered.
        editText.setMaxEms(32);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.publisher_cell_name_hint)
                .setView(editText)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _name = editText.getText().toString();
                        updateName();
                    }
                })
                .create().show();
    }
    /**
     * The current tag list is passed to the selector. Each selected tag is appended as a closable
     * TagView, and tapping a tag in the list removes it (see onViewCreated).
     */
    private void eventClickAddTag(View anchor, String catrgory) {
        TagSelecter.show(anchor, this, catrgory, _tagsMLTV.listAllTags(), new TagSelecter.OnSelectListener() {
            @Override
            public void onSelect(TKNwModel.Tag tag) {
                TagView tagView = TagView.create(getContext());
                tagView.setTag(tag);
                tagView.setCloseable(true);
                _tagsMLTV.addTagView(tagView);
            }
        });
    }
    private void eventClickPrivate(View anchor) {
        // Item order matters: index 0 is public and index 1 is private, which the which == 1 test
        // below depends on.
        ActionSheet actionSheet = new ActionSheet(getContext(), new int[] {
                R.string.publisher_cell_private_public_as,
                R.string.publisher_cell_private_private_as,
        });
        actionSheet.setOnClickListener(new ActionSheet.OnClickListener() {
            @Override
            public void onClick(int which) {
                _isPrivate = (which == 1);
                updateCellPrivate();
            }
        });
        actionSheet.showPopoverAtRootContent(anchor, 15, true);
    }
    /**
     * Checks run in order (name, then tags, then temp file), and the first failure shows a toast
     * and stops. On success the folder is zipped off the UI thread and the upload continues in
     * eventPublishZip through PublishHandler.
     */
    private void eventClickPublish() {
        //1. 检测名称
        if (_name == null || _name.length() <= 0) {
            TKEngine.toastMessage(getContext(), R.string.publisher_cell_name_hint);
            return;
        }
        //2. 检测标签
        if (_tagsMLTV.getTagViewsCount() <= 0) {
            TKEngine.toastMessage(getContext(), R.string.publisher_cell_tag_hint);
            return;
        }
        //3. 把package打zip包, 准备上传.
        final File zipFile = FileUtils.getTempFile(getContext(), "wk" + System.currentTimeMillis() + ".zip");
        if (zipFile == null) {
            TKEngine.toastMessage(getContext(), R.string.publisher_hint_error_temp_file);
            return;
        }
        // Playback is paused so it does not keep running behind the progress spinner during
        // zipping and upload.
        _player.pause();
        final KProgressHUD hud = KProgressHUD
                .create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.publisher_hint_msg_zipping))
                .show();
        // Created here on the UI thread so that messages sent from the worker thread are handled
        // back on this thread.
        final PublishHandler handler = new PublishHandler(this, zipFile, hud);
        new Thread(new Runnable() {
            @Override
            public void run(){
                boolean isOK = ZipUtil.ZipFolderFiles(_rootPath, zipFile.getAbsolutePath(), null);
                if (isOK) {
                    // Marks the zip for removal when the JVM exits, as a fallback; the upload
                    // callback deletes it as soon as the request finishes.
                    zipFile.deleteOnExit();
                    handler.sendEmptyMessage(0);
                }
                else {
                    handler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }
    /**
     * Sends the zip and the big preview image as two file parts, together with the name, tags,
     * privacy flag and, when available, the package length and uuid. The map keys are the same
     * strings passed to setWeike and setScreenshot, so changing one side requires changing the
     * other.
     */
    private void eventPublishZip(final String path) {
        final KProgressHUD hud = KProgressHUD
                .create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.publisher_hint_msg_uploading))
                .show();

        Map<String, TKNetwork.UploadFile> files = new HashMap<>(2);
        File file = new File(path);
        files.put("weike", new TKNetwork.UploadFile(file.getName(), "application/zip", file));
        file = new File(LWKPackage.pathOfPreview(_rootPath, LWKPackage.SMPkePreviewSizeBig));
        files.put("screenshot", new TKNetwork.UploadFile(file.getName(), "image/jpg", file));

        MlVideoUpload_C videoUpload_C = new MlVideoUpload_C();
        videoUpload_C.setWeike("weike");
        videoUpload_C.setScreenshot("screenshot");
        videoUpload_C.setName(_name);
        videoUpload_C.setTags(_tagsMLTV.listAllTags());
        videoUpload_C.setPrivate(_isPrivate);
        // Length and uuid are sent only when the package extra data can be read; otherwise they
        // stay unset on the request.
        LuWeiKeVideo.SMPPackageExData pkgExData = LWKPackage.exDataGet(_rootPath);
        if (pkgExData != null) {
            videoUpload_C.setLength(pkgExData.getLength());
            videoUpload_C.setUuid(pkgExData.getUuid());
        }
        netUpload("/video/publish", videoUpload_C, files, TKNetwork.TokenUse.Need, MlVideoUpload_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response response) {
                // The zip is deleted whether the upload succeeded or failed, so a later publish
                // always builds a new zip.
                hud.dismiss();
                new File(path).delete();
                if (error == null) {
                    TKEngine.toastMessage(getContext(), R.string.publisher_hint_success);
                    // The draft is removed only after a successful publish, so a failed upload
                    // keeps the draft.
                    TKWeiKeManager.shared().draftRemove(_rootPath);
                    // The fragment may be detached by the time the reply arrives, so the activity
                    // is checked before its result is set.
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
                else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkpublisher_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTitleBar().setTitle(R.string.publisher_title);
        // Cancel finishes the host activity without publishing or saving anything.
        getTitleBar().setLeftButtonTitle(R.string.btn_cancel);
        getTitleBar().getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        _playerContainer = view.findViewById(R.id.player_container);
        _nameTV = view.findViewById(R.id.nameTV);
        // Called before any name is set, so the cell starts out showing the gray hint.
        updateName();
        _nameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickName();
            }
        });
        _tagsMLTV = view.findViewById(R.id.tagsMLTV);
        // Tapping a chosen tag removes it by its index in the list.
        _tagsMLTV.setOnClickListener(new TagArrayView.OnClickListener() {
            @Override
            public void onClick(int index, TKNwModel.Tag tag) {
                _tagsMLTV.removeTagView(index);
            }
        });
        // The grade and subject cells share a row layout with titleTV and descTV, and the descTV
        // is the anchor the tag selector pops up from.
        LinearLayout addGradeTagCell = view.findViewById(R.id.addGradeTagCell);
        TextView titleTV = addGradeTagCell.findViewById(R.id.titleTV);
        titleTV.setText(R.string.publisher_cell_tag_add_grade);
        final TextView gradeDescTV = addGradeTagCell.findViewById(R.id.descTV);
        gradeDescTV.setText(R.string.publisher_cell_tag_sel_grade);
        addGradeTagCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickAddTag(gradeDescTV, "grade");
            }
        });
        LinearLayout addSubjectTagCell = view.findViewById(R.id.addSubjectTagCell);
        titleTV = addSubjectTagCell.findViewById(R.id.titleTV);
        titleTV.setText(R.string.publisher_cell_tag_add_subject);
        final TextView subjectDescTV = addSubjectTagCell.findViewById(R.id.descTV);
        subjectDescTV.setText(R.string.publisher_cell_tag_sel_subject);
        addSubjectTagCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickAddTag(subjectDescTV, "subject");
            }
        });
        LinearLayout setPrivateCell = view.findViewById(R.id.setPrivateCell);
        titleTV = setPrivateCell.findViewById(R.id.titleTV);
        titleTV.setText(R.string.publisher_cell_private_title);
        // Kept as a field because updateCellPrivate rewrites this text every time the privacy
        // choice changes.
        _setPrivateCellDescTV = setPrivateCell.findViewById(R.id.descTV);
        setPrivateCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickPrivate(_setPrivateCellDescTV);
            }
        });
        Button publishBTN = view.findViewById(R.id.publishBTN);
        publishBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventClickPublish();
            }
        });
    }

    /**
     * Runs after onViewCreated, so the views are already bound. Saved fields are read back first,
     * and only then are the privacy text and the player set up, so both reflect the restored
     * values.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            _rootPath = savedInstanceState.getString("rootPath");
            _name = savedInstanceState.getString("name");
            _isPrivate = savedInstanceState.getBoolean("isPrivate");
            updateName();
            // Tags come back from the JSON array written in onSaveInstanceState and are rebuilt as
            // closable views, the same way eventClickAddTag builds them.
            for (TKNwModel.Tag tag : new Gson().fromJson(savedInstanceState.getString("tags"), TKNwModel.Tag[].class)) {
                TagView tagView = TagView.create(getContext());
                tagView.setTag(tag);
                tagView.setCloseable(true);
                _tagsMLTV.addTagView(tagView);
            }
        }
        // Also called without saved state, so on first display the cell shows the default public
        // text.
        updateCellPrivate();
        // The player is built only once and only when a root path is known. Index 0 puts it first
        // among the container's children, so it is drawn beneath any others.
        if (_player == null && _rootPath!= null) {
            _player = new TKPlayer(getContext(), _rootPath);
            _playerContainer.addView(_player, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            _player.show(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("rootPath", _rootPath);
        outState.putString("name", _name);
        outState.putBoolean("isPrivate", _isPrivate);
        // Tags are stored as a JSON string because the bundle has no entry type for TKNwModel.Tag.
        outState.putString("tags", new Gson().toJson(_tagsMLTV.listAllTags()));
    }

    @Override
    public void onStop() {
        // Playback is paused when the screen stops so it does not continue while hidden.
        if (_player != null) {
            _player.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (_player != null) {
            _player.hide();
        }
        super.onDestroy();
    }
}
