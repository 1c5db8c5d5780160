// A plain stand-in for the Baidu map SDK's MapController: sets the centre and zoom its MapView
// keeps. There is no animation, animateTo moves at once (and then sends its message, if any).
package com.baidu.mapapi.map;

import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}

	public void setZoom(float zoom) {
		mMapView.mZoom = zoom;
		mMapView.invalidate();
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void animateTo(GeoPoint point, Message message) {
		setCenter(point);
		if (message != null && message.getTarget() != null)
			message.sendToTarget();
	}
}
