/*
 * Decodes an image from a content Uri on the AsyncTask worker thread and shows it in an ImageView
 * on the UI thread, downsampling by a power of two so the bitmap is not much larger than the view.
 * doInBackground hands its arguments to decodeBitmap, and onPostExecute passes the result to
 * showBitmap, which ignores null. The task must be executed with exactly one Uri.
 */
package com.galrelin.common.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

	private ContentResolver resolver;
	private ImageView imageView;
	
	public UriBitmapTask(ImageView imageView, ContentResolver resolver){
		this.imageView = imageView;
		this.resolver = resolver;
	}

	/**
	 * Any argument count other than one returns null. The method then polls every millisecond
	 * until the view has a nonzero width, because the sample size depends on the view's laid-out
	 * size; an interrupt aborts with null.
	 */
	protected Bitmap decodeBitmap(Uri... uri) {
		Bitmap result = null;

		if (uri == null || uri.length != 1) return null;
		Uri imageUri = uri[0];
		// wait until the view has been laid out, or until the task is interrupted
		while(imageView.getWidth() == 0) try{
			Thread.sleep(1);
		} catch(InterruptedException ex){ return null; }

		int imgWidth = imageView.getWidth();
		int imgHeight = imageView.getHeight();
		try {
			InputStream input = resolver.openInputStream(imageUri);
			
		    // The first pass reads only the image dimensions and consumes the stream, which is why
		    // the stream is reopened before the real decode.
		    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options(); 
		    onlyBoundsOptions.inJustDecodeBounds = true; 
		    
		    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		    input.close();
			input = resolver.openInputStream(imageUri);

		    int originalWidth = onlyBoundsOptions.outWidth; 
		    int originalHeight = onlyBoundsOptions.outHeight; 
		    
			// Doubles the scale while both halved dimensions, divided by the scale, still exceed
			// the view. Example: a 4000x3000 image and a 500x400 view give halves 2000x1500; scale
			// 2 and then 4 pass, and at 4 the check 500>500 fails, so the image decodes at
			// 1000x750.
			int desiredScale = 1;
			if(originalHeight>imgHeight || originalWidth>imgWidth){ 
				int halfHeight = originalHeight/2;
				int halfWidth = originalWidth/2;
				while((halfHeight/desiredScale)>imgHeight && (halfWidth/desiredScale)>imgWidth){
					desiredScale *= 2;
				}
			} 

		    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
		    bitmapOptions.inSampleSize = desiredScale; 
			bitmapOptions.inJustDecodeBounds = false; 
		    result = BitmapFactory.decodeStream(input, null, bitmapOptions);
			if (input != null){
				input.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	protected void showBitmap(Bitmap bitmap){
		if (bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
	}
	
	@Override
	protected Bitmap doInBackground(Uri... uri) {
		return decodeBitmap(uri);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}



}
