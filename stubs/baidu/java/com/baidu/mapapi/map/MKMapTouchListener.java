// A plain stand-in for the Baidu map SDK's MKMapTouchListener. MapView.tap calls onMapClick for a
// tap that no overlay takes; the stand-in recognises no double or long clicks.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface MKMapTouchListener {
	void onMapClick(GeoPoint point);

	void onMapDoubleClick(GeoPoint point);

	void onMapLongClick(GeoPoint point);
}
