/*
 * Opens a URL connection and decodes the response body into a Bitmap, closing the stream in a
 * finally block even when decoding throws; null comes back when no connection or stream was
 * obtained.
 */
package com.galrelin.common.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader {
	protected static InputStream openStream(String url) throws IOException {
		URL imageUrl = new URL(url);

		// setup the connection
		URLConnection conn = imageUrl.openConnection();
		InputStream is = null;
		if (conn != null) {
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
		}

		return is;
	}

	public static Bitmap loadBitmap(String url) throws IOException {
		InputStream is = openStream(url);

		Bitmap bmp = null;
		if (is != null) {
			try {
				// decodeStream returns null instead of throwing on bytes it cannot decode, so
				// callers must still check the result.
				bmp = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		}

		return bmp;
	}
}
