/*
 * Loads image files into ImageViews, shrinks oversized photos into a 640x480 or 480x640 box, and
 * rotates photos in place, writing results as JPEG at quality 75. Every decode uses BitmapFactory,
 * and failures are logged through this package's own Log with the "nexts" tag instead of being
 * thrown. adjustImageSize writes a new file under Util.mPath, while rotatedImage overwrites its
 * input file. Both recycle bitmaps, so callers must not keep using the ones freed here.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {
	private static final String TAG = "nexts";
	/**
	 * The landscape and portrait boxes have the same area, 307200 pixels, and adjustImageSize uses
	 * that area as its single size threshold.
	 */
	public static final int MAX_IMAGE_LAND_WIDTH = 640;
	public static final int MAX_IMAGE_LAND_HEIGHT = 480;
	public static final int MAX_IMAGE_PORT_WIDTH = 480;
	public static final int MAX_IMAGE_PORT_HEIGHT = 640;

	public static void showImageByFile(String filename, ImageView imageView) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sample size 2 decodes at half width and half height, which is a quarter of the pixels;
		// if decoding fails, the null bitmap is still passed to the view.
		options.inSampleSize = 2; // 1/2
		Bitmap bm = BitmapFactory.decodeFile(filename, options);
		if (bm == null) {
			Log.e(TAG, "decode photo failed:" + filename);
		}
		imageView.setImageBitmap(bm);
	}

	public static void showImageByBitmap(Bitmap bm, ImageView imageView) {
		imageView.setImageBitmap(bm);
	}

	// resolves a content uri to the file path stored in its "_data" column
	public static String parseFileNameFromUri(Activity myActivity, Uri uri) {
		String s = "_data";
		String[] proj = { s };
		// managedQuery ties the cursor's lifetime to the activity, so it is not closed here; a uri
		// without a "_data" column makes getColumnIndexOrThrow throw.
		Cursor cursor = myActivity.managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(s);
		if (!cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	/**
	 * Returns the path of a resized copy, or the original path when decoding fails, when the
	 * half-size image is already within 307200 pixels, or when writing fails. For example, a
	 * 2592x1944 photo decodes at 1296x972, exceeds the limit and is scaled by about 0.494 to
	 * roughly 640x480; a 1024x768 photo decodes at 512x384 and is left alone.
	 */
	public static String adjustImageSize(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2; // 1/2
		Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
		if (bitmap == null) {
			Log.e(TAG, "decode photo failed:" + filename);
			return filename;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Log.i(TAG, "orginal photo size:" + width + "x" + height);
		if (width * height > MAX_IMAGE_LAND_WIDTH * MAX_IMAGE_LAND_HEIGHT) {
			int newWidth = MAX_IMAGE_LAND_WIDTH;
			int newHeight = MAX_IMAGE_LAND_HEIGHT;
			// Only a strictly taller image uses the portrait box; a square image uses the
			// landscape box.
			if (width < height) {
				newWidth = MAX_IMAGE_PORT_WIDTH;
				newHeight = MAX_IMAGE_PORT_HEIGHT;
			}
			// calculate the scale: one factor for both sides, so the photo fits the box and keeps
			// its proportions
			float scale = Math.min(((float) newWidth) / width, ((float) newHeight) / height);

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scale, scale);

			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);

			// save resized to another path
			String ext = filename.substring(filename.lastIndexOf('.'));
			// The last path segment must contain a '.', otherwise these substring calls throw
			// before the try block is reached; "a/b.jpg" becomes Util.mPath +
			// "/photo/b_resized.jpg".
			String newfilename = Util.mPath
					+ "/photo/"
					+ filename.substring(filename.lastIndexOf('/') + 1,
							filename.lastIndexOf('.')) + "_resized" + ext;
			Log.i(TAG, "orginal photo:" + filename + ","
					+ "resized:" + newfilename);

			OutputStream out = null;
			try {
				out = new FileOutputStream(newfilename);
				boolean ret = resizedBitmap.compress(
						Bitmap.CompressFormat.JPEG, 75, out);
				Log.i(TAG, "resizing to photo:" + newfilename + "," + ret);
				out.flush();
				out.close();
				return newfilename;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				// recycle the bitmap
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (resizedBitmap != null) {
					resizedBitmap.recycle();
				}
			}
		}
		return filename;
	}

	/**
	 * Decodes at full size, rotates by degrees, overwrites fileName with the result and returns
	 * the rotated bitmap; it returns null if decoding or writing fails. A 90-degree turn of a
	 * 640x480 image gives 480x640, and every call re-encodes the file as JPEG, which loses some
	 * quality.
	 */
	public static Bitmap rotatedImage(String fileName, int degrees) {
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		if (bitmap == null) {
			Log.e(TAG, "decode photo failed:" + fileName);
			return null;
		}
		Matrix matrix = new Matrix();

		matrix.postRotate(degrees);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			boolean ret = rotatedBitmap
					.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
			out.close();
			Log.i(TAG, "image rotated:" + ret + " with:" + degrees);
		} catch (Exception e) {
			e.printStackTrace();
			// the file on disk is not the rotated image
			return null;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return rotatedBitmap;
	}

	/**
	 * Drawables that are not a BitmapDrawable are only detached; recycling before detaching would
	 * leave the view holding a recycled bitmap that fails when drawn.
	 */
	public static void clearImage(ImageView imageView) {
		// detach the drawable first, then free its bitmap
		Drawable oldDrawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if (oldDrawable instanceof BitmapDrawable) {
			Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
			oldBitmap.recycle();
		}
	}
}
