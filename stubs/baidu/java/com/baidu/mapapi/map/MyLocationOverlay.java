// A plain stand-in for the Baidu map SDK's MyLocationOverlay: shows the fix it is given as a blue
// dot in a light accuracy circle. The stand-in has no compass.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private LocationData mData = null;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		mData = data;
	}

	public void enableCompass() {
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (mData == null)
			return;
		float[] p = mapView.toPixels(new GeoPoint((int) (mData.latitude * 1e6),
				(int) (mData.longitude * 1e6)));
		float density = mapView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(0x40, 0x30, 0x80, 0xFF));
		canvas.drawCircle(p[0], p[1], 20 * density, paint);
		paint.setColor(Color.rgb(0x30, 0x80, 0xFF));
		canvas.drawCircle(p[0], p[1], 6 * density, paint);
	}
}
