/*
 * Stand-in for the ImagePicker library (com.linchaolong.android.imagepicker and its cropper), which
 * no registry serves: only the members the app calls. ImagePicker starts a chooser for an image
 * (gallery, and the camera when its permission is granted) and, when cropping is on, hands the
 * picked image to CropImageActivity, which crops it centrally to the configured aspect ratio, size
 * and shape without interactive UI and gives back the cropped file's Uri.
 */
package com.linchaolong.android.imagepicker.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_SHAPE = "CROP_IMAGE_EXTRA_SHAPE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
    static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop's result from the data CropImageActivity sent back, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data == null ? null : (Uri) data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new ActivityResult(uri);
    }

    /** Settings of one crop; a ratio or size of 0 leaves it free. */
    public static final class ActivityBuilder {
        private final Uri mSource;
        private CropImageView.CropShape mShape = CropImageView.CropShape.RECTANGLE;
        private int mAspectX, mAspectY, mWidth, mHeight;

        ActivityBuilder(Uri source) {
            mSource = source;
        }

        /** The crop has no interactive UI, so there is nothing to touch. */
        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            mShape = shape;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            mAspectX = x;
            mAspectY = y;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        /** Starts CropImageActivity for the fragment; its result comes with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_SHAPE, mShape.name());
            intent.putExtra(EXTRA_ASPECT_X, mAspectX);
            intent.putExtra(EXTRA_ASPECT_Y, mAspectY);
            intent.putExtra(EXTRA_WIDTH, mWidth);
            intent.putExtra(EXTRA_HEIGHT, mHeight);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /** The cropped image's file. */
        public Uri getUri() {
            return mUri;
        }
    }
}
