/*
 * Shows the photo whose URL comes from the intent. A placeholder drawable is shown while a
 * background task fetches the bitmap, and the result is then set on the image view.
 */
package cn.garbevan.nextsecond;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import cn.garbevan.common.AsyncTaskEx;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

public class ViewPhotoActivity extends MyActivity {
	public static final String KEY_PHOTOURI = "PHOTO_URI";
	private ImageView mPhoto;
	Bitmap mBitmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_photo);
		// May be null if the extra is missing; it is passed to the task unchanged.
		String url = getIntent().getStringExtra(KEY_PHOTOURI);
		mPhoto = (ImageView)findViewById(R.id.photo);
		LoadPicBackendTask task = new LoadPicBackendTask();
		task.execute(url);
	}
	@Override
	protected void finalize() throws Throwable {
		if (mBitmap!=null){
			mBitmap.recycle();
		}	
		super.finalize();
	}
	public class LoadPicBackendTask extends AsyncTaskEx<String, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the UI thread. The bitmap is also kept in mBitmap so that finalize can
			// recycle it.
			Bitmap bitmap = Util.ImageURL2BMP(params[0]);
			mBitmap = bitmap;
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			mPhoto.setImageBitmap(result);
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			// Shows the loading drawable until onPostExecute sets the fetched bitmap.
			mPhoto.setImageResource(R.drawable.loading);
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
	}

}
