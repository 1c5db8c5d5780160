// A plain stand-in for the Baidu map SDK's MKMapViewListener. The stand-in map has no base map to
// load, move or click on, so it registers the listener but has no event for it.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
	void onMapMoveFinish();

	void onClickMapPoi(MapPoi mapPoiInfo);

	void onGetCurrentMap(Bitmap bitmap);

	void onMapAnimationFinish();

	void onMapLoadFinish();
}
