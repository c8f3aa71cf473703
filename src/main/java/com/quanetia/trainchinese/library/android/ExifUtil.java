/*
 * Reads the EXIF orientation tag from the photo's file and applies the matching rotation or
 * mirroring to the bitmap through a Matrix, returning the input bitmap unchanged whenever the tag
 * cannot be read or calls for no change.
 */
package com.quanetia.trainchinese.library.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a photo upright by the orientation its camera wrote into the file's EXIF data.
 */
public class ExifUtil {

	/** The bitmap as it should be seen; the same bitmap when the file is unknown or says nothing. */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		if (path == null || bitmap == null)
			return bitmap;
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		// For example, ROTATE_90 on a 4000×3000 bitmap yields a 3000×4000 one. TRANSPOSE and
		// TRANSVERSE rotate and then mirror horizontally. NORMAL, UNDEFINED and unknown values
		// fall to default.
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
		case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
		default: return bitmap;
		}
		// filter true smooths the pixels of the transformed image.
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The input is recycled once a new bitmap exists, so callers must use only the returned
		// bitmap afterwards.
		if (upright != bitmap)
			bitmap.recycle();
		return upright;
	}
}
