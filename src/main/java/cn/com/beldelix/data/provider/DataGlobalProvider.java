/*
 * Serves one SQLite database through the content-provider interface, where the first path segment
 * of a URI names the table. The SQLiteOpenHelper is built in onCreate and opens the database
 * lazily, so onCreate must run before any other call; until then mHelper is null. query, update
 * and delete pass straight to the database. insert stamps the time, creates the table or adds any
 * missing columns, and then inserts the row. Each write notifies observers of the bare table URI,
 * so an observer of a table hears about a change to any of its rows.
 */
package cn.com.beldelix.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.com.beldelix.data.config.DataGlobalConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The persistent store behind DataManager's global calls: content://<authority>/<table> acts on
 * the table named by the first path segment of an SQLite database file. insert creates the table,
 * or adds the columns it lacks, from the values it is given.
 */
public class DataGlobalProvider extends ContentProvider implements DataGlobalConfig {

	private final String mDatabaseName;
	/**
	 * Run only when the helper creates a fresh database, so the fixed tables exist before the
	 * first read.
	 */
	private final String[] mTables;
	private SQLiteOpenHelper mHelper = null;

	public DataGlobalProvider(){
		this(GLOBAL_DATABASE_NAME, GLOBAL_TABLES);
	}

	/**
	 * A null database name keeps the database in memory.
	 */
	protected DataGlobalProvider(String databaseName,String[] tables){
		mDatabaseName = databaseName;
		mTables = tables;
	}

	@Override
	public boolean onCreate(){
		// Version 1 with an empty onUpgrade means the fixed tables are built only once, for a new
		// database, and are never migrated.
		mHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db){
				for (String sql : mTables) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			}
		};
		return true;
	}

	private static String getTable(Uri uri){
		return uri.getPathSegments().get(0);
	}

	private Uri getTableUri(Uri uri){
		return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
				.appendPath(getTable(uri)).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		return mHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * Fills "datetime" with the insert time, as text whose string order is time order, unless the
	 * values carry their own.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values){
		String table = getTable(uri);
		// The insert works on a copy, so adding datetime leaves the caller's values untouched.
		ContentValues row = new ContentValues(values);
		if(!row.containsKey("datetime")){
			// Fixed-width, zero-padded fields with US digits make the string order match the time
			// order.
			row.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Set<String> columns = new HashSet<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
		try {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		// An empty column set means the table is absent. It is created with only _id and datetime,
		// and the loop below adds the rest.
		if(columns.isEmpty()){
			db.execSQL("CREATE TABLE \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT)");
			columns.add("_id");
			columns.add("datetime");
		}
		for (String column : row.keySet()) {
			if(!columns.contains(column)){
				// A column added without a type has no affinity, so SQLite keeps each value in the
				// type it was given.
				db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\"");
			}
		}
		long id = db.insertOrThrow(table, null, row);
		Uri tableUri = getTableUri(uri);
		getContext().getContentResolver().notifyChange(tableUri, null);
		return ContentUris.withAppendedId(tableUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		// Observers are notified even when no row matched and the count is 0.
		getContext().getContentResolver().notifyChange(getTableUri(uri), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs){
		int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(getTableUri(uri), null);
		return count;
	}

	@Override
	public String getType(Uri uri){
		return null;
	}
}
