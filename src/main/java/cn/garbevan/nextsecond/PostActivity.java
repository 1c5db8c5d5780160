/*
 * Composes and sends a question made of the typed text, an optional gallery photo resized by
 * ImageUtils, and the latest location fix. The location helper started in onCreate writes each fix
 * into mLocation until onDestroy stops it, and a gallery result replaces mPhotoFile; pressing send
 * reads both at that moment. PostTask sends off the main thread and disables the send button while
 * the request is out. On success it closes the screen; on failure it re-enables the button so the
 * user can retry.
 */
package cn.garbevan.nextsecond;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garbevan.common.BaiduLocationHelper;
import cn.garbevan.common.ImageUtils;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

import com.baidu.location.BDLocation;

/**
 * Composes a question in the category given as title: the text, an optional photo from the
 * gallery and the device's location, sent through TheApplication.post.
 */
public class PostActivity extends MyActivity {
	private static final int REQUEST_PHOTO = 1;

	private EditText mContentView;
	private ImageView mPhotoView;
	private TextView mLocationView;
	private String mPhotoFile = null;
	/**
	 * Holds the latest fix from the network or GPS, whichever arrived last. It is null until one
	 * arrives, and post then sends no coordinates.
	 */
	private BDLocation mLocation = null;
	private BaiduLocationHelper mBaiduLocationHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		init();
		enableThirdButton(true, R.string.send);

		mContentView = (EditText) findViewById(R.id.content);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mLocationView = (TextView) findViewById(R.id.location_info);
		findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PHOTO);
			}
		});
		// Location updates start here with GPS on. They arrive in MyLocationHelper's handlers,
		// which write mLocation and the location text.
		mBaiduLocationHelper = new MyLocationHelper(this, true);
	}

	@Override
	protected void onDestroy() {
		mBaiduLocationHelper.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or an empty result leaves any earlier photo in place.
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// The picked content URI is turned into a file path and resized. mPhotoFile keeps the
			// resized file's path, which is the file that gets uploaded.
			mPhotoFile = ImageUtils.adjustImageSize(ImageUtils.parseFileNameFromUri(this, uri));
			ImageUtils.showImageByFile(mPhotoFile, mPhotoView);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onThirdButtonClicked() {
		String content = mContentView.getText().toString();
		// Whitespace does not count: " a " trims to one character and is refused, while "ab" is
		// sent untrimmed.
		if (content.trim().length() < 2) {
			Util.toast(this, R.string.content_too_short, Toast.LENGTH_SHORT, Gravity.TOP);
		} else {
			new PostTask().execute(content);
		}
		super.onThirdButtonClicked();
	}

	class PostTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Disabling send first keeps a second tap from starting a duplicate post while this
			// one waits.
			enableThirdButton(false, 0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the main thread because post can block for up to 30 seconds. A parent id of
			// -1 marks the post as a question rather than a reply.
			return mApp.post(mTitle, params[0], -1, mPhotoFile, mLocation);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				Util.toast(PostActivity.this, R.string.post_success, Toast.LENGTH_SHORT, Gravity.TOP);
				finish();
			} else {
				Util.toast(PostActivity.this, R.string.post_failed, Toast.LENGTH_SHORT, Gravity.TOP);
				enableThirdButton(true, R.string.send);
			}
		}
	}

	class MyLocationHelper extends BaiduLocationHelper {

		public MyLocationHelper(Context c, boolean gps) {
			super(c, gps);
		}

		@Override
		protected void handleNetworkLocation(BDLocation location) {
			// Only network fixes update the visible text, filling the where string with the
			// address and accuracy radius. GPS fixes change mLocation without touching the text.
			mLocation = location;
			mLocationView.setText(String.format(getString(R.string.where), location.getAddrStr(),
					location.getRadius()));
		}

		@Override
		protected void handleGPSLocation(BDLocation location) {
			mLocation = location;
		}

		@Override
		protected void handlePOILocation(BDLocation poiLocation) {
		}
	}
}
