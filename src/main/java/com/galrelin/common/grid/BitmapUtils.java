/*
 * Creates ARGB_8888 bitmaps for chart drawing, either fresh or shared through a static map keyed
 * by name.
 */
package com.galrelin.common.grid;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps for the chart renderers. A bitmap made under a key is kept and handed out again for the
 * same key while its size still fits, so a list row that redraws its chart reuses one bitmap.
 */
public class BitmapUtils {

	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static Bitmap createBitmap(int width, int height) {
		// Sizes are raised to at least 1 because Bitmap.createBitmap rejects zero or negative
		// sizes, which views report before layout.
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
	}

	/**
	 * The map is static, hence synchronized. A reused bitmap still holds its earlier drawing, and
	 * the size test uses the same clamp, so a 0 by 0 request matches a cached 1 by 1.
	 */
	public static synchronized Bitmap createBitmap(int width, int height, String cacheKey) {
		Bitmap bitmap = cache.get(cacheKey);
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != Math.max(1, width)
				|| bitmap.getHeight() != Math.max(1, height)) {
			bitmap = createBitmap(width, height);
			cache.put(cacheKey, bitmap);
		}
		return bitmap;
	}
}
