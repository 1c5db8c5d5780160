/*
 * Reads and flags rows of the messages table through DBHelper's generic query and update methods.
 * A message is looked up by _id, counted with a caller-supplied condition, or marked by writing
 * its flag value; inserting is left to inherited methods such as returnPKAfterInsert, which
 * returns the new autoincrement id.
 */
package cn.garbevan.nextsecond.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import cn.garbevan.common.Log;

public class MessageDBHelper extends DBHelper {
	
	public static final String KEY_ID = "_id";
	public static final String KEY_MSGTYPE = "msgtype";
	public static final String KEY_FROM_USERID = "from_userid";
	public static final String KEY_FROM_USERTYPE = "from_usertype";
	public static final String KEY_FROM_NICKNAME = "from_nickname";
	public static final String KEY_TO_USERID = "to_userid";
	public static final String KEY_TO_USERTYPE = "to_usertype";
	public static final String KEY_TO_NICKNAME = "to_nickname";
	public static final String KEY_FROM_TOPIC = "from_topic";
	public static final String KEY_TO_TOPIC = "to_topic";
	public static final String KEY_SENDTIME = "sendtime";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_REF_ACTIONID = "ref_actionid";
	public static final String KEY_FLAG = "flag";
	
	private static final String mTable = "messages";
	
	/**
	 * Allows the same message operations on another table with the same columns.
	 */
	public MessageDBHelper(Context c, String table, String key) {
		super(c, table, key);
	}

	public MessageDBHelper(Context c) {
		super(c, mTable, KEY_ID);
	}
	
	/**
	 * Reads one message into a Bundle. Columns ending in "id" or "type", plus flag, are read as
	 * ints; all others, sendtime included, are read as strings. No such message gives an empty
	 * Bundle.
	 */
	public Bundle getMessage(int msgid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is concatenated into the selection, for example "_id=5".
		Cursor c = query(db, KEY_ID + "=" + msgid);
		Bundle obj = new Bundle();
		String[] cols = c.getColumnNames();
		// Only the first row is read; _id is the primary key, so at most one row can match.
		if(c.moveToNext())
			for(int i=0;i<c.getColumnCount();i++){
				// For example _id and ref_actionid end in "id" and msgtype ends in "type", so they
				// become ints, while from_topic and content become strings.
				if(cols[i].endsWith("id")||cols[i].endsWith("type")||cols[i].equalsIgnoreCase(KEY_FLAG)) {
					obj.putInt(cols[i], c.getInt(i));
				} else {
					obj.putString(cols[i], c.getString(i));
				}
			}
		Log.d(obj.keySet().toString());
		c.close();
		db.close();
		return obj;
	}
	
	/**
	 * get message count by where condition
	 */
	public int getMessageCount(String selection){
		SQLiteDatabase db=this.getReadableDatabase();
		// Loads every matching row into the cursor just to take its row count; a null selection
		// counts all messages.
		Cursor c = query(db,selection);
		int count=c.getCount();
		c.close();
		db.close();
		return count;
	}
	
	public int setFlag(int id,int flag) {
		ContentValues values=new ContentValues();
		// _id is written with its existing value, so only flag actually changes.
		values.put(KEY_ID, id);
		values.put(KEY_FLAG,flag);
		// Returns the number of updated rows, 0 when no message has that id.
		return this.update(values, KEY_ID + "=" +id, null);
		
	}

}
