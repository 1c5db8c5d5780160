/*
 * Reuses ActionDBHelper's JSON-to-row mapping and inserts for the queryactions table, whose
 * columns match actions.
 */
package cn.garbevan.nextsecond.db;

import android.content.Context;

public class QueryActionDBHelper extends ActionDBHelper {
	
	private static final String TAG="SQLite[QueryActions]";
	private static final String mTable="queryactions";
	
	public QueryActionDBHelper(Context c) {
		super(c,mTable,KEY_ID);
	}


}
