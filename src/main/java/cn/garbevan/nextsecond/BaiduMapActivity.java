/*
 * Shows a Baidu map centred on a location passed in the intent and fills it with markers from one
 * of three queries, chosen by the query type extra. onCreate reads the extras, sets up the map and
 * posts message 10 to mHandler. MyHandlerCallback then starts either a nearby POI search through
 * MKSearch for law firms, or an MQTT request task for questions or lawyers. The MQTT callbacks
 * turn replies into messages 9 and 99 on the same handler, which draws overlays, while POI results
 * arrive in mSearchListener. mGeoList and the map's overlay list are the shared state each result
 * adds to, and mMessageCount counts records from message 7 through 99.
 */
package cn.garbevan.nextsecond;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.garbevan.common.MQTTRequestHandlerCallback;
import cn.garbevan.common.MQTTRequestHelper;
import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDNotifyListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapActivity extends MyActivity {

	/**
	 * Intent extra keys read in onCreate; values must be put with the types read there: short for
	 * the query type, int for zoom, range and limit, double for the coordinates, boolean for
	 * hiding the location.
	 */
	public static final String KEY_QUERY_TYPE = "QUERY_TYPE";
	public static final String KEY_MAP_ZOOM_LEVEL = "MAP_ZOOM_LEVEL";
	public static final String KEY_LOCATION_LAT = "LOCATION_LAT";
	public static final String KEY_LOCATION_LNG = "LOCATION_LNG";
	public static final String KEY_SHOW_WHO_CLAUSE = "SHOW_WHO_CLAUSE";
	public static final String KEY_WHERE_CLAUSE = "WHERE_CLAUSE";
	public static final String KEY_SEARCH_RANGE = "SEARCH_RANGE";
	public static final String KEY_HIDE_MY_LOCATION = "HIDE_MY_LOCATIOM";
	public static final String KEY_SEARCH_LIMIT = "SEARCH_LIMIT";

	/**
	 * Values of the KEY_QUERY_TYPE extra that pick which query message 10 starts and how
	 * showCheckins builds markers; any other value starts no query.
	 */
	public static final short QUERY_QUESTION = 0x1;
	public static final short QUERY_LAWYER = 0x2;
	public static final short QUERY_LAWFIRM = 0x3;

	static final String TAG = "baidu.nexts";
	/**
	 * Record limit sent with each MQTT request; it is static, so a positive KEY_SEARCH_LIMIT extra
	 * also changes it for later instances.
	 */
	public static int PAGE_SIZE = 50;

	private ProgressDialog mProgressDialog;
	private MapView mMapView = null;
	private MapController mMapController = null;
	private MKSearch mMKSearch = null;
	/**
	 * Makes showCheckins read the cnlat/cnlng fields instead of lat/lng; nothing in this class
	 * sets it to false.
	 */
	private boolean mIsCorrection = true;
	private TheApplication mApp = null;

	FrameLayout mMapViewContainer = null;
	MKMapViewListener mMapListener = null;
	MyLocationOverlay mMyLocationOverlay = null;
	GeoPoint mWhereAmI = null;
	/**
	 * Centre of the map and of the nearby search, in degrees; scaled by 1e6 and truncated for
	 * GeoPoint, e.g. 40.5 becomes 40500000.
	 */
	double mLat = 0;
	double mLng = 0;
	/**
	 * Markers from the latest result; clear() empties it before message 9 draws, but the POI path
	 * appends without clearing.
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	public List<Drawable> res = new ArrayList<Drawable>();
	/**
	 * Stays -1 when the intent has no extras, and then message 10 starts nothing.
	 */
	private short mMapQueryType = -1;
	private boolean mHideMyLocation = false;
	/**
	 * Where clause for the MQTT queries; mMKSearch is created only when this extra is absent, and
	 * only the law firm search uses it.
	 */
	private String mShowRangeClause = "";
	private int mMapZoomLevel = 15;
	/**
	 * Radius in meters passed to poiSearchNearBy.
	 */
	private int mSearchRange = 5000;// meters

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (TheApplication) getApplicationContext();
		setContentView(R.layout.activity_baidu_map);
		// Needs mApp set first, because it may create the shared BMapManager on it, and must run
		// before mMapController is used below.
		setupMapView();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mMapQueryType = bundle.getShort(KEY_QUERY_TYPE);
			mHideMyLocation = bundle.getBoolean(KEY_HIDE_MY_LOCATION);
			int zoom = bundle.getInt(KEY_MAP_ZOOM_LEVEL);
			// A zoom outside 3 to 18, including the 0 that getInt returns when the key is missing,
			// keeps the default of 15.
			if (zoom >= 3 && zoom <= 18)
				mMapZoomLevel = zoom;
			mMapController.setZoom(mMapZoomLevel);

			// Development mode ignores the passed coordinates and uses a fixed point.
			if (TheApplication.isInDevelopmentMode()) {
				mLat = 40.07754;
				mLng = 116.33128;
			} else {
				mLat = bundle.getDouble(KEY_LOCATION_LAT);
				mLng = bundle.getDouble(KEY_LOCATION_LNG);
			}

			// With a where clause, only the MQTT queries have what they need; without one, the
			// range extra is read and a search object bound to mSearchListener is prepared for the
			// nearby POI search.
			if (bundle.containsKey(KEY_WHERE_CLAUSE)) {
				mShowRangeClause = bundle.getString(KEY_WHERE_CLAUSE);
			} else {
				if (bundle.containsKey(KEY_SEARCH_RANGE)) {
					mSearchRange = bundle.getInt(KEY_SEARCH_RANGE);
				}
				mMKSearch = new MKSearch();
				mMKSearch.init(mApp.mBMapManager, mSearchListener);
			}

			// Only a positive limit replaces PAGE_SIZE.
			if (bundle.containsKey(KEY_SEARCH_LIMIT)) {
				int limit = bundle.getInt(KEY_SEARCH_LIMIT);
				if (limit > 0)
					PAGE_SIZE = limit;
			}
		}

		init();
		// start the query after a short delay
		Util.notifyHandler(this.mHandler, 10, 1000);
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// mMKSearch is null when a where clause was given, hence the check.
		if (mMapView != null) {
			mMapView.destroy();
		}
		if (mMKSearch != null) {
			mMKSearch.destory();
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The map view stores and restores its own state in the same bundle as the activity.
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection goes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void setupMapView() {
		// The BMapManager lives on the application and is created only on first use, so later
		// instances reuse it; it must exist before MKSearch.init in onCreate.
		if (mApp.mBMapManager == null) {
			mApp.mBMapManager = new BMapManager(mApp);
			mApp.mBMapManager.init(TheApplication.getMapKey(),
					new TheApplication.MyGeneralListener());
		}

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(mMapZoomLevel);
		initZoomControls();
		mMapView.setDoubleClickZooming(true);
		mMapView.setOnTouchListener(null);
		mMapView.setLongClickable(true);

		// Only POI clicks react: the tapped POI's name is toasted and the map pans to its point;
		// the other map events are ignored.
		mMapListener = new MKMapViewListener() {

			@Override
			public void onMapMoveFinish() {
			}

			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				if (mapPoiInfo != null) {
					String title = mapPoiInfo.strText;
					Util.toast(BaiduMapActivity.this, title, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
					mMapController.animateTo(mapPoiInfo.geoPt);
				}
			}

			@Override
			public void onGetCurrentMap(Bitmap arg0) {
			}

			@Override
			public void onMapAnimationFinish() {
			}

			@Override
			public void onMapLoadFinish() {
			}
		};
		mMapView.regMapViewListener(
				TheApplication.getInstance().mBMapManager, mMapListener);
	}

	/**
	 * Removes every overlay, the location overlay included, and the collected markers, so the next
	 * result starts from an empty map.
	 */
	private void clear() {
		if (mMapView != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			if (mapOverlays != null)
				mapOverlays.clear();
		}
		mGeoList.clear();
	}

	/**
	 * Messages can still arrive after the activity starts finishing, so drawing stops there.
	 */
	private void showWhereAmI() {
		if (this.isFinishing())
			return;

		// One MyLocationOverlay is reused; because clear() removes it from the map, each call adds
		// it again after setting its data to mLat/mLng.
		if (mMyLocationOverlay == null)
			mMyLocationOverlay = new MyLocationOverlay(mMapView);

		LocationData locData = new LocationData();
		locData.latitude = mLat;
		locData.longitude = mLng;
		mMyLocationOverlay.setData(locData);
		GeoPoint location = new GeoPoint((int) (mLat * 1e6), (int) (mLng * 1e6));
		mMapController.animateTo(location, null);
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMyLocationOverlay.enableCompass();
		mMapView.refresh();
	}

	/**
	 * Turns a JSON array of records into markers for the given query type, puts them on one
	 * CheckinOverlay and centres the map on the results.
	 */
	private void showCheckins(JSONArray data, short type) {
		if (this.isFinishing())
			return;

		GeoPoint whereToGo = null;
		int lat = 0;
		int lng = 0;
		Drawable marker = getResources().getDrawable(R.drawable.location_normal);
		CheckinOverlay imageOverlay = null;
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject jsonObject = (JSONObject) data.get(i);
				// Either pair of fields is scaled to integer microdegrees, the unit GeoPoint
				// takes.
				if (mIsCorrection) {
					lat = (int) (jsonObject.getDouble("cnlat") * 1E6);
					lng = (int) (jsonObject.getDouble("cnlng") * 1E6);
				} else {
					lat = (int) (jsonObject.getDouble("lat") * 1E6);
					lng = (int) (jsonObject.getDouble("lng") * 1E6);
				}
				// Only the first record sets the point the map animates to.
				if (i == 0)
					whereToGo = new GeoPoint(lat, lng);

				// The overlay is rebuilt for each record, so only the last instance is kept; after
				// the loop it receives every item in mGeoList.
				int markerid = R.drawable.pin_question;
				// A question marker has the actionid as title and the optional snapshot as text; a
				// lawyer marker has the userid as title and the whole record as JSON text.
				if (type == QUERY_QUESTION) {
					String content = null;
					int actionid = jsonObject.getInt("actionid");
					if (jsonObject.has("snapshot"))
						content = jsonObject.getString("snapshot");
					OverlayItem item = new OverlayItem(new GeoPoint(lat, lng),
							String.valueOf(actionid), content);
					item.setMarker(getResources().getDrawable(markerid));
					mGeoList.add(item);
					// use this in POI overlay, the back is transparent
					imageOverlay = new CheckinOverlay(
							CheckinOverlay.TYPE_QUESTION, mMapView,
							marker, this);
				} else if (type == QUERY_LAWYER) {
					markerid = R.drawable.pin_lawyer;
					OverlayItem item = new OverlayItem(new GeoPoint(lat, lng),
							String.valueOf(jsonObject.getInt("userid")),
							jsonObject.toString());
					item.setMarker(getResources().getDrawable(markerid));
					mGeoList.add(item);
					// use this in POI overlay, the back is transparent
					imageOverlay = new CheckinOverlay(
							CheckinOverlay.TYPE_LAWYER, mMapView,
							marker, this);
				}
			}

			// A JSONException ends the loop, yet markers read before it are still drawn below.
			if (whereToGo != null)
				mMapController.animateTo(whereToGo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (OverlayItem item : mGeoList)
			imageOverlay.addItem(item);

		List<Overlay> mOverlays = mMapView.getOverlays();

		// no overlay when no record was read
		if (mOverlays != null && imageOverlay != null)
			mOverlays.add(imageOverlay);

		mMapView.refresh();

		// After the animation to the first record, the map is recentred on the last record read;
		// an empty array, or a last record at exactly 0, skips this.
		if (lat != 0 && lng != 0) {
			GeoPoint point = new GeoPoint(lat, lng);
			MapController mapCtrl = mMapView.getController();
			mapCtrl.setCenter(point);
		}
	}

	private void loading(boolean show) {
		if (show) {
			showProgress();
		} else {
			doneProgress();
		}
	}

	/**
	 * The spinner dialog is built once and reused; doneProgress does nothing if it was never
	 * created.
	 */
	private void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mProgressDialog.show();
	}

	private void doneProgress() {
		if (mProgressDialog != null)
			mProgressDialog.cancel();
	}

	/**
	 * Only POI results are handled; the other search callbacks are left empty.
	 */
	MKSearchListener mSearchListener = new MKSearchListener() {

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {

		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// 错误号可参考MKEvent中的定义
			if (error == 100) {
				// Error 100 shows a not-found toast; any other nonzero error, a null result or a
				// missing map view shows a search error toast, and nothing is drawn.
				Util.toast(BaiduMapActivity.this, R.string.not_found, Toast.LENGTH_SHORT,
						Gravity.TOP);
			} else if (error != 0 || res == null || mMapView == null) {
				Util.toast(BaiduMapActivity.this, R.string.search_error, Toast.LENGTH_SHORT,
						Gravity.TOP);
			} else {
				// POIs without a point are skipped; the uid becomes the snippet only for POIs with
				// details, else the snippet is empty.
				ArrayList<MKPoiInfo> allPois = res.getAllPoi();// 获取所有Poi
				OverlayItem item = null;
				for (MKPoiInfo info : allPois) {
					if (info.pt != null) {
						if (info.hasCaterDetails) {
							item = new OverlayItem(info.pt, info.name, info.uid);
							Log.i(TAG, "poi has detail:" + info.uid);
						} else {
							item = new OverlayItem(info.pt, info.name, "");
						}
						item.setMarker(getResources().getDrawable(R.drawable.pin_lawfirm));
						mGeoList.add(item);
					}
				}
				GeoPoint whereToGo = null;
				Drawable marker = getResources().getDrawable(R.drawable.location_normal);
				// Unlike showCheckins, this overlay also receives mMKSearch and is created once
				// for all items.
				CheckinOverlay imageOverlay = new CheckinOverlay(
						CheckinOverlay.TYPE_LAWFIRM, mMapView, mMKSearch,
						marker, BaiduMapActivity.this);
				for (OverlayItem it : mGeoList) {
					imageOverlay.addItem(it);
					whereToGo = it.getPoint();
				}

				if (mMapView != null) {
					mMapView.getOverlays().add(imageOverlay);
					mMapView.refresh();

					// 定位到最后一个坐标点
					if (whereToGo != null)
						mMapView.getController().animateTo(whereToGo);
				}

				// Here the location overlay is added after the markers, while message 9 adds it
				// before them.
				if (!mHideMyLocation)
					showWhereAmI();
			}
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {

		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {

		}
	};

	/**
	 * Both zoom buttons share one listener that tells them apart by view equality; setupMapView
	 * calls this before the map listener is registered.
	 */
	void initZoomControls() {
		mZoomInButton = (Button) findViewById(R.id.zoom_in_button);
		mZoomOutButton = (Button) findViewById(R.id.zoom_out_button);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.equals(mZoomInButton)) {
					performZoom(true);
				} else if (v.equals(mZoomOutButton)) {
					performZoom(false);
				}
			}
		};
		mZoomInButton.setOnClickListener(listener);
		mZoomOutButton.setOnClickListener(listener);
	}

	private Button mZoomInButton = null;
	private Button mZoomOutButton = null;

	private void performZoom(boolean zoomin) {
		// steps from the map's zoom, which a gesture may have changed
		mMapZoomLevel = (int) mMapView.getZoomLevel();
		// Zoom in caps at 19 and zoom out stops at 3, e.g. 19 stays 19 and 4 becomes 3; the zoom
		// extra in onCreate accepts only up to 18.
		if (zoomin) {
			if (mMapZoomLevel + 1 > 19)
				mMapZoomLevel = 19;
			else
				++mMapZoomLevel;
		} else {
			if (mMapZoomLevel - 1 < 3)
				mMapZoomLevel = 3;
			else
				--mMapZoomLevel;
		}
		mMapController.setZoom(mMapZoomLevel);
	}

	/**
	 * Receives the MQTT reply for a question query on the client's thread and only posts messages,
	 * so the map is touched only in handleMessage.
	 */
	public class QuestionDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public QuestionDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable arg0) {
			// Message 6 hides the spinner when the connection drops.
			Util.notifyHandler(eventHandler, 6, 0);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String payload = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:" + payload);
				// A NOT_FOUND reply, in any letter case, posts no data, only the final message 99.
				if (!payload.equalsIgnoreCase("NOT_FOUND")) {
					// Parsing here checks the payload and counts its records; the string itself
					// travels in the bundle and is parsed again by message 9, which is posted with
					// a 1000 ms delay.
					JSONArray jarray = new JSONArray(payload);
					mMessageCount += jarray.length();
					Bundle bundle = new Bundle();
					bundle.putString("data", payload);
					bundle.putShort(KEY_QUERY_TYPE, QUERY_QUESTION);
					Util.notifyHandler(eventHandler, 9, 1000, bundle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// ends the request even when the payload is not an array
				Util.notifyHandler(eventHandler, 99, 0);
			}
		}
	}

	/**
	 * Same flow as QuestionDataCallBack; the QUERY_LAWYER tag in the bundle is not read by message
	 * 9, which draws according to mMapQueryType.
	 */
	public class LawyerDataCallBack implements MqttCallback {
		private Handler eventHandler = null;

		public LawyerDataCallBack(Handler handle) {
			eventHandler = handle;
		}

		@Override
		public void connectionLost(Throwable arg0) {
			Util.notifyHandler(eventHandler, 6, 0);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				String payload = message.toString();
				Log.d(TAG, "topic:" + topic + ",received:" + payload);
				if (!payload.equalsIgnoreCase("NOT_FOUND")) {
					JSONArray jarray = new JSONArray(payload);
					mMessageCount += jarray.length();
					Bundle bundle = new Bundle();
					bundle.putString("data", payload);
					bundle.putShort(KEY_QUERY_TYPE, QUERY_LAWYER);
					Util.notifyHandler(eventHandler, 9, 1000, bundle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// ends the request even when the payload is not an array
				Util.notifyHandler(eventHandler, 99, 0);
			}
		}
	}

	/**
	 * Sends one question query off the UI thread; params must be the callback, the where clause
	 * string and an Integer limit, in that order.
	 */
	private class MQTTQuestionDataTask extends AsyncTask<Object, Void, Boolean> {
		MqttCallback mCallback = null;
		String mWhere = null;
		Integer mCount = null;

		public MQTTQuestionDataTask() {
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, where message 7 shows the spinner and
			// resets mMessageCount.
			Util.notifyHandler(mHandler, 7, 0);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			mCallback = (MqttCallback) params[0];
			mWhere = (String) params[1];
			mCount = (Integer) params[2];

			// Both topics are suffixed with the same getIMSI value.
			String userTopic = "nexts/posts/private/" + TheApplication.getIMSI(BaiduMapActivity.this);
			String topic = String.format("%1$s%2$s/query", "nexts/actions/private/", TheApplication.getIMSI(BaiduMapActivity.this));

			MQTTRequestHelper clientHelper = new MQTTRequestHelper(BaiduMapActivity.this, 2,
					topic, userTopic, mCallback);

			// mHandlerCallback receives the helper before the request is sent.
			mHandlerCallback.setHelper(clientHelper);

			// The body holds the limit as a string, newest action ids first, and the caller's
			// clause with an action type filter appended, e.g. clause X becomes "X and
			// action.actiontype=1 ".
			JSONObject jobject = new JSONObject();
			try {
				jobject.put("limit", mCount.toString()); 
				jobject.put("orderby", "action.actionid desc");
				jobject.put("where", mWhere + " and action.actiontype=1 ");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The Boolean from execute reaches onPostExecute, which ignores it; results come back
			// only through the callback.
			return clientHelper.execute(jobject);
		}

		@Override
		protected void onPostExecute(Boolean delivered) {
		}
	};

	/**
	 * Same as MQTTQuestionDataTask but for user records: different topics, a helper built with 9
	 * instead of 2, ascending user id order and a usertype filter.
	 */
	private class MQTTLawyerDataTask extends AsyncTask<Object, Void, Boolean> {
		MqttCallback mCallback = null;
		String mWhere = null;
		Integer mCount = null;

		public MQTTLawyerDataTask() {
		}

		@Override
		protected void onPreExecute() {
			Util.notifyHandler(mHandler, 7, 0);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			mCallback = (MqttCallback) params[0];
			mWhere = (String) params[1];
			mCount = (Integer) params[2];

			String userTopic = "nexts/users/private/" + TheApplication.getIMSI(BaiduMapActivity.this);
			String topic = String.format("%1$s%2$s/queryuser", "nexts/actions/private/", TheApplication.getIMSI(BaiduMapActivity.this));

			MQTTRequestHelper clientHelper = new MQTTRequestHelper(BaiduMapActivity.this, 9,
					topic, userTopic, mCallback);

			mHandlerCallback.setHelper(clientHelper);

			JSONObject jobject = new JSONObject();
			try {
				jobject.put("limit", mCount.toString());
				jobject.put("orderby", "userinfo.userid asc");
				jobject.put("where", mWhere + " and userinfo.usertype=2 ");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return clientHelper.execute(jobject);
		}

		@Override
		protected void onPostExecute(Boolean delivered) {
		}
	};

	/**
	 * mHandler is created with the activity on the main thread, so messages posted from MQTT
	 * callbacks run there.
	 */
	private MyHandlerCallback mHandlerCallback = new MyHandlerCallback();
	private Handler mHandler = new Handler(mHandlerCallback);
	/**
	 * Records counted from replies since the last message 7, shown in the toast for message 99.
	 */
	private int mMessageCount = 0;

	/**
	 * Drives the query from start to display; each code below is posted by onCreate, the tasks or
	 * the callbacks, and runs on mHandler's thread.
	 */
	class MyHandlerCallback extends MQTTRequestHandlerCallback {

		@Override
		public boolean handleMessage(Message msg) {
			// Messages that arrive after finish are dropped and reported as not handled.
			if (isFinishing())
				return false;
			boolean handled = false;
			Log.d(TAG, getClass().getName() + " notify:" + msg.what);
			// Default toast text, replaced by a count summary when message 99 follows counted
			// records.
			String toBeDisplayed = mApp.getString(R.string.no_message_received);
			switch(msg.what)
			{
			case 6:// connection lost
				loading(false);
				handled = true;
				break;
			case 7:// begin sending
				loading(true);
				mMessageCount = 0;
				handled = true;
				break;
			case 99:// response received
				// Calls the inherited close() before hiding the spinner; e.g. a reply of 3 records
				// shows a summary with 3.
				close();
				loading(false);
				if (mMessageCount > 0) {
					// display summary
					toBeDisplayed = String.format(getString(R.string.messages_received),mMessageCount);
				}
				Util.toast(BaiduMapActivity.this,toBeDisplayed, Toast.LENGTH_SHORT, Gravity.TOP);
				handled = true;
				break;
			// Code 100 toasts the no-message text and hides the spinner.
			case 100:// no response
				close();
				Util.toast(BaiduMapActivity.this,toBeDisplayed, Toast.LENGTH_SHORT, Gravity.TOP);
				loading(false);
				handled = true;
				break;
				
			// Redraws from scratch: clear() removes old overlays, the location overlay goes in
			// first unless hidden, then the records; a payload that is not a JSON array throws
			// before clear(), leaving the map as it was.
			case 9://queried
				Bundle b = msg.getData();
				if (b != null) {
					String v = b.getString("data");
					if (v != null) {
						try {									
							JSONArray jarray = new JSONArray(v);
							clear();
					        if (!mHideMyLocation)
					        	showWhereAmI();
					        
							showCheckins(jarray,mMapQueryType);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				handled = true;
				break;
			// Starts the query chosen by mMapQueryType: a nearby POI search whose result arrives
			// in mSearchListener, or an MQTT task whose replies return as messages 9 and 99.
			case 10:// start query
				if (mMapQueryType == QUERY_LAWFIRM) {
					mMKSearch.poiSearchNearBy(getString(R.string.law_firm),new GeoPoint((int)(mLat * 1E6), (int)(mLng * 1E6)), mSearchRange);
				} else if (mMapQueryType == QUERY_QUESTION) {
					MQTTQuestionDataTask task = new MQTTQuestionDataTask();
					QuestionDataCallBack mQuestionCallBack = new QuestionDataCallBack(mHandler);
					task.execute(mQuestionCallBack, mShowRangeClause,PAGE_SIZE);
				} else if (mMapQueryType == QUERY_LAWYER) {
					MQTTLawyerDataTask task = new MQTTLawyerDataTask();
					LawyerDataCallBack mLawyerCallBack = new LawyerDataCallBack(mHandler);
					task.execute(mLawyerCallBack, mShowRangeClause,PAGE_SIZE);
				}
				handled = true;
				break;

			}
			return handled;
		}
	}

	/**
	 * Location notification listener whose callback does nothing.
	 */
	public class NotifyListener extends BDNotifyListener {
		@Override
		public void onNotify(BDLocation mlocation, float distance) {
		}
	}
}
