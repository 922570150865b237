/*
 * Stand-in for the ImagePicker library (com.linchaolong.android.imagepicker and its cropper), which
 * no registry serves: only the members the app calls. ImagePicker starts a chooser for an image
 * (gallery, and the camera when its permission is granted) and, when cropping is on, hands the
 * picked image to CropImageActivity, which crops it centrally to the configured aspect ratio, size
 * and shape without interactive UI and gives back the cropped file's Uri.
 */
package com.linchaolong.android.imagepicker.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source image at once and finishes: the largest central part with the aspect ratio,
 * scaled to fit the requested size, masked to an oval for OVAL (PNG, transparent outside) or kept
 * whole (JPEG). RESULT_OK carries the file's Uri; RESULT_CANCELED means the image was unreadable.
 */
public class CropImageActivity extends Activity {
    private static final int MAX_DECODE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri out = crop(getIntent());
        if (out != null) {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, out));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Intent in) {
        Bitmap source = decode((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE));
        if (source == null) {
            return null;
        }
        boolean oval = CropImageView.CropShape.OVAL.name().equals(in.getStringExtra(CropImage.EXTRA_SHAPE));
        int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int reqW = in.getIntExtra(CropImage.EXTRA_WIDTH, 0), reqH = in.getIntExtra(CropImage.EXTRA_HEIGHT, 0);

        int w = source.getWidth(), h = source.getHeight();
        int cw = w, ch = h;
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax) {
                cw = Math.max(1, h * ax / ay);
            } else {
                ch = Math.max(1, w * ay / ax);
            }
        }
        int ow = cw, oh = ch;
        if (reqW > 0 && reqH > 0) {
            float scale = Math.min((float) reqW / cw, (float) reqH / ch);
            ow = Math.max(1, Math.round(cw * scale));
            oh = Math.max(1, Math.round(ch * scale));
        }
        Bitmap result = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
        result = Bitmap.createScaledBitmap(result, ow, oh, true);
        if (oval) {
            // Clears every pixel outside the ellipse that fills the image.
            result = result.copy(Bitmap.Config.ARGB_8888, true);
            result.setHasAlpha(true);
            int[] pixels = new int[ow * oh];
            result.getPixels(pixels, 0, ow, 0, 0, ow, oh);
            float rx = ow / 2f, ry = oh / 2f;
            for (int y = 0; y < oh; y++) {
                for (int x = 0; x < ow; x++) {
                    float dx = (x + 0.5f - rx) / rx, dy = (y + 0.5f - ry) / ry;
                    if (dx * dx + dy * dy > 1f) pixels[y * ow + x] = Color.TRANSPARENT;
                }
            }
            result.setPixels(pixels, 0, ow, 0, 0, ow, oh);
        }

        File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + (oval ? ".png" : ".jpg"));
        try (OutputStream os = new FileOutputStream(file)) {
            result.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /** Decodes the image, halving it while a side stays above MAX_DECODE_SIDE. */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
