/*
 * Gathers helpers used across screens: posting what-codes with optional Bundles to a Handler,
 * toasts, dialing, handling the app's "yyyy-MM-dd HH:mm:ss" time strings, moving values between
 * JSON objects, Bundles and text views, fetching a bitmap by URL, and distance maths. The only
 * shared state is mPath, read by ImageLoader for its disk cache, and the start times kept between
 * startStat and endStat. getTimeInfo, formatTime and BDLocation2Location are instance methods, so
 * callers need a Util object for them.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garbevan.nextsecond.R;

import com.baidu.location.BDLocation;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the app: handler messages, toasts, time texts, bundles and JSON, distances.
 */
public class Util {
	private static final String TAG = "nexts.util";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final double EARTH_RADIUS = 6378137.0; // metres
	/**
	 * The length of one degree of latitude on a sphere of EARTH_RADIUS, used to turn metres into
	 * degrees.
	 */
	private static final double METRES_PER_DEGREE = 111319.49;

	/**
	 * App folder, with photo/ and update/ below it. Set by TheApplication when it starts.
	 */
	public static String mPath = null;

	private static Map<String, Long> mStatStart = new HashMap<String, Long>();

	public static void notifyHandler(Handler h, int what, int delayMs) {
		notifyHandler(h, what, delayMs, null);
	}

	public static void notifyHandler(Handler h, int what, int delayMs, Bundle data) {
		// A null handler makes the call do nothing, so callers may pass a handler that is not set
		// yet.
		if (h == null)
			return;
		Message msg = h.obtainMessage(what);
		if (data != null)
			msg.setData(data);
		// A delay of 0 queues the message to run as soon as the handler's looper gets to it.
		h.sendMessageDelayed(msg, delayMs);
	}

	public static void toast(Activity activity, int resId, int duration, int gravity) {
		toast(activity, activity.getString(resId), duration, gravity);
	}

	public static void toast(Activity activity, String text, int duration, int gravity) {
		Toast t = Toast.makeText(activity, text, duration);
		// The gravity is applied with zero x and y offsets.
		t.setGravity(gravity, 0, 0);
		t.show();
	}

	public static void call(Context ctx, String number) {
		// ACTION_DIAL only opens the dialer with the number filled in and places no call. NEW_TASK
		// lets a non-activity Context start it.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static String now() {
		// A new SimpleDateFormat is made on each call, because that class is not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * "刚刚", "n秒前" ... "n天前" for the last week, else the date.
	 */
	public String getTimeInfo(Context ctx, String time) {
		Date d = parse(time);
		if (d == null)
			return time;
		// Example: a time 150 seconds old gives seconds = 150, which fails the first three tests
		// and returns n_minutes_ago with 150 / 60 = 2. A time in the future gives a negative count
		// and falls into the first branch.
		long seconds = (System.currentTimeMillis() - d.getTime()) / 1000;
		if (seconds < 2)
			return ctx.getString(R.string.one_second_ago);
		if (seconds < 60)
			return String.format(ctx.getString(R.string.n_seconds_ago), seconds);
		if (seconds < 3600)
			return String.format(ctx.getString(R.string.n_minutes_ago), seconds / 60);
		if (seconds < 86400)
			return String.format(ctx.getString(R.string.n_hours_ago), seconds / 3600);
		if (seconds < 7 * 86400)
			return String.format(ctx.getString(R.string.n_days_ago), seconds / 86400);
		return formatTime(time, "yyyy-MM-dd");
	}

	public String formatTime(String time, String pattern) {
		Date d = parse(time);
		// An unparseable or null time is returned unchanged rather than failing.
		return d == null ? time : new SimpleDateFormat(pattern, Locale.CHINA).format(d);
	}

	private static Date parse(String time) {
		if (time == null)
			return null;
		try {
			return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			Log.e(TAG, "bad time:" + time);
			return null;
		}
	}

	public static void setTextViewFromBundle(TextView v, Bundle b, String key) {
		// A missing key or a null value leaves the view's current text in place. Numbers are shown
		// through String.valueOf.
		if (b.containsKey(key) && b.get(key) != null)
			v.setText(String.valueOf(b.get(key)));
	}

	public static void setEditTextFromBundle(EditText v, Bundle b, String key) {
		setTextViewFromBundle(v, b, key);
	}

	public static void setTextViewFromJSONObject(TextView v, JSONObject obj, String key) {
		// isNull is true both for a missing key and for a JSON null, so either leaves the view
		// unchanged.
		if (!obj.isNull(key))
			v.setText(obj.optString(key));
	}

	public static Bundle Json2Bundle(JSONObject obj) {
		Bundle b = new Bundle();
		Iterator<?> it = obj.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object o = obj.opt(key);
			// Only Integer, Long, Double and Boolean keep their types. Anything else, including
			// nested objects and arrays, is stored as its toString text. JSON nulls are left out,
			// so a later getInt on that key gets the default.
			if (o instanceof Integer)
				b.putInt(key, (Integer) o);
			else if (o instanceof Long)
				b.putLong(key, (Long) o);
			else if (o instanceof Double)
				b.putDouble(key, (Double) o);
			else if (o instanceof Boolean)
				b.putBoolean(key, (Boolean) o);
			else if (o != JSONObject.NULL)
				b.putString(key, o.toString());
		}
		return b;
	}

	public static JSONObject Bundle2Json(Bundle b) {
		JSONObject obj = new JSONObject();
		try {
			// A JSONException ends the loop, so the keys after the failing one are missing from
			// the result.
			for (String key : b.keySet())
				obj.put(key, b.get(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static Bitmap ImageURL2BMP(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			Log.e(TAG, "load image failed:" + url + "," + e);
			return null;
		}
	}

	/**
	 * Great-circle distance in metres.
	 */
	public static double getLongDistance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Example: two points one degree of latitude apart at the same longitude give a of about
		// 7.615e-5, and the method returns about 111319 m, the same as METRES_PER_DEGREE.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	/**
	 * SQL condition for the square of the given half side around a point, on table.cnlat/cnlng
	 * (corrected coordinates) or table.lat/lng.
	 */
	public static String where4Range(double lat, double lng, int metres, boolean corrected, String table) {
		double dLat = metres / METRES_PER_DEGREE;
		// Longitude degrees shrink with the cosine of latitude. At 30 degrees, 1000 m gives dLat
		// of about 0.008983 and dLng of about 0.010373.
		double dLng = metres / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
		String latCol = table + (corrected ? ".cnlat" : ".lat");
		String lngCol = table + (corrected ? ".cnlng" : ".lng");
		// Locale.US keeps the decimal point a dot whatever the device locale, so the SQL parses.
		return String.format(Locale.US, "%s between %.6f and %.6f and %s between %.6f and %.6f",
				latCol, lat - dLat, lat + dLat, lngCol, lng - dLng, lng + dLng);
	}

	public Location BDLocation2Location(BDLocation bd) {
		// Location type 61 maps to the GPS provider and everything else to the network provider.
		Location l = new Location(bd.getLocType() == 61 ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER);
		l.setLatitude(bd.getLatitude());
		l.setLongitude(bd.getLongitude());
		l.setAccuracy(bd.getRadius());
		// The time is when the conversion happens, not when the fix was taken.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Usage statistics: how long each screen was shown, written to the log.
	 */
	public static void startStat(Context ctx) {
		// The key is the class name, so two live instances of the same screen share one slot and
		// the later start overwrites the earlier.
		mStatStart.put(ctx.getClass().getName(), System.currentTimeMillis());
	}

	public static void endStat(Context ctx) {
		// The entry is removed as it is read, so an endStat with no matching startStat logs
		// nothing.
		Long start = mStatStart.remove(ctx.getClass().getName());
		if (start != null)
			Log.i(TAG, "stat " + ctx.getClass().getSimpleName() + ":" + (System.currentTimeMillis() - start) + "ms");
	}

	public static void trace(String text) {
		Log.d(TAG, "trace " + text);
	}
}
