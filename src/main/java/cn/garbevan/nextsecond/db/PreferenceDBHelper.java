/*
 * Stores string settings as name/value rows in the preference table, keyed by name. put looks up
 * the current value first and then chooses between insert and update; get returns the value of the
 * matching row or null.
 */
package cn.garbevan.nextsecond.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.garbevan.common.Log;

public class PreferenceDBHelper extends DBHelper {

	private static final String TAG="SQLite[Preference]";

	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";
	
	private static final String mTable = "preference";
	private static final String mCreateSql = " create table  preference(name text primary key,value text) ";
	
	
	public PreferenceDBHelper(Context c) {
		super(c, mTable, KEY_NAME);
		Log.d(TAG, "class constructor");
	}


	public void put(String name, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_VALUE, value);
		// A first put("lang","en") finds null and inserts; a later put("lang","fr") finds "en" and
		// updates the same row.
		String curVal=this.get(name);
		if (curVal == null) {
			this.insert(values);
		} else {
			this.update(values, KEY_NAME + "='" + name + "'", null);
		}
	}

	public String get(String key) {
		SQLiteDatabase db = getReadableDatabase();
		String[] keys = new String[] { KEY_VALUE };
		// Only the value column is selected, with no ordering or limit.
		Cursor c = query(db,keys, KEY_NAME + "='" + key + "'", null,null	);
		String value = null;
		if (c.moveToNext()) {
			value = c.getString(0);
		}
		c.close();
		db.close();
		// null when no row has that name.
		return value;
	}

}
