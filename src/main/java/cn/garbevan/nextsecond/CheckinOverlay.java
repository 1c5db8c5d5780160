/*
 * Shows map markers of a single kind, fixed when the overlay is built. On a tap, onTap reads the
 * tapped OverlayItem and acts on it: for questions and lawyers it starts an activity with data
 * taken from the item's title or snippet, and for law firms it shows a toast. For search results
 * it posts the point's E6 coordinates to the handler, so setHandler must be called before such
 * taps matter.
 */
package cn.garbevan.nextsecond;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cn.garbevan.common.Util;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKSearch;

/**
 * Markers on the map; what a tap does depends on the type: 1 question (title is the action id)
 * opens the topic, 2 law firm shows its name, 3 lawyer (snippet is the user JSON) opens the
 * lawyer's profile, 4 search result sends message 4 with the point to the handler.
 */
public class CheckinOverlay extends ItemizedOverlay<OverlayItem> {
	static final int TYPE_QUESTION = 1;
	static final int TYPE_LAWFIRM = 2;
	static final int TYPE_LAWYER = 3;
	static final int TYPE_SEARCH_RESULT = 4;

	private int mType;
	private Context mContext = null;
	/**
	 * Stays null until setHandler is called; notifyHandler then drops the search-result message.
	 */
	private Handler mHandler = null;

	public CheckinOverlay(int type, MapView mapView, Drawable marker, Context c) {
		super(marker, mapView);
		mType = type;
		mContext = c;
	}

	public CheckinOverlay(int type, MapView mapView, MKSearch search, Drawable marker,
			Context c) {
		this(type, mapView, marker, c);
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		Intent intent = null;
		switch (mType) {
		case TYPE_QUESTION:
			intent = new Intent();
			// The title must be a decimal integer, or parseInt throws NumberFormatException out of
			// the tap.
			intent.putExtra("ACTION_ID", Integer.parseInt(item.getTitle()));
			intent.setClass(mContext, TopicActivity.class);
			mContext.startActivity(intent);
			return true;
		case TYPE_LAWFIRM:
			Toast.makeText(mContext, item.getTitle(), Toast.LENGTH_SHORT).show();
			return true;
		case TYPE_LAWYER:
			intent = new Intent();
			intent.putExtra(LawyerInfoActivity.KEY_DATA, item.getSnippet());
			intent.setClass(mContext, LawyerInfoActivity.class);
			mContext.startActivity(intent);
			return true;
		case TYPE_SEARCH_RESULT:
			Bundle b = new Bundle();
			// E6 values are degrees times one million as ints; for example, 39.9 degrees becomes
			// 39900000.
			b.putInt("MAP_LAT_E6", item.getPoint().getLatitudeE6());
			b.putInt("MAP_LNG_E6", item.getPoint().getLongitudeE6());
			Util.notifyHandler(mHandler, 4, 0, b);
			return true;
		}
		// An unknown type returns false, so the tap is not consumed.
		return false;
	}
}
