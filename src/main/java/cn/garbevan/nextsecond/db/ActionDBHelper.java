/*
 * Maps action records received as JSON onto rows of the actions table, or of another table with
 * the same columns through the three-argument constructor, and reads aggregate values over the
 * stored ids. Each insert path first converts the object with JSONObject2ContentValues, then
 * passes it to DBHelper's insertOrUpdate with a condition on the object's actionid, so a repeated
 * action overwrites its row instead of failing. The batch insert opens one writable database,
 * reuses it for every element and closes it at the end. Each aggregate query opens a readable
 * database, reads one value from the single result row and closes both cursor and database.
 */
package cn.garbevan.nextsecond.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.garbevan.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionDBHelper extends DBHelper {

	private static final String TAG="SQLite[Actions]";
	public static final String KEY_ID = "_id";
	public static final String KEY_ACTIONTYPE = "actiontype";
	public static final String KEY_USERID = "userid";
	public static final String KEY_USERTYPE = "usertype";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_SNAPSHOT = "snapshot";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_UPDATETIME = "updatetime";
	public static final String KEY_CNLAT = "cnlat";
	public static final String KEY_CNLNG = "cnlng";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_REPLYCOUNT = "replycount";
	public static final String KEY_LAWYER_REPLYCOUNT = "lawyer_replycount";
	public static final String KEY_OTHER_REPLYCOUNT ="other_replycount";
	public static final String KEY_ASKCOUNT="askcount";
	/**
	 * Default table for the one-argument constructor.
	 */
	private static final String mTable = "actions";

	
	/**
	 * Lets a subclass reuse this column mapping for another table whose columns match actions, as
	 * QueryActionDBHelper does.
	 */
	public ActionDBHelper(Context c, String table, String key) {
		super(c, table, key);
	}

	public ActionDBHelper(Context c) {
		super(c, mTable, KEY_ID);
	}

	/**
	 * Required fields are read with getInt or getString, which throw when a key is missing or of
	 * the wrong type. Optional fields are only added when present, so on the update path of
	 * insertOrUpdate an absent field leaves the stored column unchanged.
	 */
	private ContentValues JSONObject2ContentValues(JSONObject obj) {
		ContentValues values = new ContentValues();
		try {
			// The server's actionid becomes the _id primary key, which is what the insert
			// conditions below match on.
			values.put(KEY_ID, obj.getInt("actionid"));
			values.put(KEY_ACTIONTYPE, obj.getInt("actiontype"));
			values.put(KEY_USERID, obj.getInt("userid"));
			values.put(KEY_USERTYPE, obj.getInt("usertype"));
			values.put(KEY_NICKNAME, obj.getString("nickname"));
			values.put(KEY_TITLE, obj.getString("title"));
			values.put(KEY_CONTENT, obj.getString("content"));
			values.put(KEY_UPDATETIME, obj.getString("updatetime"));
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the column out.
			if (!obj.isNull(KEY_PHOTO))
				values.put(KEY_PHOTO, obj.getString(KEY_PHOTO));
			if (!obj.isNull(KEY_SNAPSHOT))
				values.put(KEY_SNAPSHOT, obj.getString(KEY_SNAPSHOT));
			// The coordinates are only tested for presence with has and are put as strings into
			// double columns.
			if(obj.has(KEY_CNLAT))
				values.put(KEY_CNLAT, obj.getString(KEY_CNLAT));
			else
				Log.d(TAG, "no cnlat,igonred");
				
			if(obj.has(KEY_CNLNG))	
				values.put(KEY_CNLNG, obj.getString(KEY_CNLNG));
			else
				Log.d(TAG, "no cnlng,igonred");
			
			if(obj.has(KEY_LAT))
				values.put(KEY_LAT, obj.getString(KEY_LAT));
			else
				Log.d(TAG, "no lat,igonred");
			if(obj.has(KEY_LNG))	
				values.put(KEY_LNG, obj.getString(KEY_LNG));
			else
				Log.d(TAG, "no lng,igonred");
			
			// stored reply count is one less than the server's
			values.put(KEY_REPLYCOUNT, obj.getInt(KEY_REPLYCOUNT)-1);
			// Unlike replycount, these three counts are stored exactly as received.
			values.put(KEY_LAWYER_REPLYCOUNT, obj.getInt(KEY_LAWYER_REPLYCOUNT));
			values.put(KEY_OTHER_REPLYCOUNT, obj.getInt(KEY_OTHER_REPLYCOUNT));
			values.put(KEY_ASKCOUNT, obj.getInt(KEY_ASKCOUNT));
			

		} catch (JSONException e) {
			// Any missing or mistyped required field ends here, and the whole object yields null
			// rather than a partial set of values.
			e.printStackTrace();
			values=null;
		}
		return values;
	}

	@Override
	public void insert(JSONObject obj) {
		// Its own database is opened and closed inside insertOrUpdate.
		ContentValues values=JSONObject2ContentValues(obj);
		try {
			int actionid = obj.getInt("actionid");
			// For actionid 42 the condition is "_id=42", so a primary-key conflict turns into an
			// update of row 42. A missing actionid throws before anything is written.
			this.insertOrUpdate(values, KEY_ID+"="+actionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes through the caller's open database and leaves it open, so the caller decides when to
	 * close it.
	 */
	public void insert(SQLiteDatabase d, JSONObject obj) {
		ContentValues values=JSONObject2ContentValues(obj);
		try {
			int actionid = obj.getInt("actionid");
			this.insertOrUpdate(d, values, "_id="+ actionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One element that fails to parse is logged and skipped; the rest are still written before the
	 * shared database is closed.
	 */
	public void insert(JSONArray objs) {
		SQLiteDatabase d=getWritableDatabase();
		for(int i=0;i<objs.length();i++) {
			try {
				JSONObject obj = (JSONObject) objs.get(i);
				this.insert(d, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		d.close();
	}
		
	/**
	 * get smallest actionid in DB
	 */
	public int getMinActionId() {
		// The SQL names the actions table itself rather than the helper's table. An aggregate
		// without GROUP BY always returns exactly one row, even on an empty table, where it holds
		// NULL.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select min(" + KEY_ID + ") as minid from actions";
		Cursor c = query(db, sql, null);
		int minActionId;
		// Moves onto that single result row before reading column 0.
		c.moveToNext();
		minActionId = c.getInt(0);
		c.close();
		db.close();
		return minActionId;

	}

	public int getMaxActionId() {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select max(" + KEY_ID + ") as maxid from actions";
		Cursor c = query(db, sql, null);
		c.moveToNext();
		int maxActionId = c.getInt(0);
		c.close();
		db.close();
		return maxActionId;
	}
	
	/**
	 * The where text is appended as raw SQL, so it must be a complete condition; for example
	 * "actiontype=2" gives "... from actions where actiontype=2".
	 */
	public int getMinActionId(String where){
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select min(" + KEY_ID + ") as minid from actions where " + where;
		Cursor c = query(db, sql, null);
		int minActionId;
		c.moveToNext();
		minActionId = c.getInt(0);
		c.close();
		db.close();
		return minActionId;
	}
	
	public int getCount(){
		SQLiteDatabase db = getReadableDatabase();
		// count(_id) counts every row, because _id is the integer primary key and cannot be NULL.
		String sql = "select count("+KEY_ID+") as count from actions";
		Cursor c = query(db, sql, null);
		c.moveToNext();
		int count= c.getInt(0);
		c.close();
		db.close();
		return count;
	}
	
}
