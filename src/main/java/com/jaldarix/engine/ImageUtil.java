/*
 * Bitmap helpers: snapshot a laid-out view, write a bitmap to a path as JPEG or lossless PNG,
 * decode bitmaps from files or assets, and decode large files downsampled. Failures while writing
 * or opening an asset print the stack trace and return false or null instead of throwing.
 */
package com.jaldarix.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * Draws the view into a bitmap of its own size; null while it has no size.
	 */
	public static Bitmap createBitmapFromView(View view) {
		// A view that is not yet laid out has zero size, and createBitmap rejects a zero
		// dimension.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static boolean saveBitmapToJPG(Bitmap bitmap, int quality, String path) {
		return save(bitmap, Bitmap.CompressFormat.JPEG, quality, path);
	}

	public static boolean saveBitmapToLocal(Bitmap bitmap, String path) {
		return save(bitmap, Bitmap.CompressFormat.PNG, 100, path);
	}

	private static boolean save(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap getImageBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap loadImageFromAssetsFile(String name, Context context) {
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the file at the largest power-of-two reduction that still covers reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass: fill outWidth and outHeight without allocating any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A size of zero or less means the file is missing or is not a decodable image.
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		int sample = 1;
		// Example: a 4000x3000 file asked for at 1000x700 gives sample 4 (1000x750), because 8
		// would give 500x375, below the request.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		// This must be cleared, or the second decodeFile would again return only bounds and no
		// bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
