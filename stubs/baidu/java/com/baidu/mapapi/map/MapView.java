// A plain stand-in for the Baidu map SDK's MapView. It draws no base map: it keeps its overlays,
// its centre and zoom (set through getController()), draws the overlays' markers on a blank
// background, and hands a tap first to the overlays (topmost first), then to the touch listener.
// A touch on the view and a test both tap through tap(GeoPoint).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final String STATE_LAT = "mapview.center.lat";
	private static final String STATE_LNG = "mapview.center.lng";
	private static final String STATE_ZOOM = "mapview.zoom";

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private MKMapTouchListener mTouchListener = null;
	// Tiananmen until the app centres the map somewhere.
	GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	float mZoom = 12;
	boolean mClickEnabled = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public float getZoomLevel() {
		return mZoom;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		// no base map, so no map events to report
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		mTouchListener = listener;
	}

	public void setDoubleClickZooming(boolean enable) {
		// the stand-in recognises single taps only
	}

	public void refresh() {
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		mOverlays.clear();
		mTouchListener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_LAT, mCenter.getLatitudeE6());
		outState.putInt(STATE_LNG, mCenter.getLongitudeE6());
		outState.putFloat(STATE_ZOOM, mZoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(STATE_LAT)) {
			mCenter = new GeoPoint(savedInstanceState.getInt(STATE_LAT),
					savedInstanceState.getInt(STATE_LNG));
			mZoom = savedInstanceState.getFloat(STATE_ZOOM, mZoom);
			invalidate();
		}
	}

	/**
	 * A tap on the map at the point: the overlays are asked from the topmost down, and when none
	 * takes it the touch listener gets onMapClick. Returns whether anything handled it.
	 */
	public boolean tap(GeoPoint point) {
		if (!mClickEnabled)
			return false;
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(point, this))
				return true;
		}
		if (mTouchListener != null) {
			mTouchListener.onMapClick(point);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
			tap(fromPixels(event.getX(), event.getY()));
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
			overlay.draw(canvas, this);
	}

	// Web Mercator: the world is 256 * 2^zoom pixels wide.
	private double worldPixels() {
		return 256 * Math.pow(2, mZoom);
	}

	private static double mercator(double latDeg) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latDeg)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	/** Screen position of a point, x and y in pixels. */
	float[] toPixels(GeoPoint p) {
		double world = worldPixels();
		double x = getWidth() / 2.0
				+ (p.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6 / 360 * world;
		double y = getHeight() / 2.0
				- (mercator(p.getLatitudeE6() / 1e6) - mercator(mCenter.getLatitudeE6() / 1e6))
				/ (2 * Math.PI) * world;
		return new float[] { (float) x, (float) y };
	}

	GeoPoint fromPixels(float x, float y) {
		double world = worldPixels();
		double lng = mCenter.getLongitudeE6() / 1e6 + (x - getWidth() / 2.0) / world * 360;
		double m = mercator(mCenter.getLatitudeE6() / 1e6)
				- (y - getHeight() / 2.0) / world * 2 * Math.PI;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(m)) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	/** Distance in pixels between two points at the current zoom. */
	double pixelDistance(GeoPoint a, GeoPoint b) {
		float[] pa = toPixels(a);
		float[] pb = toPixels(b);
		return Math.hypot(pa[0] - pb[0], pa[1] - pb[1]);
	}
}
