/*
 * Loads the signed-in user's profile over an MQTT request and reply, shows it in an editable form,
 * and sends the edited form back. onCreate wires the views and starts MyDetailTask, whose
 * MyDataCallBack turns the reply into a Bundle and posts codes 10 and 99 to mHandler. Saving runs
 * validate, then SaveMyDetailTask, whose SaveMyDetailCallBack posts 14 and 99, or 100 when the
 * reply is NOT_FOUND. MyHandlerCallBack handles every code on the main thread, filling fields,
 * reporting save results and closing dialogs. The location fields are shared: MyLocationHelper,
 * onActivityResult and the panel clicks write them, and the save task reads them.
 */
package cn.garbevan.nextsecond;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 *  编辑用户信息界面
 */
public class MyDetailActivity extends MyActivity {
	/**
	 * Tag used by every log call in this class.
	 */
	private static final String TAG = "nexts";

	/**
	 * Picks which of two separate dialogs loading() shows or hides, so hiding the save dialog
	 * leaves the load dialog alone and the other way round.
	 */
	private enum PROGRESS_TYPE {
		LOADING, SAVING
	}

	/**
	 * Set in onCreate; gives the user id used in the MQTT topics, the user type checked on save,
	 * and the nickname store updated after a good save.
	 */
	private TheApplication mApp = null;

	// UI references.
	private EditText mEmailView;
	private EditText mUserNameView;
	private EditText mMobileView;
	private EditText mQQView;

	/**
	 * Lawyer-only fields: they are sent only when mIsLawyerCheck is checked and the stored user
	 * type is not 3.
	 */
	private EditText mRealNameView;
	private EditText mLawyerCertView;
	private EditText mLawFirmView;
	private CheckBox mIsLawyerCheck;

	/**
	 * mCurrentLocation shows the latest network fix; mMapLocation shows the address returned by
	 * the map picker.
	 */
	private TextView mCurrentLocation;
	private TextView mMapLocation;
	private TextView mSpecialityView;

	// panels
	private View mLawyerPanel;
	private View mCurrentLocationPanel;
	private View mMapLocationPanel;
	private View mSpecialityPanel;

	private EditText mAddressView;

	private EditText mProvinceView;

	private EditText mCityView;

	/**
	 * Map point from the loaded profile (cnlat/cnlng), used only to seed the map picker; 0 means
	 * unset, and both must be nonzero before they are passed on.
	 */
	private double mLastMapLat = 0F;
	private double mLastMapLng = 0F;

	/**
	 * Instance used only for BDLocation2Location conversions.
	 */
	private Util UTIL = new Util();

	/**
	 * mCalibrateLocation holds the latest device position from either a network or a GPS fix;
	 * mCalibrateBDLocation keeps the last network fix for its address, province and city.
	 */
	private Location mCalibrateLocation = null;
	private BDLocation mCalibrateBDLocation = null;

	/**
	 * Set true when the map panel is clicked and false when a current fix is applied; save sends
	 * mCalibrateMapLocation only while this is true and a map result has arrived.
	 */
	private boolean useMapLocation = false;
	private Location mCalibrateMapLocation = null;

	/**
	 * Replaced in every onStart and stopped in onStop.
	 */
	BaiduLocationHelper mBaiduLocationHelper = null;

	// Progress dialog
	private ProgressDialog mLoadProgressDialog = null;
	/**
	 * Each dialog is created on its first show and then reused.
	 */
	private ProgressDialog mSaveProgressDialog = null;

	/**
	 * The Handler binds to the Looper of the thread building the activity, so messages posted from
	 * MQTT threads are handled on the UI thread; the callback also keeps the active request
	 * helper.
	 */
	private MyHandlerCallBack mHandlerCallback = new MyHandlerCallBack();
	public Handler mHandler = new Handler(mHandlerCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_detail);
		mApp = (TheApplication) getApplicationContext();
		init();

		// Set up the detail form.
		mEmailView = (EditText) findViewById(R.id.email);
		mUserNameView = (EditText) findViewById(R.id.user_name);
		mRealNameView = (EditText) findViewById(R.id.real_name);

		mLawyerCertView = (EditText) findViewById(R.id.lawyer_cert);
		mLawFirmView = (EditText) findViewById(R.id.law_firm);

		mMobileView = (EditText) findViewById(R.id.mobile);
		mQQView = (EditText) findViewById(R.id.qq);
		mAddressView = (EditText) findViewById(R.id.address);

		mProvinceView = (EditText) findViewById(R.id.province);
		mCityView = (EditText) findViewById(R.id.city);

		mIsLawyerCheck = (CheckBox) findViewById(R.id.is_lawyer);

		mCurrentLocation = (TextView) findViewById(R.id.current_location);
		mMapLocation = (TextView) findViewById(R.id.map_location);
		mSpecialityView = (TextView) findViewById(R.id.lawyer_specialities);

		mLawyerPanel = findViewById(R.id.lawyer_form);
		mCurrentLocationPanel = findViewById(R.id.set_current_location);
		mMapLocationPanel = findViewById(R.id.set_map_location);
		mSpecialityPanel = findViewById(R.id.set_specialities);

		// The lawyer panel follows the checkbox; loading a profile also sets the checkbox and the
		// panel directly in case 10.
		mIsLawyerCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton btn,
							boolean checked) {
						if (checked)
							mLawyerPanel.setVisibility(View.VISIBLE);
						else
							mLawyerPanel.setVisibility(View.GONE);
					}
				});

		// Copies address, province and city from the last network fix; it does nothing until the
		// first fix arrives. Clearing useMapLocation makes save fall back to device coordinates.
		mCurrentLocationPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCalibrateBDLocation != null) {
					setAddress(mCalibrateBDLocation.getAddrStr(),
							mCalibrateBDLocation.getProvince(),
							mCalibrateBDLocation.getCity());
					useMapLocation = false;
				}
			}
		});

		// Opens the map picker with whatever is known: device coordinates, a city and the earlier
		// map point. The result comes back in onActivityResult.
		mMapLocationPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				useMapLocation = true;

				if (mCalibrateLocation != null) {
					intent.putExtra("MY_LAT",
							mCalibrateLocation.getLatitude());
					intent.putExtra("MY_LNG",
							mCalibrateLocation.getLongitude());
				}
				// The city from the network fix is preferred; the typed city is used only when no
				// fix has arrived yet.
				if (mCalibrateBDLocation != null) {
					intent.putExtra("CURRENT_CITY",
							mCalibrateBDLocation.getCity());
				} else if (mCityView.getText().length() > 0) {
					// the user has changed the city, so should use the new
					// city
					// not the one from baidu
					intent.putExtra("CURRENT_CITY",
							mCityView.getText().toString());
				}

				// Example: a loaded cnlat 31.2 and cnlng 121.5 are passed as MAP_LAT/MAP_LNG. A
				// point with either coordinate exactly 0 is not passed.
				if (mLastMapLat != 0F && mLastMapLng != 0F) {
					intent.putExtra("MAP_LAT",
							mLastMapLat);
					intent.putExtra("MAP_LNG",
							mLastMapLng);
				}

				intent.putExtra(
						"cn.garbevan.extra.title",
						getString(R.string.map_selection_help));
				intent.setClass(MyDetailActivity.this,
						BaiduMapSelectionActivity.class);
				startActivityForResult(intent,
						BaiduMapSelectionActivity.REQUEST_LOCATION);
			}
		});

		// Builds a checkbox dialog, pre-checks the boxes named in the comma-separated speciality
		// text, and on OK rebuilds that text from the checked boxes.
		mSpecialityPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// inflate the speciality selection view
				LayoutInflater li = LayoutInflater
						.from(MyDetailActivity.this);
				View textEntryView = li.inflate(R.layout.dialog_speciality,
						null);

				// The inflated view has no parent, so getRootView returns it. Only its direct
				// LinearLayout children and their direct CheckBox children are scanned, both here
				// and on OK.
				final ViewGroup root = (ViewGroup) textEntryView
						.getRootView();

				// split drops trailing empty strings, so "Civil,Criminal," gives
				// ["Civil","Criminal"]. Matching ignores case, and an empty text matches no
				// labeled box.
				String[] values = mSpecialityView.getText().toString()
						.split(",");
				for (int i = 0; i < root.getChildCount(); i++) {
					View item = root.getChildAt(i);
					if (item instanceof LinearLayout) {
						// type checkbox
						LinearLayout row = (LinearLayout) item;
						for (int j = 0; j < row.getChildCount(); j++) {
							View cell = row.getChildAt(j);
							if (cell instanceof CheckBox) {
								CheckBox checkBox = (CheckBox) cell;
								for (int k = 0; k < values.length; k++) {
									if (values[k] != null
											&& values[k]
													.equalsIgnoreCase(checkBox
															.getText()
															.toString())) {
										checkBox.setChecked(true);
									}
								}
							}

						}
					}
				}

				AlertDialog.Builder setupDialog = new AlertDialog.Builder(
						MyDetailActivity.this);
				setupDialog.setTitle(R.string.select_speciality);
				setupDialog.setView(textEntryView);
				setupDialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// Every checked label gets a trailing comma, e.g.
								// "Civil,Criminal,", and an empty string results when none are
								// checked; the split above reads this format back.
								String info = "";
								// process selected
								for (int i = 0; i < root.getChildCount(); i++) {
									View item = root.getChildAt(i);
									if (item instanceof LinearLayout) {
										// type checkbox
										LinearLayout row = (LinearLayout) item;
										for (int j = 0; j < row
												.getChildCount(); j++) {
											View cell = row.getChildAt(j);
											if (cell instanceof CheckBox) {
												CheckBox checkBox = (CheckBox) cell;
												if (checkBox
														.isChecked()) {
													info += checkBox
															.getText()
															+ ",";
												}
											}

										}
									}
								}
								mSpecialityView.setText(info);
							}
						});
				setupDialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// do nothing
							}
						});
				setupDialog.show();

			}

		});

		// The save button's click is handled in onThirdButtonClicked.
		enableThirdButton(true, R.string.save);

		// The profile request starts as soon as the form is wired up.
		MyDetailTask task = new MyDetailTask();
		task.execute((Void) null);

	}

	/**
	 * Asynchronous call to retrieve the user's details
	 */
	class MyDetailTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on the UI thread; the loading dialog is hidden later by handler code 99 or 100, not
		 * in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			loading(PROGRESS_TYPE.LOADING, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Per-user topics: for user 42 the request goes to "nexts/actions/private/42/mydetail"
			// and the reply is expected on "nexts/mydetail/private/42".
			String respTopic = "nexts/mydetail/private/"
					+ mApp.getUserId();
			String reqTopic = String.format(Locale.getDefault(),
					"%1$s%2$d/mydetail", "nexts/actions/private/",
					mApp.getUserId());

			final MyDataCallBack callback = new MyDataCallBack(mHandler);

			MQTTRequestHelper helper = new MQTTRequestHelper(
					MyDetailActivity.this, 2, reqTopic, respTopic, callback);

			// The handler keeps this helper so codes 99 and 100 can close it; a later save
			// replaces it.
			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {
				obj.put("userid", mApp.getUserId());

				// The reply arrives asynchronously in MyDataCallBack, so onPostExecute has nothing
				// to do.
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

	/**
	 * Builds the update JSON from the form and sends it on the per-user updatedetail topics; the
	 * reply goes to SaveMyDetailCallBack.
	 */
	class SaveMyDetailTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			loading(PROGRESS_TYPE.SAVING, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String respTopic = "nexts/updatedetail/private/"
					+ mApp.getUserId();
			String reqTopic = String.format(Locale.getDefault(),
					"%1$s%2$d/updatedetail", "nexts/actions/private/",
					mApp.getUserId());

			final SaveMyDetailCallBack callback = new SaveMyDetailCallBack(
					mHandler);

			MQTTRequestHelper helper = new MQTTRequestHelper(
					MyDetailActivity.this, 2, reqTopic, respTopic, callback);

			mHandlerCallback.setHelper(helper);
			JSONObject obj = new JSONObject();
			try {
				obj.put("userid", mApp.getUserId());
				obj.put("email", mEmailView.getText().toString());
				obj.put("nickname", mUserNameView.getText().toString());
				obj.put("mobile", mMobileView.getText().toString());
				obj.put("qq", mQQView.getText().toString());
				String prov = mProvinceView.getText().toString();

				// One trailing suffix character is removed: "广东省" becomes "广东" and "上海市" becomes
				// "上海".
				if (prov.endsWith("省") || prov.endsWith("市"))
					prov = prov.substring(0, prov.length() - 1);

				String city = mCityView.getText().toString();
				// "广州市" becomes "广州"; a city with no such suffix is sent as typed.
				if (city.endsWith("市")) {
					city = city.substring(0, city.length() - 1);
				}

				obj.put("province", prov);
				obj.put("city", city);

				// Type 3 is sent as it stands, with no lawyer fields. Otherwise the checkbox picks
				// type 2, which adds real name, certificate, firm, address and specialities, or
				// type 1. The address is sent only for type 2.
				if (mApp.getUserType() == 3) {
					obj.put("usertype", 3);
				} else {
					if (mIsLawyerCheck.isChecked()) {
						obj.put("realname", mRealNameView.getText()
								.toString());
						obj.put("lawyercert", mLawyerCertView.getText()
								.toString());
						obj.put("lawfirm", mLawFirmView.getText()
								.toString());
						obj.put("address", mAddressView.getText()
								.toString());
						obj.put("usertype", 2);
						obj.put("specialities", mSpecialityView.getText()
								.toString());
					} else {
						obj.put("usertype", 1);
					}
				}

				// A picked map point wins only if useMapLocation is set; otherwise the device
				// position is used, and with neither no coordinates are sent.
				if (useMapLocation && mCalibrateMapLocation != null) {
					obj.put("cnlat", mCalibrateMapLocation.getLatitude());
					obj.put("cnlng", mCalibrateMapLocation.getLongitude());
				} else if (mCalibrateLocation != null) {
					obj.put("cnlat", mCalibrateLocation.getLatitude());
					obj.put("cnlng", mCalibrateLocation.getLongitude());
				}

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

	/**
	 * Handles the codes the MQTT callbacks post: 10 carries loaded data, 14 carries a save result,
	 * and 99 and 100 end a request. It returns false for any other code.
	 */
	class MyHandlerCallBack extends MQTTRequestHandlerCallback {

		@Override
		public boolean handleMessage(Message msg) {
			boolean ok = false;

			Log.d(TAG, this.getClass().getName() + " notify:" + msg.what);
			switch (msg.what) {

			case 10: {
				Bundle b = msg.getData();
				Util.setEditTextFromBundle(mEmailView, b, "email");
				Util.setEditTextFromBundle(mUserNameView, b, "nickname");

				Util.setEditTextFromBundle(mLawyerCertView, b, "lawyercert");
				Util.setEditTextFromBundle(mLawFirmView, b, "lawfirm");

				Util.setEditTextFromBundle(mMobileView, b, "mobile");
				Util.setEditTextFromBundle(mQQView, b, "qq");

				Util.setEditTextFromBundle(mAddressView, b, "address");

				Util.setEditTextFromBundle(mProvinceView, b, "province");
				Util.setEditTextFromBundle(mCityView, b, "city");

				Util.setTextViewFromBundle(mSpecialityView, b,
						"specialities");

				// The real name is filled only for type 2, and the checkbox and panel follow the
				// loaded type.
				if (b.containsKey("usertype")
						&& b.getInt("usertype") == 2) {
					Util.setEditTextFromBundle(mRealNameView, b,
							"realname");
					mLawyerPanel.setVisibility(View.VISIBLE);
					mIsLawyerCheck.setChecked(true);
				} else {
					mLawyerPanel.setVisibility(View.GONE);
					mIsLawyerCheck.setChecked(false);
				}

				// These coordinates only seed the map picker; they do not set
				// mCalibrateMapLocation, so saving without picking sends the device position.
				if (b.containsKey("cnlat") && b.containsKey("cnlng")) {
					mLastMapLat = b.getDouble("cnlat");
					mLastMapLng = b.getDouble("cnlng");
				}
			}
				ok = true;
				break;

			// Both 99 and 100 close the request and hide the loading dialog, even when they follow
			// a save. A save answered with NOT_FOUND gets no 14, so 100 hides the saving dialog too.
			case 99:
				close();
				loading(PROGRESS_TYPE.LOADING, false);
				ok = true;
				break;

			case 100:
				close();
				loading(PROGRESS_TYPE.LOADING, false);
				loading(PROGRESS_TYPE.SAVING, false);
				ok = true;
				break;

			// Save result: rc 0 stores the nickname, shows the message and finishes the activity.
			// rc 103 and 102 put the message on the email and user name fields. Any other rc is
			// shown as a toast, and with no rc only the dialog is hidden.
			case 14: {
				Bundle r = msg.getData();
				// stop progress
				loading(PROGRESS_TYPE.SAVING, false);

				// show save result
				if (r.containsKey("rc")) {
					int rc = r.getInt("rc");
					switch (rc) {
					case 0:
						// set latest user name
						mApp.setNickName(mUserNameView.getText()
								.toString());
						Util.toast(MyDetailActivity.this,
								r.getString("msg"),
								Toast.LENGTH_SHORT, Gravity.TOP);
						finish();
						break;
					case 103:
						mEmailView.setError(r.getString("msg"));
						mEmailView.requestFocus();
						break;
					case 102:
						mUserNameView.setError(r.getString("msg"));
						mUserNameView.requestFocus();
						break;
					default:
						Util.toast(MyDetailActivity.this,
								r.getString("msg"),
								Toast.LENGTH_SHORT, Gravity.TOP);
						break;
					}
				}
			}
				ok = true;
				break;
			}

			return ok;
		}
	}

	@Override
	protected void onStart() {
		// A fresh helper on every start pairs with the stop in onStop.
		mBaiduLocationHelper = new MyLocationHelper(this, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (mBaiduLocationHelper != null) {
			mBaiduLocationHelper.stop();
		}
		super.onStop();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results are passed straight to super.
		if (requestCode == BaiduMapSelectionActivity.REQUEST_LOCATION
				&& resultCode == RESULT_OK) {
			if (data.hasExtra("MAP_LAT")
					&& data.hasExtra("MAP_LNG")) {
				// The Location is created once and then reused; PASSIVE_PROVIDER only labels it.
				if (mCalibrateMapLocation == null) {
					mCalibrateMapLocation = new Location(
							LocationManager.PASSIVE_PROVIDER);

				}
				mCalibrateMapLocation.setLongitude(data.getDoubleExtra(
						"MAP_LNG", 0F));
				mCalibrateMapLocation.setLatitude(data.getDoubleExtra(
						"MAP_LAT", 0F));
				Log.d(TAG,
						"location set to:" + mCalibrateMapLocation.toString());
			}

			// The province and city are passed as null, so a picked map address keeps the current
			// province and city fields.
			if (data.hasExtra("MAP_ADDRESS")) {
				final String addr = data.getStringExtra("MAP_ADDRESS");
				mMapLocation.setText(addr);
				setAddress(addr, null, null);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onThirdButtonClicked() {
		// Saving starts only when validation passes; super is called either way.
		if (validate()) {
			SaveMyDetailTask task = new SaveMyDetailTask();
			task.execute((Void) null);
		}
		super.onThirdButtonClicked();
	}

	/**
	 * Checks every rule without stopping, so each bad field shows its error. Focus goes to the
	 * last failing field in check order, or to email when all pass. Example: an empty email and an
	 * empty certificate both get errors, and focus lands on the certificate field. An email only
	 * needs to contain "@".
	 */
	private boolean validate() {
		boolean pass = true;

		View focusView = mEmailView;

		String email = mEmailView.getText().toString();
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			pass = false;
		} else if (!email.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			pass = false;
		}

		String username = mUserNameView.getText().toString();
		if (TextUtils.isEmpty(username)) {
			mUserNameView.setError(getString(R.string.error_field_required));
			focusView = mUserNameView;
			pass = false;
		}

		if (mIsLawyerCheck.isChecked()) {
			String lawyercert = mLawyerCertView.getText().toString();
			if (TextUtils.isEmpty(lawyercert)) {
				mLawyerCertView
						.setError(getString(R.string.error_field_required));
				focusView = mLawyerCertView;
				pass = false;
			}

			String lawfirm = mLawFirmView.getText().toString();

			if (TextUtils.isEmpty(lawfirm)) {
				mLawFirmView
						.setError(getString(R.string.error_field_required));
				focusView = mLawFirmView;
				pass = false;
			}
		}

		focusView.requestFocus();

		return pass;
	}

	private void loading(PROGRESS_TYPE t, boolean show) {
		if (show)
			showProgress(t);
		else
			hideProgress(t);
	}

	/**
	 * Each dialog is built on first use; showing one while the other is visible stacks them.
	 */
	private void showProgress(PROGRESS_TYPE t) {
		switch (t) {
		case LOADING:
			if (mLoadProgressDialog == null) {
				mLoadProgressDialog = new ProgressDialog(this);
				mLoadProgressDialog.setMessage(getString(R.string.loading));
				mLoadProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mLoadProgressDialog.show();
			break;
		case SAVING:
			if (mSaveProgressDialog == null) {
				mSaveProgressDialog = new ProgressDialog(this);
				mSaveProgressDialog.setMessage(getString(R.string.saving));
				mSaveProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mSaveProgressDialog.show();
			break;
		}
	}

	/**
	 * Hiding a dialog that was never created does nothing.
	 */
	private void hideProgress(PROGRESS_TYPE t) {
		switch (t) {
		case LOADING:
			if (mLoadProgressDialog != null) {
				mLoadProgressDialog.cancel();
			}
			break;
		case SAVING:
			if (mSaveProgressDialog != null) {
				mSaveProgressDialog.cancel();
			}
			break;
		}
	}

	/**
	 * Sends Baidu fixes into the activity's shared location fields; POI fixes are ignored.
	 */
	class MyLocationHelper extends BaiduLocationHelper {

		public MyLocationHelper(Context c, boolean gps) {
			super(c, gps);
		}

		/**
		 * Keeps the full fix, shows its address and radius, and stores the converted coordinates.
		 * It fills province and city only when both are blank, so typed or loaded values are kept.
		 */
		@Override
		protected void handleNetworkLocation(BDLocation location) {
			mCalibrateBDLocation = location;
			if (location.getAddrStr() != null)
				Log.d(TAG, location.getAddrStr());
			mCurrentLocation.setText(String.format(
					getString(R.string.where), location.getAddrStr(),
					location.getRadius()));
			mCalibrateLocation = UTIL.BDLocation2Location(location);

			if (mProvinceView.getText().toString().trim().length() == 0
					&& mCityView.getText().toString().trim().length() == 0) {
				// save to UI
				mProvinceView.setText(location.getProvince());
				mCityView.setText(location.getCity());
			}
		}

		@Override
		protected void handlePOILocation(BDLocation poiLocation) {
		}

		@Override
		protected void handleGPSLocation(BDLocation location) {
			// A GPS fix updates only the coordinates; the address text and mCalibrateBDLocation
			// stay as they were.
			mCalibrateLocation = UTIL.BDLocation2Location(location);
		}
	}

	/**
	 * If the address field has text that differs (ignoring case) from addr, the user is asked
	 * before it is replaced, and Keep changes nothing. Otherwise addr is written at once. A null
	 * prov or city leaves that field as it is.
	 */
	private void setAddress(final String addr, final String prov,
			final String city) {
		if (mAddressView.getText().length() > 0
				&& !mAddressView.getText().toString()
						.equalsIgnoreCase(addr)) {
			final String oldaddr = mAddressView.getText().toString();
			new AlertDialog.Builder(MyDetailActivity.this)
					.setTitle(getString(R.string.app_name))
					.setIcon(R.drawable.ic_launcher)
					.setMessage(
							String.format(
									getString(R.string.confirm_overwrite_address),
									addr, oldaddr))
					.setPositiveButton(R.string.replace,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mAddressView.setText(addr);
									if (prov != null)
										mProvinceView
												.setText(prov);
									if (city != null)
										mCityView.setText(city);
								}
							})
					.setNegativeButton(R.string.keep,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).show();
		} else {
			mAddressView.setText(addr);
			if (prov != null)
				mProvinceView.setText(prov);
			if (city != null)
				mCityView.setText(city);
		}
	}

	/**
	 * Runs on the MQTT client's thread and only posts to the handler: 14 with the reply as a
	 * Bundle, then 99, or 100 for NOT_FOUND. If the reply fails to parse, the exception is caught
	 * and nothing is posted.
	 */
	public class SaveMyDetailCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public SaveMyDetailCallBack(Handler handle) {
			this.eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {

				String data = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:" + data);

				if (!data.equalsIgnoreCase("NOT_FOUND")) {
					// Build the backing JSON object
					JSONObject obj = new JSONObject(data);

					Util.notifyHandler(eventHandler,
							14, 100,
							Util.Json2Bundle(obj));

					Util.notifyHandler(eventHandler,
							99,
							1000);
				} else {
					Util.notifyHandler(eventHandler,
							100,
							100);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	/**
	 * Same pattern for loading: 10 with the profile Bundle, then 99, or 100 when the reply is
	 * NOT_FOUND (matched ignoring case).
	 */
	public class MyDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public MyDataCallBack(Handler handle) {
			this.eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {

				String data = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:" + data);

				if (!data.equalsIgnoreCase("NOT_FOUND")) {
					// Build the backing JSON object
					JSONObject obj = new JSONObject(data);

					Util.notifyHandler(eventHandler, 10,
							100, Util.Json2Bundle(obj));

					Util.notifyHandler(eventHandler,
							99,
							1000);
				} else {
					Util.notifyHandler(eventHandler,
							100,
							100);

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
