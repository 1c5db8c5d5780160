package cn.garbevan.common;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable copy of a JSONObject. Top-level entries are put by reference, so nested objects and
 * arrays are shared with the source.
 */
public class MyJSONObject extends JSONObject implements Serializable {
	private static final long serialVersionUID = -1051307679073099265L;

	public MyJSONObject(JSONObject json) {
		super();
		Iterator<?> it = json.keys();
		
		try {
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = json.get(name);				
				put(name, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public void dump() {
		Iterator<?> it = keys();
		try {
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = get(name);
				Log.d(name + ":" + value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
