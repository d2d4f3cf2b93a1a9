/*
 * Static helpers for chat attachments: formatting timestamps relative to today, decoding and
 * downscaling images, building preview bitmaps for files, and building storage paths. getPreview
 * asks the platform for thumbnails on Android Q and later, and decodes locally on older versions.
 * If no thumbnail results, it falls back to the branded attachment icon or to the icon of the
 * first app that can view the file type, then scales the result with resize. Bitmaps passed to
 * resize or scaleAndCrop can be recycled, so callers should keep only the returned bitmap.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageUtils {
	
	/**
	 * A null date gives an empty string.
	 */
	public static String getFormattedDate(Date date) {
		if (date == null) return "";
		return getFormattedDate(date.getTime());
	}
	
	/**
	 * The three formats serve the cases in getFormattedDate: short date and time for other years,
	 * day, month and 24-hour time for earlier days this year, and time alone for today.
	 */
	private static final DateFormat fullDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final DateFormat dayTimeFormat = new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
	private static final DateFormat timeOnlyFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
	
	public static String getFormattedDate(long timeStamp) {
		
		Calendar now = Calendar.getInstance();
		Calendar began = Calendar.getInstance();
		began.setTimeInMillis(timeStamp);
		 
		// Today is detected by matching year, month and day of month against the current local
		// calendar.
		if (now.get(Calendar.YEAR) == began.get(Calendar.YEAR)) {
			if(now.get(Calendar.MONTH) == began.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == began.get(Calendar.DAY_OF_MONTH)) {
				return timeOnlyFormat.format(new Date(timeStamp));
			}
            return dayTimeFormat.format(new Date(timeStamp));
        }
        return fullDateFormat.format(new Date(timeStamp));
    }
	
	/**
	 * The first decode only reads the dimensions. The file is then fully decoded and fitted into a
	 * box of the scaled size, so 4000x3000 with factor 0.25 targets 1000x750. Running out of
	 * memory returns null.
	 */
	public static Bitmap resize(String path, float factor) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		
		int width = opt.outWidth, height = opt.outHeight;
		try {
			return resize(BitmapFactory.decodeFile(path), (int) (width * factor), (int) (height * factor));
		} catch(OutOfMemoryError err) {
			return null;
		}
	}
	
	/**
	 * If the box is wider than tall, its height is kept and the width follows the image's aspect
	 * ratio. Otherwise its width is kept and the height is derived. Example: 1200x800 into 300x300
	 * gives ratioMax 1, so the width stays 300 and the height becomes 300/1.5 = 200. A
	 * non-positive bound returns the input untouched.
	 */
	public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
		if (maxHeight > 0 && maxWidth > 0) {
			
			int width = image.getWidth();
			int height = image.getHeight();
			
			int realWidth = maxWidth, realHeight = maxHeight;
			
			float ratioBitmap = (float) width / (float) height;
			float ratioMax = (float) maxWidth / (float) maxHeight;

			if (ratioMax > 1) realWidth = (int) ((float) maxHeight * ratioBitmap);
			else realHeight = (int) ((float) maxWidth / ratioBitmap);

			try {
				Bitmap newBitmap = Bitmap.createScaledBitmap(image, realWidth, realHeight, true);
				// createScaledBitmap can return the same object, so the input is recycled only
				// when a new bitmap was made. On out-of-memory the original is returned instead.
				if (newBitmap != image)
					image.recycle();
				return newBitmap;
			} catch(OutOfMemoryError err) {
				return image;
			}
		} else {
			return image;
		}
	}
	
	/**
	 * Halves the bounds until both fit, doubling the sample size each time. For example, 4000x3000
	 * into 1024x1024 goes to 2000x1500 and then 1000x750, giving a scale of 4. The decoded bitmap
	 * then passes through ExifUtils.rotateBitmap with its path.
	 */
	public static Bitmap resize(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		
		int width = opt.outWidth, height = opt.outHeight;
		int scale = 1;
		while (width > maxWidth || height > maxHeight) {
			width = width / 2;
			height = height / 2;
			scale = scale * 2;
		}

		BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
		decodeOpt.inSampleSize = scale;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOpt);
		bitmap = ExifUtils.rotateBitmap(path, bitmap);
		return bitmap;
	}
	
	public static String getFileType(String filePath) {
		// The MIME type is guessed from the file name's extension alone; an unknown extension
		// yields null, which disables the image, video and audio branches elsewhere.
		return URLConnection.guessContentTypeFromName(filePath);
	}
	
	public static Bitmap getPreview(Context context, File file, int size, Uri uri) {
		Bitmap bitmap = null;
		String type = getFileType(file.getName());
		
		if (type != null) {
			// On Q and later, image thumbnails come from the content resolver via the uri, and
			// video thumbnails come from the File. Any exception here logs and returns null,
			// skipping the icon fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Platform supports thumbnails
				try {
					if (type.startsWith("image")) {
						// Image
						ContentResolver contentResolver = PTTService.getInstance().getApplicationContext().getContentResolver();
						bitmap = contentResolver.loadThumbnail(uri, new Size(size, size), null);
					} else if (type.startsWith("video")) {
						// Video
						bitmap = ThumbnailUtils.createVideoThumbnail(file, new Size(size, size), null);
					}					
				}
				catch (Exception e) {
					Log.e("MessageUtils", "Failed to load thumbnail for image " + file.getAbsolutePath() + " uri " + uri + " exception " + e);
					return null;
				}						
			} else {
				// Before Q, a preview is built only for files that exist locally: images through
				// resize(path, size, size), videos through ThumbnailUtils.
				if (file.exists()) {

					if (type.startsWith("image")) {
						// Image
						bitmap = resize(file.getAbsolutePath(), size, size);
					} else if (type.startsWith("video")) {
						// Video
						bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), 1);
					}					
				}				
			}
		}
		
		// The fallback starts with the branded attachment bitmap. When the type is known, it is
		// replaced by the icon of the first activity that resolves ACTION_VIEW for the file.
		if (bitmap == null) {
			// Now look for a resolving app
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_branded_attachment);
			if (type != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), type);
				PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
				if ((list != null) && list.size() > 0) {
					// just assume the found icon
					Drawable drawable = list.get(0).loadIcon(packageManager);
					// Adaptive icons are flattened by drawing background and foreground as layers
					// into a bitmap of intrinsic size. BitmapDrawables give their bitmap directly.
					// Other drawables are drawn only if they have a positive intrinsic size;
					// otherwise the attachment bitmap stays.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
						Drawable[] layers = new Drawable[2];
						layers[0] = ((AdaptiveIconDrawable)drawable).getBackground();
						layers[1] = ((AdaptiveIconDrawable)drawable).getForeground();
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						bitmap =  Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						layerDrawable.draw(canvas);
					} else if (drawable instanceof BitmapDrawable) {
						bitmap = ((BitmapDrawable)drawable).getBitmap();					
					} else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
						bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						drawable.draw(canvas);
					}
				}
			}
			if (bitmap == null) {
				return null;
			} else {
				// size becomes the icon's larger side, so a 192x192 icon is fitted into a 192 box
				// and keeps its own size instead of the requested one.
				size = Math.max(bitmap.getHeight(), bitmap.getWidth());
			}
		}
		return resize(bitmap, size, size);
	}
	
	public static Bitmap getPreview(Context context, Uri uri, int size) {
		// Resolves the uri to a File through FileUtils and passes both on, since the Q path uses
		// the uri and the older path uses the file.
		return getPreview(context, FileUtils.getFile(context, uri), size, uri);
	}
	
	/**
	 * Returns the smaller side, so 640x480 gives 480.
	 */
	public static int getSquareCropDimensionForBitmap(Bitmap bitmap)
	{
	 //use the smallest dimension of the image to crop to
	 return Math.min(bitmap.getWidth(), bitmap.getHeight());
	}
	
	public static Bitmap scaleAndCrop(Bitmap bitmap, int size) {
		// Scales and center-crops to size by size; OPTIONS_RECYCLE_INPUT recycles the passed
		// bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
	
	/**
	 * Picks the app-specific external directory from the MIME type: Pictures, Movies or Music,
	 * otherwise the base external files directory. filePath is then appended after a slash, so
	 * "clip.mp4" lands in the Movies directory.
	 */
	public static String getPublicPath(Context context, String filePath) {

		String type = MessageUtils.getFileType(filePath);
		File contextDir = context.getExternalFilesDir(null);
		String filesBaseDir = contextDir.getAbsolutePath();
		String directoryName = filesBaseDir;
		if (type != null) {
			if (type.startsWith("image")) {
				// Image
				directoryName = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			} else if (type.startsWith("video")) {
				// Video
				directoryName = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			} else if (type.startsWith("audio")) {
				// Audio
				directoryName = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			}
		}
		directoryName += "/" + filePath;
		return directoryName;
	}
	
	public static String getPrivatePath(String filePath) {
		// Builds the path under the device's data directory from Environment, not under an
		// app-specific directory.
		String filesBaseDir = Environment.getDataDirectory().getAbsolutePath();
		filePath = filesBaseDir + "/" + filePath;
		return filePath;
	}
}
