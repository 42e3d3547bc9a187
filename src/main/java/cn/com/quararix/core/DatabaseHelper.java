/*
 * Caches the results of remote calls in one SQLite table, with one row per service, method and
 * params string triple. updateRMIResult replaces a stored result by deleting any matching row and
 * then inserting the new one. getRMIResult reads a result back, or gives null when none is stored,
 * and cleanAll empties the table. Each of these three methods opens the database and closes it in
 * its finally block, so no connection stays open between calls.
 */
package cn.com.quararix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String DB_NAME = "quararix";
	
	public static final int DB_VERSION = 1;
	
	/**
	 * Shared helper created on the first getInstance call; the context passed then is the one it
	 * keeps.
	 */
	private static DatabaseHelper instance;
	
	/**
	 * Later calls return the same helper whatever context they pass.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context, DB_NAME);
		}
		return instance;
	}
	
	public DatabaseHelper(Context context, String name) {
		this(context, name, null, DB_VERSION);
	}

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so at most one row per triple holds only
		// because updateRMIResult deletes before it inserts.
		db.execSQL("create table t_rmiresult(" +
				"c_service varchar(200), " +
				"c_method varchar(200), " +
				"c_params varchar(200), " +
				" c_result  varchar(2000)" +
				")");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void updateRMIResult(String service, String method, String params, String result) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Removing the old row first keeps a single row for this triple; without it each
			// update would add a duplicate.
			db.delete("t_rmiresult", "c_service=? and c_method=? and c_params=?",
					new String[]{service, method, params});
			ContentValues values = new ContentValues();
			values.put("c_service", service);
			values.put("c_method", method);
			values.put("c_params", params);
			values.put("c_result", result);
			db.insert("t_rmiresult", null, values);
		} finally { 
			// If getWritableDatabase throws, db is still null and the original error goes on.
			if (db != null)
				db.close();
		}
	}

	public String getRMIResult(String service, String method, String params) {
		SQLiteDatabase db = null;
		String result = null;
		try {
			db = this.getWritableDatabase();
			Cursor cur = db.rawQuery("select c_result from t_rmiresult where c_service = ? and c_method=? and c_params=?", 
					new String[] { service, method, params });
			// Only the first matching row is read; if no row matches, result stays null.
			if (cur.moveToNext()) {
				result = cur.getString(0);
			}
			cur.close();
		} finally { 
			if (db != null)
				db.close();
		}
		return result;
	}

	public void cleanAll() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// The always-true condition with no arguments deletes every row.
			db.delete("t_rmiresult", " 1=1 ", new String[]{});
		} finally { 
			if (db != null)
				db.close();
		}
	}
}
