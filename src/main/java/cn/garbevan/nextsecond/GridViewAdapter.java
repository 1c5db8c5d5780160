/*
 * Feeds an int[][] of {drawable id, string id} pairs to a grid. getView reuses a recycled TextView
 * or makes a centred one, sets the string, and puts the drawable above it with the constructor's
 * fixed bounds. With cached true, drawables are loaded once per position and kept in mDrawables;
 * otherwise each bind loads a new one. calcImageSize gives a caller a size to use for those
 * bounds.
 */
package cn.garbevan.nextsecond;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grid of cells, each a TextView with a picture on top of its text. Each row of the list is
 * {drawable resource id, string resource id}; the picture gets the bounds given to the
 * constructor.
 */
public class GridViewAdapter extends BaseAdapter {
	private Context mContext;
	private int[][] mList;
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;
	private boolean mCached;
	private Drawable[] mDrawables;

	/**
	 * Picture size in pixels for a grid of three columns: a third of the screen width less the
	 * cell padding, kept between 48dp and 128dp.
	 */
	public static short calcImageSize(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float density = dm.density;
		// Example: a 1080 px wide screen at density 3 gives 360 - 96 = 264, inside the range of
		// 144 to 384, so the result is 264.
		int size = dm.widthPixels / 3 - (int) (32 * density);
		int min = (int) (48 * density);
		int max = (int) (128 * density);
		if (size < min) {
			size = min;
		} else if (size > max) {
			size = max;
		}
		// Sizes are clamped to 128dp first, so for any real density the value fits in a short.
		return (short) size;
	}

	public GridViewAdapter(Context c, int[][] list, int left, int top, int right, int bottom,
			boolean cached) {
		mContext = c;
		mList = list;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mCached = cached;
		if (mCached) {
			mDrawables = new Drawable[list.length];
		}
	}

	@Override
	public int getCount() {
		return mList.length;
	}

	@Override
	public JSONObject getItem(int position) {
		// A new object is built on every call, holding the two resource ids under "drawableid" and
		// "stringid".
		JSONObject item = new JSONObject();
		try {
			item.put("drawableid", mList[position][0]);
			item.put("stringid", mList[position][1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		// A recycled view that is not a TextView is ignored and a new one is made.
		if (convertView instanceof TextView) {
			text = (TextView) convertView;
		} else {
			text = new TextView(mContext);
			text.setGravity(Gravity.CENTER);
		}
		text.setText(mList[position][1]);
		// setCompoundDrawables draws with the bounds set on the drawable, not its intrinsic size,
		// which is why getDrawable always sets them.
		text.setCompoundDrawables(null, getDrawable(position), null, null);
		return text;
	}

	private Drawable getDrawable(int position) {
		Drawable d = null;
		if (mCached) {
			// When cached, one Drawable instance per position is shared by every view that shows
			// that position.
			d = mDrawables[position];
		}
		if (d == null) {
			// Context.getDrawable needs API level 21 or later.
			d = mContext.getDrawable(mList[position][0]);
			d.setBounds(mLeft, mTop, mRight, mBottom);
			if (mCached) {
				mDrawables[position] = d;
			}
		}
		return d;
	}
}
