/*
 * Runs an editing screen for one LWKPackage. A rounded-corner subclass of LWKUIPkeEditView does
 * the drawing, page switching and recording. This fragment binds the toolbar buttons to that view
 * and refreshes them from the view's delegate callbacks. The package must come from init, or be
 * rebuilt from the saved work directory, before onViewStateRestored creates the edit view and
 * resets it with that package. Pen, marker and eraser settings are kept in fields and copied into
 * the edit view when a tool is chosen; the two pens are also stored as Gson JSON in the "editor"
 * preferences. Saving happens on done, back, publish, instance-state saving and stop, and
 * noNeedSaveOnStop lets onStop skip its save right after an explicit one.
 */
package com.jaldarix.ttwk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.ttweike.LWKPackage;
import com.jaldarix.ttweike.LWKUIPkeEditView;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.jaldarix.ttwk.editor.BGDChooser;
import com.jaldarix.ttwk.editor.DrawingToolsConfigurator;
import com.jaldarix.ttwk.editor.ImageImporter;
import com.jaldarix.ttwk.editor.ResImporter;
import com.jaldarix.ttwk.ui.ActionSheet;
import com.jaldarix.ttwk.ui.BaseFragment;
import com.jaldarix.ttwk.ui.MaskImageButton;
import com.jaldarix.ttwk.ui.PopoverView;
import com.jaldarix.ttwk.ui.UIEView;

import java.io.File;
import java.util.Locale;

/**
 * Acts as the edit view's delegate, so page changes, undo/redo changes and recording events from
 * the view come back here and refresh the toolbar.
 */
public class TKEditorMain extends BaseFragment implements LWKUIPkeEditView.Delegate
{
    /**
     * Passed to setColorAlpha each time the marker settings are copied into the edit view's pen.
     * The stored inputMarkPen therefore keeps the color picked in the configurator, and only the
     * view's working pen gets this alpha.
     */
    private static final int g_MarkPenAlpha = 76;

    private Button                                 recordBTN;
    private MaskImageButton                        penBTN;
    private MaskImageButton                        markPenBTN;
    private ImageButton                            eraserBTN;
    private FrameLayout                            editViewBgd;
    private ImagePicker                            imagePicker;
    private ImageButton                            undoBTN;
    private ImageButton                            redoBTN;
    private ImageButton                            delBTN;
    private ImageButton                            pageNextBTN;
    private ImageButton                            pagePrevBTN;
    private TextView                               pageNumTV;

    /**
     * Package being edited. It is set by init, or rebuilt from the "packWorkDir" string in
     * onViewStateRestored when the field is null.
     */
    private LWKPackage                             pack;
    /**
     * Created once per fragment instance in onViewStateRestored. Because init retains the
     * instance, this view and the tool fields below survive activity recreation, so later view
     * creations only move it into the new container.
     */
    private EditView                               editView;
    /**
     * Stored pen settings. They are kept apart from the edit view's own pen, which receives copies
     * of them through copyFrom.
     */
    private LWKUIPkeEditView.IPen                  inputPen;
    private LWKUIPkeEditView.IPen                  inputMarkPen;
    private LWKUIPkeEditView.IEraser               inputEraser;
    /**
     * Set after an explicit stop-and-save, or after a successful publish, so the next onStop skips
     * saving. onStop clears it again.
     */
    private boolean                                noNeedSaveOnStop;

    /**
     * Must run before the fragment's view state is restored, because onViewStateRestored calls
     * reset with this package when it first creates the edit view.
     */
    public void init(LWKPackage pack)
    {
        this.pack = pack;
        setRetainInstance(true);
    }

    /**
     * Fills only the tool fields that are still null, so on a retained instance the settings in
     * memory win over the stored preferences. A missing key, or JSON that Gson cannot parse, falls
     * back to the default thickness and color taken from DrawingToolsConfigurator's tables.
     */
    private void loadDrawingTools()
    {
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("editor", Context.MODE_PRIVATE);

        if (inputPen == null)
        {
            String json = sp.getString("inputPen", null);
            if (json != null)
            {
                // Malformed JSON makes Gson throw. The catch turns that into null, so the
                // default-building block below runs just as it would for a missing key.
                try
                {
                    inputPen = new Gson().fromJson(json, LWKUIPkeEditView.IPen.class);
                }
                catch (Exception e)
                {
                    inputPen = null;
                }
            }

            if (inputPen == null)
            {
                inputPen = new LWKUIPkeEditView.IPen();
                inputPen.setThickness(DrawingToolsConfigurator.g_Thickness[1]);
                inputPen.setColor(DrawingToolsConfigurator.g_Colors[0][0]);
            }
        }

        if (inputMarkPen == null)
        {
            String json = sp.getString("inputMarkPen", null);
            if (json != null)
            {
                try
                {
                    inputMarkPen = new Gson().fromJson(json, LWKUIPkeEditView.IPen.class);
                }
                catch (Exception e)
                {
                    inputMarkPen = null;
                }
            }

            if (inputMarkPen == null)
            {
                inputMarkPen = new LWKUIPkeEditView.IPen();
                inputMarkPen.setThickness(DrawingToolsConfigurator.g_Thickness[3]);
                inputMarkPen.setColor(DrawingToolsConfigurator.g_Colors[2][1]);
            }
        }

        // The eraser is never written to preferences. Each newly created one gets thickness 80.
        if (inputEraser == null)
        {
            inputEraser = new LWKUIPkeEditView.IEraser();
            inputEraser.setThickness(80);
        }
    }

    /**
     * Writes each non-null pen under the same keys that loadDrawingTools reads. apply() commits
     * asynchronously, and the eraser is not stored.
     */
    private void saveDrawingTools()
    {
        SharedPreferences sp = TKApplication.getContext().getSharedPreferences("editor", Context.MODE_PRIVATE);

        if (this.inputPen != null)
        {
            String json = new Gson().toJson(this.inputPen);
            sp.edit().putString("inputPen", json).apply();
        }

        if (this.inputMarkPen != null)
        {
            String json = new Gson().toJson(this.inputMarkPen);
            sp.edit().putString("inputMarkPen", json).apply();
        }
    }

    /**
     * The root view is cast to UIEView to switch all touch input on or off. Nothing happens while
     * the fragment has no view.
     */
    private void enableInput(boolean enabled)
    {
        if (this.getView() != null) {
            ((UIEView)this.getView()).setUserInterfaceEnabled(enabled);
        }
    }

    /**
     * Ends an active recording. Every caller runs this before save, so the package is never saved
     * while recording is still running.
     */
    private void stop()
    {
        if (editView.isRecording())
        {
            editView.stopRecord();
        }
    }

    /**
     * Writes the package only when the view reports edits, then tells TKWeiKeManager that the
     * draft at the package's work directory was saved.
     */
    private void save()
    {
        if (editView.isEdited())
        {
            editView.savePackage();
            TKWeiKeManager.shared().draftSaved(pack.getWorkDir());
        }
    }

    /**
     * Clips all drawing to a rounded rectangle that matches the view's current size.
     */
    private class EditView extends LWKUIPkeEditView
    {
        private Path mPath = new Path();
        private RectF mRect = new RectF();

        public EditView(Context context, Delegate delegate)
        {
            super(context, delegate);
        }

        protected void onSizeChanged (int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

            // The clip path is rebuilt on each size change, so the rounded corners follow the new
            // width and height. The corner radius comes from DensityUtil.dip2px applied to 6.
            mPath.reset();
            mRect.set(0, 0, w, h);
            int r = DensityUtil.dip2px(this.getContext(), 6);
            mPath.addRoundRect(mRect, r, r, Path.Direction.CW);
        }

        public void draw(Canvas canvas)
        {
            // The canvas is saved and restored around the clip so the rounded clip does not stay
            // on the canvas for drawing after this view.
            canvas.save();
            canvas.clipPath(mPath);
            super.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A fresh callback is built both for a new picker and for a picker restored from saved state,
     * so the two paths handle results the same way.
     */
    private ImagePicker.Callback createImagePickerCallback()
    {
        return new ImagePicker.Callback() {
            @Override
            public void onPickImage(Uri imageUri)
            {
            }

            @Override
            public void onCropImage(Uri imageUri)
            {
                // After the cropped image is handed on, the picker is dropped. From then on,
                // onActivityResult sends crop results to its own crop branch instead of a picker.
                eventSelectImage(imageUri);
                imagePicker = null;
            }

            @Override
            public void cropConfig(CropImage.ActivityBuilder builder)
            {
                // Same single-touch, rectangular crop settings that onActivityResult applies to
                // images coming from ResImporter.
                builder.setMultiTouchEnabled(false).setCropShape(CropImageView.CropShape.RECTANGLE);
            }

            @Override
            public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults)
            {
                super.onPermissionDenied(requestCode, permissions, grantResults);
            }
        };
    }

    /**
     * Chooses among four button states. When no recording can start, the button is disabled and
     * shows red "full" text. While recording runs it shows the remaining time with a pause icon.
     * While paused it offers continue, and when idle it offers start.
     */
    private void updateUIRecord()
    {
        if (!editView.canStartRecord())
        {
            recordBTN.setEnabled(false);
            recordBTN.setText(R.string.editor_record_full);
            recordBTN.setTextColor(Color.RED);
            recordBTN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tkr_editor_icon_record, 0, 0, 0);
        }
        else
        {
            recordBTN.setEnabled(true);
            recordBTN.setTextColor(Color.WHITE);
            if (editView.isRecording())
            {
                if (editView.isRecordPausing())
                {
                    recordBTN.setText(R.string.editor_record_continue);
                    recordBTN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tkr_editor_icon_record, 0, 0, 0);
                }
                else
                {
                    // The white color set above may be replaced here, because updateUIRecordTime
                    // also sets the text color from the time left.
                    updateUIRecordTime();
                    recordBTN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tkr_editor_icon_pause, 0, 0, 0);
                }
            }
            else
            {
                recordBTN.setText(R.string.editor_record_start);
                recordBTN.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tkr_editor_icon_record, 0, 0, 0);
            }
        }
    }

    /**
     * Remaining time is the total minus the current recording time in ms, rounded to whole seconds
     * and clamped at zero. Example: total 300000 and current 271400 leave 28600 ms, which rounds
     * to 29 s and shows "00:29". Since 271400 is at least 270000 but below 290000, the dark red
     * color is used. Pure red starts in the last 10000 ms.
     */
    private void updateUIRecordTime()
    {
        int recordTime = editView.currentRecordTime();
        int totalTime = editView.totalRecordTime();

        int leftSec = Math.round((totalTime-recordTime)/1000.0f);
        if (leftSec < 0)
        {
            leftSec = 0;
        }
        int leftMin = leftSec/60;
        int leftRemainingSec = leftSec%60;
        String text = String.format(Locale.getDefault(), "%02d:%02d", leftMin, leftRemainingSec);

        recordBTN.setText(text);
        if (recordTime >= (totalTime-10000))
        {
            recordBTN.setTextColor(Color.RED);
        }
        else if (recordTime >= (totalTime-30000))
        {
            recordBTN.setTextColor(Color.argb(255, 178, 0, 0));
        }
        else
        {
            recordBTN.setTextColor(Color.WHITE);
        }
    }

    private void updateUIBarDo()
    {
        undoBTN.setEnabled(editView.isCanUndo());
        redoBTN.setEnabled(editView.isCanRedo());
    }

    /**
     * The page index is zero-based but is shown one-based. At index 0 the label reads "1", and the
     * previous button's state comes from asking the view whether page -1 is allowed.
     */
    private void updateUIBarPage()
    {
        int pageIndex = editView.getCurrentPageIndex();
        String text = String.format(Locale.getDefault(),"%d", pageIndex+1);
        pageNumTV.setText(text);

        pageNextBTN.setEnabled(editView.isCanChangePage(pageIndex+1));
        pagePrevBTN.setEnabled(editView.isCanChangePage(pageIndex-1));
    }

    /**
     * Does nothing once the fragment is detached. When there are edits it stops, saves and sets
     * the flag so the onStop caused by finish() does not save again. Without edits it just
     * finishes.
     */
    private void eventClickDone()
    {
        if (getActivity() == null)
        {
            return;
        }

        if (editView.isEdited())
        {
            stop();
            save();
            noNeedSaveOnStop = true;
        }

        getActivity().finish();
    }

    /**
     * Cycles from idle to recording, and then between paused and resumed. The button itself is
     * refreshed later by the delegate's start, pause and resume callbacks, not here.
     */
    private void eventClickRecord()
    {
        if (!editView.canStartRecord())
        {
            return;
        }

        if (!editView.isRecording())
        {
            editView.startRecord();
        }
        else
        {
            if (editView.isRecordPausing())
            {
                editView.resumeRecord();
            }
            else
            {
                editView.pauseRecord();
            }
        }
    }

    /**
     * First switches the edit view's input mode (0 for pen, 1 for marker, 2 for eraser) and copies
     * in the stored settings for that tool. It then updates the highlights: the first tap on a
     * tool only highlights it, while tapping the highlighted pen or marker again opens its
     * configurator popover. The eraser has no configurator, and the tools not tapped lose their
     * highlight.
     */
    private void eventClickDrawingTool(View sender)
    {
        if (sender == penBTN)
        {
            editView.setInputMode(0);
            editView.getInputPen().copyFrom(inputPen);
        }
        else if (sender == markPenBTN)
        {
            editView.setInputMode(1);
            editView.getInputPen().copyFrom(inputMarkPen);
            editView.getInputPen().setColorAlpha(g_MarkPenAlpha);
        }
        else if (sender == eraserBTN)
        {
            editView.setInputMode(2);
            editView.getInputEraser().copyFrom(inputEraser);
        }

        // A null background is what marks a tool as not selected, so the background doubles as the
        // selection state.
        if (this.penBTN == sender)
        {
            if (this.penBTN.getBackground() == null)
            {
                this.penBTN.setBackgroundResource(R.drawable.tkr_editor_input_bgd);
            }
            else
            {
                DrawingToolsConfigurator dtc = new DrawingToolsConfigurator(getContext(), inputPen.getThickness(), inputPen.getColor());
                dtc.setOnChangeListener(new DrawingToolsConfigurator.OnChangeListener()
                {
                    // Each change updates the stored settings, pushes them into the view's pen and
                    // writes the preferences at once. This way the choice is kept even if the
                    // fragment never reaches onSaveInstanceState.
                    public void onThicknessChanged(int thickness)
                    {
                        inputPen.setThickness(thickness);
                        editView.getInputPen().copyFrom(inputPen);
                        saveDrawingTools();
                    }
                    public void onColorChanged(int[] color)
                    {
                        inputPen.setColor(color);
                        // A color change also recolors the button's mask image, so the button
                        // shows the current pen color.
                        penBTN.setMaskImageColor(inputPen.getSKColor());
                        editView.getInputPen().copyFrom(inputPen);
                        saveDrawingTools();
                    }
                });
                dtc.showPopoverAtRootContent(penBTN, PopoverView.ARROW_LEFT, true);
            }
        }
        else
        {
            this.penBTN.setBackground(null);
        }

        if (this.markPenBTN == sender)
        {
            if (this.markPenBTN.getBackground() == null)
            {
                this.markPenBTN.setBackgroundResource(R.drawable.tkr_editor_input_bgd);
            }
            else
            {
                DrawingToolsConfigurator dtc = new DrawingToolsConfigurator(getContext(), inputMarkPen.getThickness(), inputMarkPen.getColor());
                dtc.setOnChangeListener(new DrawingToolsConfigurator.OnChangeListener()
                {
                    public void onThicknessChanged(int thickness)
                    {
                        inputMarkPen.setThickness(thickness);
                        editView.getInputPen().copyFrom(inputMarkPen);
                        // The marker alpha is applied again after each copy, just as when the
                        // marker is first selected.
                        editView.getInputPen().setColorAlpha(g_MarkPenAlpha);
                        saveDrawingTools();
                    }
                    public void onColorChanged(int[] color)
                    {
                        inputMarkPen.setColor(color);
                        markPenBTN.setMaskImageColor(inputMarkPen.getSKColor());
                        editView.getInputPen().copyFrom(inputMarkPen);
                        editView.getInputPen().setColorAlpha(g_MarkPenAlpha);
                        saveDrawingTools();
                    }
                });
                dtc.showPopoverAtRootContent(markPenBTN, PopoverView.ARROW_LEFT, true);
            }
        }
        else
        {
            this.markPenBTN.setBackground(null);
        }

        if (this.eraserBTN == sender)
        {
            if (this.eraserBTN.getBackground() == null)
            {
                this.eraserBTN.setBackgroundResource(R.drawable.tkr_editor_input_bgd);
            }
        }
        else
        {
            this.eraserBTN.setBackground(null);
        }
    }

    private void eventClickUndo()
    {
        if (editView.isCanUndo())
        {
            editView.undo();
        }
    }

    private void eventClickRedo()
    {
        if (editView.isCanRedo())
        {
            editView.redo();
        }
    }

    /**
     * Index 0 clears the current page's model, index 1 its image, and any other non-negative index
     * clears everything on the page. Negative indexes do nothing.
     */
    private void eventClickDel()
    {
        ActionSheet as = new ActionSheet(getContext(), new int[]{
                R.string.editor_clear_model,
                R.string.editor_clear_image,
                R.string.editor_clear_all
        });
        as.setOnClickListener(new ActionSheet.OnClickListener()
        {
            public void onClick(int index)
            {
                if (index < 0)
                {
                    return;
                }

                if (index == 0)
                {
                    editView.clearCurPageModel();
                }
                else if (index == 1)
                {
                    editView.clearCurPageImage();
                }
                else
                {
                    editView.clearCurPageAll();
                }
            }
        });
        as.showPopoverAtRootContent(delBTN, 15, true);
    }

    /**
     * The chooser opens with the current page's background image id and color already set. When
     * the user picks, both the image and the color are applied to the page.
     */
    private void eventClickBgd(View sender)
    {
        int bgdImage = editView.getPackageData().getPageBGDImageID();
        int[] bgdColor = editView.getPackageData().getPageBGDColor();

        BGDChooser bc = new BGDChooser(getContext(), bgdImage, bgdColor);
        bc.setOnChooseListener(new BGDChooser.OnChooseListener()
        {
            public void onChoosed(int id, Bitmap img, int[] color)
            {
                editView.changePageBgdImage(img, id);
                editView.changePageBgdColor(color);
            }
        });
        bc.showPopoverAtRootContent(sender, PopoverView.ARROW_UP, true);
    }

    /**
     * The target is the current page plus or minus one, depending on which button was tapped.
     * Input stays off until the view reports that the change is complete, which blocks taps during
     * the change. The page label is updated by the DidChangePage delegate callback.
     */
    private void eventClickChangePage(View sender)
    {
        int pageIndex = editView.getCurrentPageIndex();
        pageIndex += (sender == pageNextBTN ? 1 : -1);

        if (editView.isCanChangePage(pageIndex))
        {
            enableInput(false);
            editView.changePage(pageIndex, new LWKUIPkeEditView.OnChangePageListener()
            {
                @Override
                public void onChangeCompletion()
                {
                    enableInput(true);
                }
            });
        }
    }

    /**
     * A new picker with cropping turned on is made for each tap. Its cropped result reaches
     * eventSelectImage through the callback's onCropImage.
     */
    private void eventClickAddImage(View sender)
    {
        if (this.getView() == null)
        {
            return;
        }

        imagePicker = new ImagePicker();
        imagePicker.setTitle(getString(R.string.editor_choose_image_title));
        imagePicker.setCropImage(true);
        imagePicker.startChooser(this, createImagePickerCallback());
    }

    /**
     * After a successful login check, ResImporter opens. Its result comes back through
     * onActivityResult under ResImporter.REQUEST_CODE, which then starts the crop activity.
     */
    private void eventClickRes()
    {
        TKLoginer.check(getContext(), true, new TKLoginer.CheckListener()
        {
            // CR_SUCCESS means the login check passed. CR_FAIL reports an error only when err is
            // non-null, and all other results are ignored.
            public void onCompletion(int result, TKError err)
            {
                if (result == TKLoginer.CR_SUCCESS)
                {
                    ResImporter.show(TKEditorMain.this);
                }
                else if (result == TKLoginer.CR_FAIL && err != null)
                {
                    TKEngine.toastError(getContext(), err);
                }
            }
        });
    }

    /**
     * Ignores a null uri or a fragment without a view. Otherwise it decodes the file with the
     * sizes 2048 and 1080 passed to decodeSampledBitmapFromFile. ImageImporter lets the user place
     * the image over editViewBgd, and the final image, point, rad and zIndex go to the edit view's
     * addImage.
     */
    private void eventSelectImage(Uri imageUri)
    {
        if (imageUri == null)
        {
            return;
        }

        if (this.getView() == null)
        {
            return;
        }

        Bitmap img = ImageUtil.decodeSampledBitmapFromFile(imageUri.getPath(), 2048, 1080);
        // When decoding gives no bitmap, nothing is shown and the page is not changed.
        if (img != null)
        {
            ImageImporter ii = new ImageImporter(this.getContext());
            ii.show((ViewGroup)(this.getView()), img, editViewBgd, new ImageImporter.OnFinishListener()
            {
                public void onFinished(Bitmap image, PointF pos, float rad, int zIndex)
                {
                    editView.addImage(image, pos, rad, zIndex);
                }
            });
        }
    }

    /**
     * Recording is stopped and the draft saved first, so draftCanPublish checks what has been
     * stored. When that allows it and login succeeds, TKPublisher opens, and a RESULT_OK from it
     * finishes the activity in onActivityResult.
     */
    private void eventClickPublish()
    {
        stop();
        save();

        editView.currentRecordTime();

        if (TKWeiKeManager.shared().draftCanPublish(pack.getWorkDir()))
        {
            TKLoginer.check(getContext(), true, new TKLoginer.CheckListener()
            {
                public void onCompletion(int result, TKError err)
                {
                    if (result == TKLoginer.CR_SUCCESS)
                    {
                        TKPublisher.show(TKEditorMain.this, pack.getWorkDir());
                    }
                    else if (result == TKLoginer.CR_FAIL && err != null)
                    {
                        TKEngine.toastError(getContext(), err);
                    }
                }
            });
        }
    }

    @Override
    public void LWKUIPkeEditViewDidChangePage(LWKUIPkeEditView view, int pageIndex)
    {
        updateUIBarPage();
    }

    @Override
    public void LWKUIPkeEditViewActionDidChanged(LWKUIPkeEditView view)
    {
        updateUIBarDo();
    }

    /**
     * Start, stop, pause and resume all lead to updateUIRecord, so the record button always
     * matches the view's current state.
     */
    @Override
    public void LWKUIPkeEditViewDidStart(LWKUIPkeEditView view)
    {
        updateUIRecord();
    }

    @Override
    public void LWKUIPkeEditViewDidStop(LWKUIPkeEditView view)
    {
        updateUIRecord();
    }

    @Override
    public void LWKUIPkeEditViewDidPause(LWKUIPkeEditView view)
    {
        updateUIRecord();
    }

    @Override
    public void LWKUIPkeEditViewDidResume(LWKUIPkeEditView view)
    {
        updateUIRecord();
    }

    /**
     * The passed times are not used, because updateUIRecordTime reads both values from the edit
     * view itself.
     */
    @Override
    public void LWKUIPkeEditViewTimeChanged(LWKUIPkeEditView view, int currentTimeInMS, int totalTimeInMS)
    {
        updateUIRecordTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tkeditor_main, container, false);
    }

    /**
     * Looks up the toolbar widgets and binds their clicks. The edit view is attached later, in
     * onViewStateRestored, which Android calls after this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        recordBTN = (Button) view.findViewById(R.id.recordBTN);
        recordBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickRecord();
            }
        });
        penBTN = (MaskImageButton) view.findViewById(R.id.penBTN);
        // The pen and marker buttons get mask images here. Their colors are set in
        // onViewStateRestored from the loaded tool settings.
        penBTN.setMaskImage(R.drawable.tkr_editor_btn_pen_point);
        markPenBTN = (MaskImageButton) view.findViewById(R.id.markPenBTN);
        markPenBTN.setMaskImage(R.drawable.tkr_editor_btn_mark_pen_point);
        eraserBTN = (ImageButton) view.findViewById(R.id.eraserBTN);

        Button doneBTN = (Button) view.findViewById(R.id.doneBTN);
        doneBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickDone();
            }
        });
        editViewBgd = (FrameLayout) view.findViewById(R.id.editViewBgdFL);
        View.OnClickListener drawingToolListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickDrawingTool(view);
            }
        };
        this.penBTN.setOnClickListener(drawingToolListener);
        this.markPenBTN.setOnClickListener(drawingToolListener);
        this.eraserBTN.setOnClickListener(drawingToolListener);

        undoBTN = (ImageButton) view.findViewById(R.id.undoBTN);
        redoBTN = (ImageButton) view.findViewById(R.id.redoBTN);
        undoBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickUndo();
            }
        });
        redoBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickRedo();
            }
        });

        delBTN = (ImageButton) view.findViewById(R.id.delBTN);
        delBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickDel();
            }
        });
        ImageButton bgdBTN = (ImageButton) view.findViewById(R.id.bgdBTN);
        bgdBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickBgd(view);
            }
        });
        pagePrevBTN = (ImageButton) view.findViewById(R.id.pagePrevBTN);
        pageNextBTN = (ImageButton) view.findViewById(R.id.pageNextBTN);
        pageNumTV = (TextView) view.findViewById(R.id.pageNumTV);
        View.OnClickListener pageChangeListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickChangePage(view);
            }
        };
        pagePrevBTN.setOnClickListener(pageChangeListener);
        pageNextBTN.setOnClickListener(pageChangeListener);

        ImageButton addImageBTN = (ImageButton) view.findViewById(R.id.addImageBTN);
        addImageBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickAddImage(view);
            }
        });

        ImageButton resBTN = (ImageButton) view.findViewById(R.id.resBTN);
        resBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickRes();
            }
        });

        ImageButton publishBTN = (ImageButton) view.findViewById(R.id.publishBTN);
        publishBTN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                eventClickPublish();
            }
        });
    }

    /**
     * Restores a picker that was open when state was saved, and rebuilds the package from its work
     * directory when the field is empty. It then attaches the edit view, loads the tool settings,
     * selects the pen and refreshes all three toolbar areas.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);


        if (savedInstanceState != null)
        {
            // A picker kept alive by the retained instance is reused, and a second one is restored
            // only when none exists.
            if ((imagePicker == null) && savedInstanceState.getBoolean("imagePicker", false))
            {
                imagePicker = new ImagePicker();
                imagePicker.onViewStateRestored(savedInstanceState, createImagePickerCallback());
            }
            if (pack == null)
            {
                pack = new LWKPackage();
                pack.init(savedInstanceState.getString("packWorkDir"), false);
            }
        }

        // pack must be set before reset(pack). The edit view is created once per fragment instance
        // and fills its container; a recreated view takes it over from the old container.
        if (editView == null)
        {
            editView = new EditView(this.getContext(), this);
            editView.reset(pack);
        }
        // The view is removed from any old parent before it is added, because a view that still
        // has a parent cannot be added to another container.
        if (editView.getParent() != null)
            ((ViewGroup) editView.getParent()).removeView(editView);
        editViewBgd.addView(editView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Tools are loaded after the edit view exists, because eventClickDrawingTool copies the
        // pen settings into it.
        loadDrawingTools();
        penBTN.setMaskImageColor(inputPen.getSKColor());
        markPenBTN.setMaskImageColor(inputMarkPen.getSKColor());
        // Makes the pen the active tool each time the view is restored.
        eventClickDrawingTool(penBTN);

        updateUIRecord();
        updateUIBarDo();
        updateUIBarPage();
    }

    /**
     * Saves the package and tool settings, then stores the work directory and the picker flag that
     * onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);


        save();
        saveDrawingTools();

        outState.putString("packWorkDir", pack.getWorkDir());
        if (imagePicker != null)
        {
            outState.putBoolean("imagePicker", true);
            imagePicker.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();


    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks the edit view to refresh what it shows each time the fragment resumes.
        editView.updateDisplay();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Only an edited package is handled. The user is told when a running recording is being
     * stopped, and the package is saved unless an explicit save just ran, in which case only the
     * flag is cleared.
     */
    @Override
    public void onStop()
    {
        if (editView.isEdited())
        {
            if (editView.isRecording())
            {
                TKEngine.toastMessage(getContext(), R.string.editor_hint_record_stop);
            }
            stop();

            if (noNeedSaveOnStop)
            {
                noNeedSaveOnStop = false;
            }
            else
            {
                save();
            }
        }
        super.onStop();
    }

    /**
     * Does the same stop-and-save as done, but leaves finishing to whoever calls it, and sets the
     * flag so the next onStop does not save again.
     */
    public void onBackPressed()
    {
        if (editView.isEdited())
        {
            stop();
            save();
            noNeedSaveOnStop = true;
        }
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }

    /**
     * Results are sent in this order: publisher, then ResImporter, then the crop activity when no
     * picker is active, and otherwise the active picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the publisher's result with RESULT_OK finishes the activity here, and it sets
        // noNeedSaveOnStop without saving first, so the onStop that follows skips its own save.
        if (requestCode == TKPublisher.REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                noNeedSaveOnStop = true;
                if (getActivity() != null)
                {
                    getActivity().finish();
                }
            }
        }
        else if (requestCode == ResImporter.REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String path = data.getStringExtra("imagePath");
                // The imported file is sent into the crop activity with the same settings the
                // picker uses. Its result returns here under CROP_IMAGE_ACTIVITY_REQUEST_CODE and
                // reaches eventSelectImage through the crop branch below.
                CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(new File(path)));
                builder.setMultiTouchEnabled(false).setCropShape(CropImageView.CropShape.RECTANGLE);
                builder.start(getActivity(), this);
            }
        }
        else if (imagePicker == null)
        {
            // crop activity result
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            {
                CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
                if (activityResult != null)
                {
                    eventSelectImage(activityResult.getUri());
                }
            }
        }
        else
        {
            imagePicker.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are passed to the picker, which asks for permissions while choosing
        // an image.
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
