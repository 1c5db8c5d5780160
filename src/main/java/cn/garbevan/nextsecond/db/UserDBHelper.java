/*
 * Names the columns of the users table and binds DBHelper's generic table methods to it, with _id
 * as the key column. Rows are written through inherited JSON inserts, such as insert(obj, key),
 * which stores the matched key as _id.
 */
package cn.garbevan.nextsecond.db;

import android.content.Context;

public class UserDBHelper extends DBHelper {

	private static final String TAG="SQLite[Users]";
	public static final String KEY_ID = "_id";
	public static final String KEY_USERTYPE = "usertype";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_LAWYERCERT = "lawyercert";
	public static final String KEY_LAWFIRM = "lawfirm";
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_PROVINCE = "province";
	public static final String KEY_CITY = "city";
	public static final String KEY_ADDRESS = "address";
	private static final String mTable = "users";
	
	/**
	 * Allows the same column names to be used against another table.
	 */
	public UserDBHelper(Context c, String table, String key) {
		super(c, table, key);
	}

	public UserDBHelper(Context c) {
		super(c, mTable, KEY_ID);
	}
	

}
