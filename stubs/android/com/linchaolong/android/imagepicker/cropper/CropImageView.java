/*
 * Stand-in for the ImagePicker library (com.linchaolong.android.imagepicker and its cropper), which
 * no registry serves: only the members the app calls. ImagePicker starts a chooser for an image
 * (gallery, and the camera when its permission is granted) and, when cropping is on, hands the
 * picked image to CropImageActivity, which crops it centrally to the configured aspect ratio, size
 * and shape without interactive UI and gives back the cropped file's Uri.
 */
package com.linchaolong.android.imagepicker.cropper;

/** The crop view's settings; only its shape is used here. */
public class CropImageView {
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
