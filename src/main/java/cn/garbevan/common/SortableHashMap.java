/*
 * Turns a JSON object into a HashMap row for list adapters and orders such rows by one integer
 * key, which is actionid unless the constructor is given another. valueOf copies string, integer,
 * double and nested-object values and logs any other type. It also keeps the original object under
 * RAW_DATA, so binders can still read the full JSON.
 */
package cn.garbevan.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SortableHashMap implements Comparator<HashMap<String, Object>> {
	private static final String TAG = "nexts.SortableHashMap";

	private String mSortKey = "actionid";

	public static final String RAW_DATA = "RAW_DATA";

	public SortableHashMap(String k) {
		if (k != null)
			mSortKey = k;
	}

	@Override
	public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
		// Rows missing the key, or holding values that are not both Integer, compare as equal (0).
		if (!lhs.containsKey(mSortKey) || !rhs.containsKey(mSortKey)) {
			Log.e(TAG, "object does not have the sort key attribute!");
			return 0;
		}
		Object l = lhs.get(mSortKey);
		Object r = rhs.get(mSortKey);
		if (l instanceof Integer && r instanceof Integer) {
			return ((Integer) l).compareTo((Integer) r);
		}
		return 0;
	}

	public static HashMap<String, Object> valueOf(JSONObject obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			for (Iterator<?> keys = obj.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				Object value = obj.get(key);
				if (value instanceof String) {
					map.put(key, obj.getString(key));
				} else if (value instanceof Integer) {
					map.put(key, obj.getInt(key));
				} else if (value instanceof Double) {
					map.put(key, obj.getDouble(key));
				} else if (value instanceof JSONObject) {
					map.put(key, obj.getJSONObject(key));
				} else {
					Log.e(TAG, "unimplemented object type for insert:" + value.getClass().getName());
				}
			}
			map.put(RAW_DATA, obj);
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
}
