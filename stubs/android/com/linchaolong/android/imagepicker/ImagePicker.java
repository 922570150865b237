/*
 * Stand-in for the ImagePicker library (com.linchaolong.android.imagepicker and its cropper), which
 * no registry serves: only the members the app calls. ImagePicker starts a chooser for an image
 * (gallery, and the camera when its permission is granted) and, when cropping is on, hands the
 * picked image to CropImageActivity, which crops it centrally to the configured aspect ratio, size
 * and shape without interactive UI and gives back the cropped file's Uri.
 */
package com.linchaolong.android.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.linchaolong.android.imagepicker.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImagePicker {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 2011;
    private static final String STATE_TITLE = "ImagePicker.title";
    private static final String STATE_CROP = "ImagePicker.cropImage";

    /** What the app hears: the picked image, the cropped image, the crop settings, a denial. */
    public static abstract class Callback {
        public abstract void onPickImage(Uri imageUri);

        public void onCropImage(Uri imageUri) {
        }

        public void cropConfig(CropImage.ActivityBuilder builder) {
        }

        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
        }
    }

    private CharSequence mTitle;
    private boolean mCropImage;
    private Callback mCallback;

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setCropImage(boolean cropImage) {
        mCropImage = cropImage;
    }

    /** Asks for the camera first when it is not granted; the chooser follows the answer. */
    public void startChooser(Fragment fragment, Callback callback) {
        mCallback = callback;
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startChooserIntent(fragment, true);
        } else {
            fragment.requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    private void startChooserIntent(Fragment fragment, boolean withCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, mTitle);
        if (withCamera) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        fragment.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** Without the camera the chooser still offers the gallery. */
    public void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            mCallback.onPermissionDenied(requestCode, permissions, grantResults);
        }
        startChooserIntent(fragment, granted);
    }

    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            Uri uri = data.getData();
            if (uri == null) {
                // The camera, asked for no file, returns a small bitmap.
                uri = saveCameraBitmap(fragment.getContext(), (Bitmap) data.getParcelableExtra("data"));
                if (uri == null) {
                    return;
                }
            }
            mCallback.onPickImage(uri);
            if (mCropImage) {
                CropImage.ActivityBuilder builder = CropImage.activity(uri);
                mCallback.cropConfig(builder);
                builder.start(fragment.getContext(), fragment);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (result != null) {
                mCallback.onCropImage(result.getUri());
            }
        }
    }

    private static Uri saveCameraBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), "camera" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence(STATE_TITLE, mTitle);
        outState.putBoolean(STATE_CROP, mCropImage);
    }

    public void onViewStateRestored(Bundle savedInstanceState, Callback callback) {
        mCallback = callback;
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getCharSequence(STATE_TITLE);
            mCropImage = savedInstanceState.getBoolean(STATE_CROP);
        }
    }
}
