// A plain stand-in for the Baidu map SDK's ItemizedOverlay: a list of items drawn with their own
// marker or the overlay's. A tap within reach of an item (the topmost one if several) calls
// onTap(index), which subclasses override.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	// how close to an item's point a tap must land, in dp
	private static final float TAP_REACH_DP = 24;

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public void removeAll() {
		mItems.clear();
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	boolean onTap(GeoPoint point, MapView mapView) {
		double reach = TAP_REACH_DP * mapView.getResources().getDisplayMetrics().density;
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mapView.pixelDistance(point, mItems.get(i).getPoint()) <= reach)
				return onTap(i);
		}
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (Item item : mItems) {
			Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
			if (marker == null)
				continue;
			float[] p = mapView.toPixels(item.getPoint());
			int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 32;
			int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 32;
			// the marker stands on its point: bottom centre
			marker.setBounds((int) p[0] - w / 2, (int) p[1] - h, (int) p[0] + w / 2, (int) p[1]);
			marker.draw(canvas);
		}
	}
}
