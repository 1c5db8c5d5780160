/*
 * Fills a lawyer profile screen either from a JSON string passed in the intent or, when only a
 * user id is given, from an MQTT request run on an AsyncTask. MQTT replies arrive in
 * MyDataCallBack, which posts numbered messages to mHandler, and MyHandlerCallBack copies the
 * bundle into the views. When the profile has "cnlat"/"cnlng", a MyLocationHelper is created, and
 * each location fix it reports becomes a distance text. On both paths, initCallButton runs after
 * the mobile view is filled, because it reads the number back from that view.
 */
package cn.garbevan.nextsecond;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garbevan.common.BaiduLocationHelper;
import cn.garbevan.common.Log;
import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

import com.baidu.location.BDLocation;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class LawyerInfoActivity extends MyActivity {

	/**
	 * Comes from the JSON "userid" or the KEY_USER_ID extra, defaulting to -1 when that extra has
	 * no int value, and is sent as "userid" in the MQTT request.
	 */
	private int mUserId;

	private TextView mLawyerCertView, mLawFirmView;
	private TextView mAddressView, mProvinceView, mCityView;
	private TextView mEmailView, mUserNameView;
	private TextView mMobileView, mQQView;
	private TextView mLawyerReputationView, mLawyerQuestionsView,
			mLawyerAnswersView, mLawyerSpecialitiesView;
	private View mLawyerCertPanel, mDistancePanel;
	private TextView mDistanceView;
	private Button mCallButton;
	/**
	 * Profile coordinates; both location callbacks measure the distance from the device fix to
	 * this point.
	 */
	private double mLastMapLat, mLastMapLng;

	public static final String KEY_USER_ID = "USER_ID";
	public static final String KEY_DATA = "DATA";

	/**
	 * Created at most once, and only when the profile has both coordinates, so a non-null value is
	 * what onDestroy stops.
	 */
	BaiduLocationHelper mBaiduLocationHelper = null;
	private MyHandlerCallBack mHandlerCallback;
	public Handler mHandler;
	private ProgressDialog mLoadProgressDialog = null;

	/**
	 * The handler is built here, so it is bound to the looper of the thread constructing the
	 * activity; mHandlerCallback is also handed the request helper later by MyDetailTask.
	 */
	public LawyerInfoActivity() {
		mHandlerCallback = new MyHandlerCallBack();
		mHandler = new Handler(mHandlerCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyer_info);
		mEmailView = (TextView) findViewById(R.id.email);
		mUserNameView = (TextView) findViewById(R.id.user_name);
		mLawyerCertView = (TextView) findViewById(R.id.lawyer_cert);
		mLawFirmView = (TextView) findViewById(R.id.law_firm);
		mMobileView = (TextView) findViewById(R.id.mobile);
		mQQView = (TextView) findViewById(R.id.qq);
		mAddressView = (TextView) findViewById(R.id.address);
		mProvinceView = (TextView) findViewById(R.id.province);
		mCityView = (TextView) findViewById(R.id.city);

		mLawyerCertPanel = findViewById(R.id.lawyer_cert_panel);

		mLawyerReputationView = (TextView) findViewById(R.id.lawyer_reputation);
		mLawyerQuestionsView = (TextView) findViewById(R.id.lawyer_questions);
		mLawyerAnswersView = (TextView) findViewById(R.id.lawyer_answers);
		mLawyerSpecialitiesView = (TextView) findViewById(R.id.lawyer_specialities);
		mDistancePanel = findViewById(R.id.distance_panel);
		mDistanceView = (TextView) findViewById(R.id.distance);
		mCallButton = (Button) findViewById(R.id.call_btn);

		Intent i = this.getIntent();
		// KEY_DATA wins: KEY_USER_ID is only read when no data extra exists, and with neither
		// extra the views keep their layout text.
		if (i.hasExtra(KEY_DATA)) {
			String data = i.getStringExtra(KEY_DATA);
			JSONObject obj;
			try {
				obj = new JSONObject(data);
				Util.setTextViewFromJSONObject(mEmailView, obj, "email");
				Util.setTextViewFromJSONObject(mUserNameView, obj, "nickname");
				Util.setTextViewFromJSONObject(mLawyerCertView, obj,
						"lawyercert");
				Util.setTextViewFromJSONObject(mLawFirmView, obj, "lawfirm");
				Util.setTextViewFromJSONObject(mMobileView, obj, "mobile");
				Util.setTextViewFromJSONObject(mQQView, obj, "qq");
				Util.setTextViewFromJSONObject(mProvinceView, obj, "province");
				Util.setTextViewFromJSONObject(mCityView, obj, "city");
				Util.setTextViewFromJSONObject(mAddressView, obj, "address");

				Util.setTextViewFromJSONObject(mLawyerReputationView, obj,
						"reputation");
				Util.setTextViewFromJSONObject(mLawyerQuestionsView, obj,
						"questions");
				Util.setTextViewFromJSONObject(mLawyerAnswersView, obj,
						"answers");
				Util.setTextViewFromJSONObject(mLawyerSpecialitiesView, obj,
						"specialities");

				// Visibility depends only on the key being present, not on its value.
				if (obj.has("lawyercert")) {
					mLawyerCertPanel.setVisibility(View.VISIBLE);

				} else {
					mLawyerCertPanel.setVisibility(View.GONE);
				}
				// getDouble throws JSONException if a value is not numeric, which skips the rest
				// of this block, including initCallButton.
				if (obj.has("cnlat") && obj.has("cnlng")) {
					mLastMapLat = obj.getDouble("cnlat");
					mLastMapLng = obj.getDouble("cnlng");
					if (mBaiduLocationHelper == null) {
						mBaiduLocationHelper = new MyLocationHelper(this, false);
					}
				}
				if (obj.has("userid")) {
					mUserId = obj.getInt("userid");
				}
				// Must come after the mobile field is set, since the button takes the number from
				// mMobileView's text.
				initCallButton();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (i.hasExtra(KEY_USER_ID)) {
				mUserId = i.getIntExtra(KEY_USER_ID, -1);
				MyDetailTask task = new MyDetailTask();
				task.execute();
			}
		}
		init();
		setTitle(R.string.title_activity_lawyer_info);
	}

	@Override
	protected void onDestroy() {
		if (mBaiduLocationHelper != null) {
			mBaiduLocationHelper.stop();
		}
		super.onDestroy();
	}

	private void initCallButton() {
		// The number is captured when the listener is installed, so a later profile update must
		// call this again to change it.
		final String phone = mMobileView.getText().toString();
		// The button is shown only if more than five characters remain after trimming, e.g. "
		// 12345 " hides it and "123456" shows it.
		if (phone.trim().length() > 5) {
			mCallButton.setVisibility(View.VISIBLE);
			mCallButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.call(LawyerInfoActivity.this, phone);
				}
			});
		} else {
			mCallButton.setVisibility(View.GONE);
		}

	}

	private void loading(boolean l) {
		if (l) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	private void showProgress() {
		// One dialog is created lazily and reused for each later show.
		if (mLoadProgressDialog == null) {
			mLoadProgressDialog = new ProgressDialog(this);
			mLoadProgressDialog.setMessage(getString(R.string.loading));
			mLoadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mLoadProgressDialog.show();
	}

	private void hideProgress() {
		if (mLoadProgressDialog != null) {
			// Does nothing if the dialog was never shown.
			mLoadProgressDialog.cancel();
		}
	}

	class MyHandlerCallBack extends MQTTRequestHandlerCallback {

		// 10: user info received, 99: request finished, 100: user not found
		@Override
		public boolean handleMessage(Message msg) {
			boolean r = false;
			Log.d("nexts.activity", getClass().getName() + " notify:" + msg.what);
			switch (msg.what) {
			case 10:
				r = true;
				Bundle b = msg.getData();
				Util.setTextViewFromBundle(mEmailView, b, "email");
				Util.setTextViewFromBundle(mUserNameView, b, "nickname");
				// Unlike the intent path, the cert text is only written when the key exists.
				if (b.containsKey("lawyercert")) {
					Util.setTextViewFromBundle(mLawyerCertView, b, "lawyercert");
					mLawyerCertPanel.setVisibility(View.VISIBLE);

				} else {
					mLawyerCertPanel.setVisibility(View.GONE);
				}
				Util.setTextViewFromBundle(mLawFirmView, b, "lawfirm");
				Util.setTextViewFromBundle(mMobileView, b, "mobile");
				Util.setTextViewFromBundle(mQQView, b, "qq");

				Util.setTextViewFromBundle(mAddressView, b, "address");
				Util.setTextViewFromBundle(mProvinceView, b, "province");
				Util.setTextViewFromBundle(mCityView, b, "city");

				Util.setTextViewFromBundle(mLawyerReputationView, b,
						"reputation");
				Util.setTextViewFromBundle(mLawyerQuestionsView, b, "questions");
				Util.setTextViewFromBundle(mLawyerAnswersView, b, "answers");
				Util.setTextViewFromBundle(mLawyerSpecialitiesView, b,
						"specialities");
				// Same lazy creation as in onCreate, so a second reply never starts a second
				// helper.
				if (b.containsKey("cnlat") && b.containsKey("cnlng")) {
					mLastMapLat = b.getDouble("cnlat");
					mLastMapLng = b.getDouble("cnlng");
					if (mBaiduLocationHelper == null) {
						mBaiduLocationHelper = new MyLocationHelper(
								LawyerInfoActivity.this, false);
					}
				}
				// Reruns after the mobile view is refreshed, so the button uses the fetched
				// number.
				initCallButton();
				break;
			// Codes 99 and 100 are handled alike; after 100 the views keep whatever they held.
			case 99:
				r = true;
				close();
				loading(false);
				break;
			case 100:
				r = true;
				close();
				loading(false);
				break;
			}
			return r;
		}
	}

	class MyDetailTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both topics embed the device IMSI.
			String imsi = TheApplication.getIMSI(LawyerInfoActivity.this);
			String respTopic = "nexts/userinfo/private/" + imsi;

			// For an IMSI "<imsi>" this yields "nexts/actions/private/<imsi>/userinfo", while
			// replies are read from "nexts/userinfo/private/<imsi>".
			String reqTopic = String.format(Locale.getDefault(), "%1$s%2$s/%3$s",
					"nexts/actions/private/",
					TheApplication.getIMSI(LawyerInfoActivity.this), "userinfo");
			MyDataCallBack callback = new MyDataCallBack(mHandler);
			MQTTRequestHelper helper = new MQTTRequestHelper(
					LawyerInfoActivity.this, 2,
					reqTopic, respTopic, callback);
			// Set before helper.execute, so the handler callback already holds the helper when any
			// reply message is handled.
			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {
				obj.put("userid", mUserId);
				// The request body is just {"userid": mUserId}.
				helper.execute(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	class MyLocationHelper extends BaiduLocationHelper {

		public MyLocationHelper(Context c, boolean gps) {
			super(c, gps);
		}

		@Override
		protected void handleNetworkLocation(BDLocation loc) {
			double dist = Util.getLongDistance(loc.getLongitude(), loc
					.getLatitude(), mLastMapLng, mLastMapLat);
			// The result of getLongDistance is divided by 1000, e.g. 2500 becomes 2.5 for the
			// formatted text, while 800 becomes 0.8 and shows the fixed under-1-km string.
			dist = dist / 1000.0;
			String s = "";
			if (dist >= 1.0) {
				s = String.format(getString(R.string.network_distance), dist);
				showDistance(s);
			} else {
				showDistance(R.string.less_than_1km_distance);
			}
		}

		@Override
		protected void handleGPSLocation(BDLocation loc) {
			double dist = Util.getLongDistance(loc.getLongitude(), loc
					.getLatitude(), mLastMapLng, mLastMapLat);
			dist = dist / 1000.0;
			// GPS fixes are always formatted, even below 1 km, e.g. 0.8.
			String s = String.format(getString(R.string.gps_distance), dist);
			showDistance(s);
		}

		@Override
		protected void handlePOILocation(BDLocation poiLocation) {

		}
	}

	void showDistance(String s) {
		mDistancePanel.setVisibility(View.VISIBLE);
		mDistanceView.setText(s);
	}

	/**
	 * Takes a string resource id rather than literal text.
	 */
	void showDistance(int resid) {
		mDistancePanel.setVisibility(View.VISIBLE);
		mDistanceView.setText(resid);
	}

	public class MyDataCallBack implements MqttCallback {
		/**
		 * Every reply outcome is posted to this handler rather than touching views on the MQTT
		 * thread.
		 */
		private Handler eventHandler = null;

		public MyDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {

		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String data = message.toString();
				Log.d("nexts.activity", "topic:" + topic + ",received:" + data);
				// A reply of "NOT_FOUND", in any letter case, maps to code 100, and any other
				// payload is parsed as a JSON object.
				if (!data.equalsIgnoreCase("NOT_FOUND")) {

					JSONObject obj = new JSONObject(data);

					// The data message 10 is posted before the finish message 99, each with its
					// own second argument.
					Util.notifyHandler(eventHandler,
							10, 100, Util.Json2Bundle(obj));
					Util.notifyHandler(eventHandler,
							99, 1000);

				} else {
					Util.notifyHandler(eventHandler,
							100, 100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {

		}

	}

}
