/*
 * Shows one action on a map as a single question marker centred on its Baidu coordinates. onCreate
 * takes the zoom level from the extras and builds the map. It then finds the action either in a
 * JSON extra or, failing that, by querying a local action table. When neither yields both cnlat
 * and cnlng, it only shows a not-found toast. The activity's lifecycle calls are forwarded to the
 * MapView. The two zoom buttons step from whatever level the map currently shows, staying within 3
 * to 19.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;
import cn.garbevan.nextsecond.db.ActionDBHelper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one question's place: the action comes as JSON in ACTION_OBJECT, or is read from the
 * local table ACTION_TABLE (default "actions") with the condition SHOW_WHO_CLAUSE. Tapping the
 * marker opens the topic.
 */
public class SimpleBaiduMapActivity extends MyActivity {

	public static final String KEY_MAP_ZOOM_LEVEL = "MAP_ZOOM_LEVEL";
	public static final String KEY_ACTION_OBJECT = "ACTION_OBJECT";
	public static final String KEY_SHOW_WHO_CLAUSE = "SHOW_WHO_CLAUSE";
	public static final String KEY_ACTION_TABLE = "ACTION_TABLE";

	private MapView mMapView = null;
	private MapController mMapController = null;
	private Button mZoomInButton = null;
	private Button mZoomOutButton = null;
	/**
	 * Used when the extras give no level within 3..18.
	 */
	private int mMapZoomLevel = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_map);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getInt gives 0 when the key is absent, which falls outside 3..18 and so keeps the
			// default of 15.
			int zoom = bundle.getInt(KEY_MAP_ZOOM_LEVEL);
			if (zoom >= 3 && zoom <= 18)
				mMapZoomLevel = zoom;
		}
		setupMapView();
		init();

		JSONObject action = null;
		if (bundle != null) {
			// A JSON object in the extras takes precedence over a query. Malformed JSON leaves
			// action null and ends in the not-found toast.
			if (bundle.containsKey(KEY_ACTION_OBJECT)) {
				try {
					action = new JSONObject(bundle.getString(KEY_ACTION_OBJECT));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (bundle.containsKey(KEY_SHOW_WHO_CLAUSE)) {
				String table = bundle.getString(KEY_ACTION_TABLE);
				action = readAction(table != null ? table : "actions",
						bundle.getString(KEY_SHOW_WHO_CLAUSE));
			}
		}

		// Both coordinates are required because showAction places the marker by them.
		if (action != null && action.has("cnlat") && action.has("cnlng")) {
			showAction(action);
		} else {
			Util.toast(this, R.string.not_found, Toast.LENGTH_SHORT, Gravity.TOP);
		}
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
		if (mMapView != null) {
			mMapView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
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

	private void setupMapView() {
		// One BMapManager is kept on the application and created only by the first map screen;
		// later screens reuse it.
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
	}

	/**
	 * The row the condition selects in the local table, as an action object with cnlat, cnlng,
	 * actionid and title; null when there is none or it has no place.
	 */
	private JSONObject readAction(String table, String where) {
		JSONObject action = null;
		ActionDBHelper helper = new ActionDBHelper(this, table, ActionDBHelper.KEY_ID);
		SQLiteDatabase db = helper.getReadableDatabase();
		// The column order here fixes the indexes 0 to 3 read below. The "1" limits the result to
		// the first matching row.
		Cursor c = helper.query(db, new String[] { ActionDBHelper.KEY_CNLAT,
				ActionDBHelper.KEY_CNLNG, ActionDBHelper.KEY_ID, ActionDBHelper.KEY_TITLE },
				where, null, "1");
		try {
			// No row, or a row missing either coordinate, leaves action null.
			if (c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) {
				action = new JSONObject();
				action.put("cnlat", c.getDouble(0));
				action.put("cnlng", c.getDouble(1));
				action.put("actionid", c.getInt(2));
				action.put("title", c.getString(3));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			action = null;
		}
		// The cursor and the database are closed on both the found and the not-found paths.
		c.close();
		db.close();
		return action;
	}

	private void showAction(JSONObject action) {
		try {
			// GeoPoint takes integer microdegrees: 39.916443 becomes 39916443, and the cast drops
			// any fraction below one microdegree.
			int lat = (int) (action.getDouble("cnlat") * 1E6);
			int lng = (int) (action.getDouble("cnlng") * 1E6);
			GeoPoint point = new GeoPoint(lat, lng);
			String title = action.optString("title", null);

			// getInt throws when actionid is missing, so an object with coordinates but no id also
			// ends in the not-found toast.
			OverlayItem item = new OverlayItem(point,
					String.valueOf(action.getInt("actionid")), title);
			item.setMarker(getResources().getDrawable(R.drawable.pin_question));
			Drawable marker = getResources().getDrawable(R.drawable.location_normal);
			CheckinOverlay overlay = new CheckinOverlay(CheckinOverlay.TYPE_QUESTION, mMapView, marker, this);
			overlay.addItem(item);
			mMapView.getOverlays().add(overlay);
			mMapView.refresh();

			mMapController.setCenter(point);
			mMapController.setZoom(mMapZoomLevel);
			// optString with a null default means an untitled action keeps the screen's existing
			// title.
			if (title != null)
				setTitle(title);
		} catch (JSONException e) {
			e.printStackTrace();
			Util.toast(this, R.string.not_found, Toast.LENGTH_SHORT, Gravity.TOP);
		}
	}

	void initZoomControls() {
		mZoomInButton = (Button) findViewById(R.id.zoom_in_button);
		mZoomOutButton = (Button) findViewById(R.id.zoom_out_button);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons and tells them apart by the view that was
				// clicked.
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

	private void performZoom(boolean zoomin) {
		// Starts from the map's own level rather than the stored field, because double-click
		// zooming can change the level without passing through here.
		mMapZoomLevel = (int) mMapView.getZoomLevel();
		if (zoomin) {
			// Clamps to 3..19: zooming in at 19 stays at 19, and zooming out at 3 stays at 3.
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
}
