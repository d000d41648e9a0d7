package com.selravan.plus360admin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

	private Context context;

	public BitmapHelper(Context context) {
		this.context = context;
	}

	/**
	 * Loads a potentially pre-scaled version (to save memory) of a bitmap from
	 * the provided image file.
	 * 
	 * @param pictureUri
	 * @param scaleToWidth
	 *            - Desired width. If <= 0 no scaling.
	 * @param scaleToHeight
	 *            - Desired height. If <= 0 no scaling.
	 * @return bitmap
	 */
	public Bitmap loadBitmapFromUri(Uri pictureUri, float scaleToWidth,
			float scaleToHeight) throws IOException {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth/outHeight without allocating pixel memory.
		options.inJustDecodeBounds = true;
		try (InputStream bounds = context.getContentResolver()
				.openInputStream(pictureUri)) {
			BitmapFactory.decodeStream(bounds, null, options);
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, scaleToWidth,
				scaleToHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The URI is opened a second time because the first decode consumed its stream.
		try (InputStream pixels = context.getContentResolver()
				.openInputStream(pictureUri)) {
			return BitmapFactory.decodeStream(pixels, null, options);
		}
	}

	/**
	 * Loads a potentially pre-scaled version (to save memory) of a bitmap from
	 * the provided image file.
	 * 
	 * @param picturePath
	 * @param scaleToWidth
	 *            - Desired width. If <= 0 no scaling.
	 * @param scaleToHeight
	 *            - Desired height. If <= 0 no scaling.
	 * @return bitmap
	 */
	public Bitmap loadBitmapFromPath(String picturePath, float scaleToWidth,
			float scaleToHeight) throws IOException {

		File pictureFile = new File(picturePath);

		// The path is wrapped as a file Uri so it goes through the same content-resolver decode.
		return loadBitmapFromUri(Uri.fromFile(pictureFile), scaleToWidth,
				scaleToHeight);
	}

	/**
	 * Calculate an inSampleSize for use in a BitmapFactory.Options object when
	 * decoding bitmaps, using the specified width and height.
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			float reqWidth, float reqHeight) {

		// Raw height and width of image
		final float height = options.outHeight;
		final float width = options.outWidth;
		int inSampleSize = 1;

		// Height takes priority; width is only considered when the height fits or reqHeight is not
		// positive.
		if (height > reqHeight && reqHeight > 0) {

			// Calculate ratio of height to requested height
			final int heightRatio = Math.round(height
					/ reqHeight);

			// The rounded ratio is lowered to the power of two at or below it: 3000/800 rounds to
			// 4 and stays 4, 1000/400 rounds to 3 and becomes 2.
			inSampleSize = heightRatio;
		}

		else if (width > reqWidth && reqWidth > 0) {

			// Calculate ratio of width to requested width
			final int widthRatio = Math.round(width / reqWidth);

			inSampleSize = widthRatio;
		}

		// Convert into a power of 2.
		return (int) Math.pow(2,
				Math.floor(Math.log(inSampleSize) / Math.log(2)));
	}

}
