package com.elvirix.awesome.android.gui.chat;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifUtils {

	/**
	 * Turns a decoded image upright by the EXIF orientation of its file. A null bitmap, a file
	 * without EXIF data or an unreadable file leaves the bitmap as it is.
	 */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) return null;
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Log.w("ExifUtils", "no EXIF data in " + path + " " + e);
			return bitmap;
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(270);
			break;
		default:
			return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}
}
