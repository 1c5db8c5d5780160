package cn.garbevan.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable copy of a JSONObject. Top-level entries are put by reference, so nested objects and
 * arrays are shared with the source. The entries live in the superclass, so they are serialized as
 * the object's JSON text.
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
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			JSONObject json = new JSONObject((String) in.readObject());
			Iterator<?> it = json.keys();
			while (it.hasNext()) {
				String name = (String) it.next();
				put(name, json.get(name));
			}
		} catch (JSONException e) {
			throw new IOException(e);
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
