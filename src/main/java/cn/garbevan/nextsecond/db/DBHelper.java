/*
 * Shared SQLite layer for all helpers: every subclass opens the same database file at the same
 * schema version and differs only in the table name and key column given to the constructor, which
 * the table-level methods use. onCreate builds all five tables at once, so whichever helper first
 * opens the file creates the tables for the others, and validateTables adds any that are missing
 * later. Writes come in two styles: methods that open a writable database, act and close it, and
 * overloads that take the caller's open SQLiteDatabase and leave it open. JSON objects are turned
 * into ContentValues key by key, and insertOrUpdate tries an insert before falling back to an
 * update.
 */
package cn.garbevan.nextsecond.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.garbevan.common.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DBHelper extends SQLiteOpenHelper {
	/**
	 * Table every generic insert, query, update and delete acts on; the raw-SQL query overload
	 * ignores it.
	 */
	private String TBL_NAME;
	/**
	 * Key column, used by del to match a row by id.
	 */
	private String TBL_KEY;
	/**
	 * One file name for every subclass, so all tables live in the same database.
	 */
	private static String DB_NAME = "nexts.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older version on the next
	 * open.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String TAG="SQLite";
	
	/**
	 * Must stay index-aligned with CREATE_SQL: validateTables runs CREATE_SQL[i] when table
	 * ALL_TBLS[i] is missing.
	 */
	private String[] ALL_TBLS=new String[]{"actions","queryactions","preference","users","messages"};
	
	/**
	 * actions and queryactions have identical columns, which lets one JSON mapping serve both.
	 * messages alone uses autoincrement ids and gives flag a default of 0.
	 */
	private String[] CREATE_SQL=new String[]{
			//actions
			" create table actions(_id integer primary key,"
					+ "actiontype integer," + "userid integer,"
					+ "usertype integer," + "nickname text," + "title text,"
					+ "content text," + "photo text," + "snapshot text,"
					+ "updatetime datetime," 
					+ "cnlat double," + "cnlng double," 
					+ "lat double," + "lng double,"
					+ "replycount integer,"
					+ "lawyer_replycount integer,"
					+ "other_replycount integer,"
					+ "askcount integer"
					+ ")",
			//queryactions		
			" create table queryactions(_id integer primary key,"
					+ "actiontype integer," + "userid integer,"
					+ "usertype integer," + "nickname text," + "title text,"
					+ "content text," + "photo text," + "snapshot text,"
					+ "updatetime datetime,"
					+ "cnlat double," + "cnlng double," 
					+ "lat double," + "lng double,"
					+ "replycount integer," 
					+ "lawyer_replycount integer,"
					+ "other_replycount integer,"
					+ "askcount integer"
					+ ")",
			//preference		
			" create table preference(name text primary key,value text) ",
			//users		
			" create table users(_id integer primary key,usertype integer,nickname text, email text,lawyercert text,lawfirm text, "
					+ "mobile text,phone text, province text,city text,address text)",
			//messages		
			" create table messages(_id integer primary key autoincrement,msgtype integer,"
					+ "from_userid integer,from_usertype integer,from_nickname text,"
					+ "to_userid integer,to_usertype integer,to_nickname text,"
					+ "from_topic text,to_topic text,"
					+ "sendtime datetime,title text,content text,"
					+ "ref_actionid integer,flag integer default 0)",
							
			};
	

	/**
	 * No database is opened here; SQLiteOpenHelper opens it lazily on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context, String table, String key) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.TBL_NAME = table;
		this.TBL_KEY = key;
	}
	
	
	/**
	 * Runs only when the database file does not exist yet, creating every table in array order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		for(int i=0;i<CREATE_SQL.length;i++){
			db.execSQL(CREATE_SQL[i]);
		}
		Log.d(TAG, "tables created");
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * SQLiteDatabase.insert does not throw on a constraint conflict; it returns -1 and the row is
	 * not written, with no update fallback here.
	 */
	public void insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TBL_NAME, null, values);
		db.close();
	}
	
	/**
	 * insertOrThrow raises SQLiteConstraintException on a conflict such as a duplicate primary
	 * key; the same values are then written to the rows matched by condition, a raw SQL string
	 * such as "_id=42". finally closes the database after either path or any other exception.
	 */
	public void insertOrUpdate(ContentValues values,String condition){
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.insertOrThrow(TBL_NAME, null, values);
		} catch(SQLiteConstraintException sce){
			Log.d(TAG, "duplicate record, will update it:"+condition);
			db.update(TBL_NAME, values, condition, null);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Same insert-then-update logic on the caller's database, which stays open; a null database
	 * writes nothing.
	 */
	public void insertOrUpdate(SQLiteDatabase d,ContentValues values,String condition){
		if(d!=null)
			try {
				d.insertOrThrow(TBL_NAME, null, values);
			} catch(SQLiteConstraintException sce){
				Log.d(TAG, "duplicate record, will update it:"+condition);
				d.update(TBL_NAME, values, condition, null);
			} 
	}
	
	/**
	 * Each query overload returns an open cursor that the caller must close, along with the
	 * database it passed in.
	 */
	public Cursor query(SQLiteDatabase db) {
		return db.query(TBL_NAME, null, null, null, null, null, null);
	}
	
	public Cursor query(SQLiteDatabase db,String selection) {
		return db.query(TBL_NAME, null, selection, null, null, null, null);
	}

	/**
	 * Runs the caller's full SQL; selectionArgs fill any ? placeholders in order.
	 */
	public Cursor query(SQLiteDatabase db,String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * limitation is the LIMIT clause text, for example "10".
	 */
	public Cursor query(SQLiteDatabase db,String[] columns, String selection,
			String orderBy,String limitation) {
		return db.query(TBL_NAME, columns, selection, null, null, null,
				orderBy,limitation);
	}

	/**
	 * Returns the number of rows changed, 0 when nothing matches where.
	 */
	public int update(ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int count = db.update(TBL_NAME, values, where, whereArgs);
		db.close();
		return count;
	}
	
	public void delAll(SQLiteDatabase db) {
		try{
			// The always-true condition matches every row; any error is printed and swallowed, and
			// the caller's database stays open.
			db.delete(TBL_NAME, "1=1", new String[] {});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void delAll() {
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			// If getWritableDatabase throws, db stays null and the finally block skips the close.
			db.delete(TBL_NAME, "1=1", new String[] {});
		} catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			if(db!=null) 
				db.close();
		}
	}
	
	public void del(int id) {
		SQLiteDatabase db = getWritableDatabase();
		// The id is bound as a parameter and matched against the key column given at construction.
		db.delete(TBL_NAME, TBL_KEY + "=?",new String[]{String.valueOf(id)});
	}
	
	/**
	 * The empty body means close() on the helper, including the call in finalize, does nothing;
	 * databases are closed through their own SQLiteDatabase objects in each method.
	 */
	@Override
	public void close() {
	}
	
	/**
	 * Versions 1 to 3 fall through to the same block, which adds the three count columns to both
	 * action tables. Upgrading from 2 to 5 adds them and logs true; from 4 to 5 the default branch
	 * changes nothing and logs false.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean updated=false;
		switch (oldVersion){
		case 1:
		case 2:
		case 3:
			db.execSQL("ALTER TABLE actions ADD COLUMN lawyer_replycount integer");
			db.execSQL("ALTER TABLE actions ADD COLUMN other_replycount integer");
			db.execSQL("ALTER TABLE actions ADD COLUMN askcount integer");
			db.execSQL("ALTER TABLE queryactions ADD COLUMN lawyer_replycount integer");
			db.execSQL("ALTER TABLE queryactions ADD COLUMN other_replycount integer");
			db.execSQL("ALTER TABLE queryactions ADD COLUMN askcount integer");
			updated=true;
			break;
			default:
				break;		
		}
		
		Log.i(TAG,"db upgrade from "+oldVersion+" to "+newVersion+":"+updated);
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
		Log.d(TAG,"db closed");
	}
	
	/**
	 * Counts sqlite_master entries of type table with the trimmed name. A null name skips the
	 * query, and a query error leaves the result false.
	 */
	public boolean hasTable(SQLiteDatabase d,String tableName){
		boolean result=false;
		if(tableName!=null) {
			try {
				String sql = "select count(*) as c from Sqlite_master  where type ='table'"
						+ " and name =? ";
						Cursor cursor = d.rawQuery(sql, new String[] { tableName.trim() });
						if (cursor.moveToNext()) {
							int count = cursor.getInt(0);
							if (count > 0) {
								result = true;
							}
						}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(TAG,tableName+" exist:"+result);
		}
		return result;
	}

	/**
	 * Each JSON key becomes a column of the same name, so keys must match the table's columns.
	 * Only String, Integer and Double values are copied; any other value type is logged and left
	 * out.
	 */
	public void insert(JSONObject obj) {
		@SuppressWarnings("unchecked")
		Iterator<String> it = obj.keys();
		ContentValues values = new ContentValues();
		try {
			while (it.hasNext()) {
				String key = it.next();
				Object o = obj.get(key);
				if (o instanceof String) {
					values.put(key, obj.getString(key));
				} else if (o instanceof Integer) {
					values.put(key, obj.getInt(key));
				} else if (o instanceof Double) {
					values.put(key, obj.getDouble(key));
				} else
					Log.e(TAG,
							"unimplemented object type for insert:"
									+ o.getClass().getName());
			}
			this.insert(values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same key-to-column conversion as insert, but returns the row id from db.insert, which for
	 * the messages table is the new autoincrement _id. It stays -1 when the insert fails or the
	 * JSON cannot be read.
	 */
	public long returnPKAfterInsert(JSONObject obj) {
		long PK = -1;
		@SuppressWarnings("unchecked")
		Iterator<String> it = obj.keys();
		ContentValues values = new ContentValues();
		try {
			while (it.hasNext()) {
				String key = it.next();
				Object o = obj.get(key);
				if (o instanceof String) {
					values.put(key, obj.getString(key));
				} else if (o instanceof Integer) {
					values.put(key, obj.getInt(key));
				} else if (o instanceof Double) {
					values.put(key, obj.getDouble(key));
				} else
					Log.e(TAG,
							"unimplemented object type for insert:"
									+ o.getClass().getName());
			}
			SQLiteDatabase db = getWritableDatabase();
			PK = db.insert(TBL_NAME, null, values);
			if (PK > 0)
				Log.d("PK after insert OK:" + PK);
			else
				Log.e("Insert ERROR");
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return PK;
	}

	/**
	 * The key matching intTypePrimaryKey, ignoring case, is stored as _id instead of under its own
	 * name. With parameter "userid" and object key "UserId" holding 7, the row gets _id 7 and the
	 * condition "_id=7". If no key matches, getInt below throws and nothing is written.
	 */
	public void insert(JSONObject obj, String intTypePrimaryKey) {
		@SuppressWarnings("unchecked")
		Iterator<String> it = obj.keys();
		ContentValues values = new ContentValues();
		try {
			while (it.hasNext()) {
				String key = it.next();
				if(key.equalsIgnoreCase(intTypePrimaryKey)){
					intTypePrimaryKey = key;// read under the object's own spelling, here and below
					values.put("_id", obj.getInt(key));
					continue;
				}
				Object o = obj.get(key);
				if (o instanceof String) {
					values.put(key, obj.getString(key));
				} else if (o instanceof Integer) {
					values.put(key, obj.getInt(key));
				} else if (o instanceof Double) {
					values.put(key, obj.getDouble(key));
				} else
					Log.e(TAG,
							"unimplemented object type for insert:"
									+ o.getClass().getName());
			}
			this.insertOrUpdate(values, "_id="+obj.getInt(intTypePrimaryKey));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each element is inserted separately, so one bad element is logged and the others are still
	 * written.
	 */
	public void insert(JSONArray objs, String intTypePrimaryKey) {
		for (int i = 0; i < objs.length(); i++) {
			try {
				JSONObject obj = (JSONObject) objs.get(i);
				this.insert(obj,intTypePrimaryKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null argument opens a writable database. The database is closed at the end in both cases,
	 * including one passed in by the caller. Returns true if at least one missing table was
	 * created.
	 */
	public boolean validateTables(SQLiteDatabase d) {
		if(d==null) d=getWritableDatabase();
		boolean executed=false;
		for(int i=0;i<ALL_TBLS.length;i++) {
			String table=ALL_TBLS[i];
			if(table!=null && !hasTable(d,table)) {
				d.execSQL(CREATE_SQL[i]);
				executed=true;
			}
		}
		d.close();
		Log.i(TAG,"db updated:"+executed);
		return executed;
	}

}
