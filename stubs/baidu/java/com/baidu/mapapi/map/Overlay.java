// A plain stand-in for the Baidu map SDK's Overlay, the base of what a MapView's overlay list
// holds. MapView asks each overlay to draw itself and to take a tap.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {

	void draw(Canvas canvas, MapView mapView) {
	}

	boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
