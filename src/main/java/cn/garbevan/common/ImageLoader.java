/*
 * Every DisplayImage call records the URL the view now wants in sWanted and shows a cached bitmap
 * at once if there is one. Otherwise it shows the loading picture and starts a LoadTask on the
 * AsyncTaskEx pool. The task tries the disk file and then the network, and fills both caches. Back
 * on the main thread it sets the bitmap only if the view still wants the same URL and still shows
 * that task's loading drawable, so a stale task for a recycled view changes nothing.
 */
package cn.garbevan.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.garbevan.nextsecond.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

/**
 * Shows a picture from a URL in an ImageView: R.drawable.loading first, the bitmap when it has
 * been loaded in the background. Rows are recycled, so the bitmap is set only if the view still
 * wants that URL. With cache on, bitmaps are kept in memory (shared by all loaders) and on disk
 * under Util.mPath + "/photo/cache", file name the MD5 of the URL.
 */
public class ImageLoader {
	/**
	 * Sized in bytes as an eighth of the heap limit; for example, a 256 MB limit gives a 32 MB
	 * cache. The min keeps the int cast from overflowing.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts bitmap bytes so entries are measured in the same unit as the limit.
			return value.getByteCount();
		}
	};

	/** The URL each view wants now; only touched on the main thread. */
	private static final WeakHashMap<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	/**
	 * With false, neither the memory cache nor the disk file is read or written, so every display
	 * downloads again.
	 */
	private boolean mCache;

	public ImageLoader(Context context, boolean cache) {
		mCache = cache;
	}

	public void DisplayImage(String url, ImageView imageView) {
		// Recorded before the early return, so an older task for this view finds a different URL
		// and leaves the view alone.
		sWanted.put(imageView, url);
		if (mCache) {
			Bitmap bitmap = sMemoryCache.get(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		imageView.setImageResource(R.drawable.loading);
		// The drawable the view holds right after setImageResource is passed in, so onPostExecute
		// can check by identity that nothing has replaced it since.
		new LoadTask(imageView, url, imageView.getDrawable()).execute(url);
	}

	private File cacheFile(String url) {
		return new File(Util.mPath + "/photo/cache", md5(url));
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, so the file name is always 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Used only if the platform has no MD5; the name is then the decimal hash code.
			return String.valueOf(s.hashCode());
		}
	}

	private class LoadTask extends AsyncTaskEx<String, Void, Bitmap> {
		private ImageView mImageView;
		private String mUrl;
		private Drawable mLoading;

		LoadTask(ImageView imageView, String url, Drawable loading) {
			mImageView = imageView;
			mUrl = url;
			mLoading = loading;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = null;
			File file = null;
			if (mCache) {
				file = cacheFile(url);
				if (file.exists()) {
					// A missing or undecodable file leaves bitmap null, so the code falls through
					// to a download.
					bitmap = BitmapFactory.decodeFile(file.getPath());
				}
			}
			if (bitmap == null) {
				bitmap = Util.ImageURL2BMP(url);
				if (bitmap != null && file != null) {
					file.getParentFile().mkdirs();
					// Written aside and renamed, so a loader of the same URL never reads a half-written file.
					File part = null;
					try {
						part = File.createTempFile(file.getName(), ".part", file.getParentFile());
						FileOutputStream out = new FileOutputStream(part);
						try {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} finally {
							out.close();
						}
						part.renameTo(file);
					} catch (IOException e) {
						e.printStackTrace();
						if (part != null)
							part.delete();
					}
				}
			}
			// Both disk and network results go into memory, so the next DisplayImage for this URL
			// needs no task.
			if (bitmap != null && mCache) {
				sMemoryCache.put(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A recycled view may have been given another picture without this loader, so the
			// view must also still show the loading picture this task put there.
			if (mUrl.equals(sWanted.get(mImageView)) && mImageView.getDrawable() == mLoading) {
				// Cleared once served, so no later task can act on this view until DisplayImage
				// asks again.
				sWanted.remove(mImageView);
				if (result != null) {
					mImageView.setImageBitmap(result);
				} else {
					// A failed load clears the loading picture rather than leaving it up.
					mImageView.setImageDrawable(null);
				}
			}
		}
	}
}
