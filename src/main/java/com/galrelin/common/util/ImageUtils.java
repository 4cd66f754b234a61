/*
 * Turns drawables into bitmaps, and decodes images from a ContentResolver in two passes: the first
 * reads only the image size, which sets a power-of-two sample size, and the second decodes at that
 * size.
 */
package com.galrelin.common.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: drawables to bitmaps, and small sampled decodes of images behind content URIs.
 */
public class ImageUtils {

	/**
	 * A bitmap drawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (1x1 when it has none).
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		// Drawables without an intrinsic size report -1, so the floor of 1 keeps createBitmap from
		// getting a zero or negative size; setBounds below leaves the drawable's own bounds at
		// this size.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Decodes the image at uri with the largest power-of-two sample size that keeps it at least
	 * width x height, as ui/UriBitmapTask does for its views. Null when the image can't be read.
	 */
	public static Bitmap loadThumbnail(Uri uri, ContentResolver resolver, int width, int height) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream input = resolver.openInputStream(uri);
			if (input == null)
				return null;
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();

			int scale = 1;
			if (bounds.outHeight > height || bounds.outWidth > width) {
				int halfHeight = bounds.outHeight / 2;
				int halfWidth = bounds.outWidth / 2;
				// Doubling stops once either half dimension is no longer over the target:
				// 4000x3000 for 500x400 halves to 2000x1500; at scale 1 and 2 both halves stay
				// over the target, so scale doubles to 4, where 375 is not over 400, giving a
				// 1000x750 decode.
				while ((halfHeight / scale) > height && (halfWidth / scale) > width) {
					scale *= 2;
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			// The first stream was read for the bounds, so a fresh one is opened for the full
			// decode.
			input = resolver.openInputStream(uri);
			if (input == null)
				return null;
			Bitmap result = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return result;
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}
}
