/*
 * Wraps two content-provider authorities, a global one and a memory one, behind one process-wide
 * singleton, turning table names, key/value pairs, cursors and plain model objects into insert,
 * update, delete and query calls on the ContentResolver. Each table URI is the current GLOBAL_URI
 * or MEMORY_URI with a table name, and optionally a key, appended; the constructor derives both
 * from the package name and the two setters can replace them, so later calls follow the current
 * authority. Model overloads read the runtime class's declared fields and use the class's simple
 * name as the table; the read side creates instances and sets fields by column name. The
 * apply…Batch builders only create ContentProviderOperation objects, which the caller collects and
 * runs with applyGlobalBatch or applyMemoryBatch. Most failures are printed and come back as null,
 * 0, an empty or partial list, or a default value instead of being thrown.
 */
package cn.com.beldelix.data.manager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.beldelix.data.config.DataGlobalConfig;
import cn.com.beldelix.data.config.DataMemoryConfig;
import cn.com.beldelix.data.utils.DataLog;
import cn.com.beldelix.data.utils.DataUtils;
import cn.com.beldelix.data.utils.ReflectionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager implements DataGlobalConfig,DataMemoryConfig {

	private static final String TAG = "DataManager";
	/**
	 * Holds the application context, not the one passed in, so the shared instance does not keep
	 * the caller's own context reachable.
	 */
	private Context mContext = null;
	/**
	 * The single shared instance; it is assigned and read only inside the class-locked block of
	 * getInstance.
	 */
	private static volatile DataManager mDataManager = null;
	/**
	 * Default authority only: the constructor body runs after this initializer and overwrites it
	 * with one built from the package name, and setGlobalUri can replace it later.
	 */
	private Uri GLOBAL_URI = Uri.parse("content://com.android.data.global.provider/");
	private Uri MEMORY_URI = Uri.parse("content://com.android.data.memory.provider/");
	private DataManager(Context context){
		mContext = context.getApplicationContext();
		GLOBAL_URI = Uri.parse(String.format("content://%s.data.global.provider/",DataUtils.getPackageName(mContext)));
		MEMORY_URI =  Uri.parse(String.format("content://%s.data.memory.provider/",DataUtils.getPackageName(mContext)));
	}
	
	public void setGlobalUri(String uri){
		GLOBAL_URI = Uri.parse(String.format("content://%s/",uri));
	}
	
	/**
	 * Memory counterpart of setGlobalUri, with the same effect on later calls and on observers
	 * already registered.
	 */
	public void setMemoryUri(String uri){
		MEMORY_URI = Uri.parse(String.format("content://%s/",uri));
	}
	
	/**
	 * The check and the creation both run under the class lock, so concurrent first calls still
	 * create one instance; the context given first fixes the package-derived URIs, and contexts
	 * passed on later calls are not used.
	 */
	public static DataManager getInstance(Context context){
		synchronized (DataManager.class) {
			if(mDataManager == null){
				mDataManager = new DataManager(context.getApplicationContext());
			}
			return mDataManager;
		}
	}
	
	/**
	 * Reads columnName from the row the cursor is currently on, so the caller must position it
	 * first. A null cursor gives defaultValue, and any exception from the column lookup or the
	 * read is printed and also turns into defaultValue.
	 */
	public static String getStringColumnValue(Cursor cursor,String columnName,String defaultValue){
		if(cursor == null ||cursor.getCount() < 0){
			return  defaultValue;
		}
		try {
			return cursor.getString(cursor.getColumnIndex(columnName));
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	/**
	 * Watches one key of tableName at <global>/<tableName>/<key>. It registers with
	 * notifyForDescendants true, so deeper paths under that key also reach the observer. A null
	 * observer or an empty table name or key registers nothing.
	 */
	public void regGlobalValuesObserver(String tableName,DataObserver dataObserver,String key){
		if(dataObserver == null || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(key)){
			return;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			Uri key_uri = getUriFor(table_uri, key);
			DataLog.e( TAG, "reg global observer uri:" + key_uri);
			mContext.getContentResolver().registerContentObserver(key_uri, true, dataObserver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Table-wide form: because descendants are included, this observer also receives each per-key
	 * notification under <global>/<tableName>, including those from notifyGlobalValueChange when
	 * tableName is global_key_val.
	 */
	public void regGlobalValuesObserver(String tableName,DataObserver dataObserver){
		if(dataObserver == null || TextUtils.isEmpty(tableName)){
			return;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			DataLog.e( TAG, "reg global observer uri:" + table_uri);
			mContext.getContentResolver().registerContentObserver(table_uri, true, dataObserver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Key observer on the built-in global_key_val table, the table behind setGlobalValue(key,
	 * value) and getGlobalValue; it pairs with notifyGlobalValueChange(key).
	 */
	public void regGlobalValueObserver(DataObserver dataObserver,String key){
		this.regGlobalValuesObserver("global_key_val", dataObserver, key);
	}
	
	/**
	 * Memory counterpart of the per-key global registration, built on MEMORY_URI instead of
	 * GLOBAL_URI.
	 */
	public void regMemoryValuesObserver(String tableName,DataObserver dataObserver,String key){
		if(dataObserver == null || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(key)){
			return;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			Uri key_uri = getUriFor(table_uri, key);
			DataLog.e( TAG, "reg memory observer uri:" + key_uri);
			mContext.getContentResolver().registerContentObserver(key_uri, true, dataObserver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Table-wide memory observer; like the global one it includes descendant URIs, so per-key
	 * changes in the table reach it too.
	 */
	public void regMemoryValuesObserver(String tableName,DataObserver dataObserver){
		if(dataObserver == null || TextUtils.isEmpty(tableName)){
			return;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			DataLog.e( TAG, "reg memory observer uri:" + table_uri);
			mContext.getContentResolver().registerContentObserver(table_uri, true, dataObserver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Key observer on memory_key_val, matched by notifyMemoryValueChange(key).
	 */
	public void regMemoryValueObserver(DataObserver dataObserver,String key){
		this.regMemoryValuesObserver("memory_key_val", dataObserver, key);
	}
	
	/**
	 * Removes the observer from every URI it was registered on, global and memory alike, because
	 * the resolver tracks registrations by observer object.
	 */
	public void unRegObserver(DataObserver dataObserver){
		if(dataObserver == null){
			return;
		}
		try {
			mContext.getContentResolver().unregisterContentObserver(dataObserver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Uri getUriFor(Uri uri,String key){
		return Uri.withAppendedPath(uri, key);
	}

	/**
	 * Fires a change on <global>/global_key_val/<key>, which reaches observers on that key URI
	 * and, through their descendant flag, table-wide observers on global_key_val. An empty key
	 * does nothing. Passing null as the observer means no registered observer is skipped.
	 */
	public void notifyGlobalValueChange(String key){
		if(TextUtils.isEmpty(key)){
			return;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, "global_key_val");
			Uri key_uri = Uri.withAppendedPath(table_uri, key);
			mContext.getContentResolver().notifyChange(key_uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same notification on the memory authority's memory_key_val table.
	 */
	public void notifyMemoryValueChange(String key){
		if(TextUtils.isEmpty(key)){
			return;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, "memory_key_val");
			Uri key_uri = Uri.withAppendedPath(table_uri, key);
			mContext.getContentResolver().notifyChange(key_uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only names ending in "db" are passed on, so "a.db" is accepted and "a.sqlite" gets null; an
	 * exception from DataUtils also yields null.
	 */
	public SQLiteDatabase openAssetsDatabase(String name){
		if(TextUtils.isEmpty(name) || !name.endsWith("db")){
			return null;
		}
		try {
			return DataUtils.openAssetsDatabase(mContext, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void showLog(boolean show){
		DataLog.showLogCat(show);
	}
	
	/**
	 * Runs ops in one applyBatch against the authority of GLOBAL_URI, which the global builders
	 * below use. Any exception, including one thrown by an operation in the batch, is printed and
	 * the method returns null instead of results.
	 */
	public ContentProviderResult[] applyGlobalBatch(ArrayList<ContentProviderOperation> ops){
		ContentProviderResult[] results = null;
		try {
			results = mContext.getContentResolver().applyBatch(GLOBAL_URI.getAuthority(), ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Memory counterpart; ops are expected to target MEMORY_URI's authority, as the memory
	 * builders produce them.
	 */
	public ContentProviderResult[] applyMemoryBatch(ArrayList<ContentProviderOperation> ops){
		ContentProviderResult[] results = null;
		try {
			results = mContext.getContentResolver().applyBatch(MEMORY_URI.getAuthority(), ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}
	

	/**
	 * Copies each row of cursor into tableName as strings, one insert per row through
	 * setGlobalValues(String, ContentValues). The cursor is closed in finally, so the caller must
	 * not use it afterwards. A column that cannot be read as a string is stored as an empty
	 * string.
	 */
	public void setGlobalValues(String tableName,Cursor cursor){
		if(TextUtils.isEmpty(tableName) || cursor == null || cursor.getCount() < 0){
			return;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// below runs zero times.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues contentValues = new ContentValues();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					contentValues.put(columnName, columnValue);
				}
				// Each row is a separate insert; an exception from one row is caught inside that
				// call, so later rows are still tried.
				setGlobalValues(tableName, contentValues);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Inserts contentValues into <global>/<tableName> and returns the URI the provider reports, or
	 * null for an empty table name, null values or any exception.
	 */
	public Uri setGlobalValues(String tableName,ContentValues contentValues){
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			DataLog.e( TAG, "setGlobalValues uri->" + table_uri);
			return mContext.getContentResolver().insert(table_uri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds, but does not run, an insert operation for the same URI setGlobalValues would use;
	 * withYieldAllowed lets the provider yield its transaction after this operation while the
	 * batch runs.
	 */
	public ContentProviderOperation applySetGlobalValuesBatch(String tableName,ContentValues contentValues){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(table_uri);
			builder.withValues(contentValues);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Reads every field declared by the model's runtime class, not inherited ones, through
	 * ReflectionUtil, keeps those DataUtils.isBasicType accepts and stores each as String.valueOf.
	 * The table is the class's simple name, so an instance of a class Note goes to <global>/Note.
	 * With no accepted field the result is null.
	 */
	public <T> ContentProviderOperation applySetGlobalValuesBatch(T model){
		ContentProviderOperation ops = null;
		try {
			if(model == null){
				return ops;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				// Rejected values are left out of the row rather than converted.
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			// With no accepted field there is nothing to insert, so no operation is built.
			if(contentValues.size() <= 0){
				return ops;
			}
			ops = applySetGlobalValuesBatch(cls.getSimpleName(), contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Same field-to-column conversion as the batch form, but inserts right away; returns the
	 * provider's URI, or null when the model is null, no field is accepted or the insert throws.
	 */
	public <T> Uri setGlobalValues(T model){
		try {
			if(model == null){
				return null;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return null;
			}
			return setGlobalValues(cls.getSimpleName(), contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Inserts a prepared row into global_key_val, the table read by getGlobalValue and emptied by
	 * cleanGlobalValue.
	 */
	public Uri setGlobalValue(ContentValues contentValues){
		return this.setGlobalValues("global_key_val", contentValues);
	}
	
	/**
	 * Memory counterpart of setGlobalValues(String, Cursor): one insert per row, values as
	 * strings, and the given cursor is closed at the end.
	 */
	public void setMemoryValues(String tableName,Cursor cursor){
		if(TextUtils.isEmpty(tableName) || cursor == null || cursor.getCount() < 0){
			return;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues contentValues = new ContentValues();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					contentValues.put(columnName, columnValue);
				}
				setMemoryValues(tableName, contentValues);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Single insert into <memory>/<tableName>; null on an empty table name, null values or an
	 * exception.
	 */
	public Uri setMemoryValues(String tableName,ContentValues contentValues){
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			DataLog.e( TAG, "setMemoryValues uri->" + table_uri);
			return mContext.getContentResolver().insert(table_uri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds an unexecuted insert for the memory authority, meant for applyMemoryBatch.
	 */
	public ContentProviderOperation applySetMemoryValuesBatch(String tableName,ContentValues contentValues){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(table_uri);
			builder.withValues(contentValues);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Memory form of the reflective batch insert: declared fields of the runtime class, filtered
	 * by isBasicType, as strings, into the table named after the class.
	 */
	public <T> ContentProviderOperation applySetMemoryValuesBatch(T model){
		ContentProviderOperation ops = null;
		try {
			if(model == null){
				return ops;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return ops;
			}
			ops = applySetMemoryValuesBatch(cls.getSimpleName(), contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Immediate reflective insert on the memory authority; null on a null model, an empty row or
	 * an exception.
	 */
	public <T> Uri setMemoryValues(T model){
		try {
			if(model == null){
				return null;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return null;
			}
			return setMemoryValues(cls.getSimpleName(), contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Uri setMemoryValue(ContentValues contentValues){
		return this.setMemoryValues("memory_key_val", contentValues);
	}
	
	/**
	 * Deletes from memory_key_val with no where clause, so the delete is not narrowed by any
	 * selection; returns the count the provider reports.
	 */
	public int cleanMemoryValue(){
		return deleteMemoryValues("memory_key_val",null, null);
	}
	
	/**
	 * Global counterpart: a delete on global_key_val with no selection.
	 */
	public int cleanGlobalValue(){
		return deleteGlobalValues("global_key_val",null, null);
	}
	
	
	/**
	 * Deletes rows of <global>/<tableName> matching where and selectionArgs; 0 comes back both
	 * when nothing matched and when the table name was empty or the call threw.
	 */
	public int deleteGlobalValues(String tableName,String where, String[] selectionArgs){
		if(TextUtils.isEmpty(tableName)){
			return 0;
		}
		int count = 0;
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			count = mContext.getContentResolver().delete(table_uri, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Builds a delete operation with the selection attached; running it is left to
	 * applyGlobalBatch.
	 */
	public ContentProviderOperation applyDeleteGlobalValuesBatch(String tableName,String where, String[] selectionArgs){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName)){
			return null;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(table_uri);
			builder.withSelection(where, selectionArgs);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Table name taken from the class's simple name, matching the reflective insert and update
	 * methods.
	 */
	public <T> ContentProviderOperation applyDeleteGlobalValuesBatch(Class<T> cls,String where, String[] selectionArgs){
		return applyDeleteGlobalValuesBatch(cls.getSimpleName(), where, selectionArgs);
	}
	
	public <T> int deleteGlobalValues(Class<T> cls,String where, String[] selectionArgs){
		return deleteGlobalValues(cls.getSimpleName(), where, selectionArgs);
	}
	
	/**
	 * Key/value delete; to remove one key pass "key=?" and the key, the same selection
	 * getGlobalValue uses.
	 */
	public int deleteGlobalValue(String where, String[] selectionArgs){
		return deleteGlobalValues("global_key_val", where, selectionArgs);
	}
	
	/**
	 * Memory counterpart of deleteGlobalValues, with the same 0 result for no match, empty table
	 * name or exception.
	 */
	public int deleteMemoryValues(String tableName,String where, String[] selectionArgs){
		if(TextUtils.isEmpty(tableName)){
			return 0;
		}
		int count = 0;
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			count = mContext.getContentResolver().delete(table_uri, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	
	/**
	 * Builds an unexecuted delete on the memory authority for applyMemoryBatch.
	 */
	public ContentProviderOperation applyDeleteMemoryValuesBatch(String tableName,String where, String[] selectionArgs){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName)){
			return null;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(table_uri);
			builder.withSelection(where, selectionArgs);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	public <T> ContentProviderOperation applyDeleteMemoryValuesBatch(Class<T> cls,String where, String[] selectionArgs){
		return applyDeleteMemoryValuesBatch(cls.getSimpleName(), where, selectionArgs);
	}
	
	public <T> int deleteMemoryValues(Class<T> cls,String where, String[] selectionArgs){
		return deleteMemoryValues(cls.getSimpleName(), where, selectionArgs);
	}
	
	public int deleteMemoryValue(String where, String[] selectionArgs){
		return deleteMemoryValues("memory_key_val", where, selectionArgs);
	}
	
	/**
	 * Returns the provider's cursor for <global>/<tableName> as it is; the caller owns it and must
	 * close it. Null on an empty table name or any exception.
	 */
	public Cursor queryGlobalValues(String tableName, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		if(TextUtils.isEmpty(tableName)){
			return null;
		}
		Cursor cursor = null;
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			DataLog.e( TAG, "query uri:" + table_uri.toString());
			cursor = mContext.getContentResolver().query(table_uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Query on global_key_val, the key/value table.
	 */
	public Cursor queryGlobalValue(String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		return queryGlobalValues("global_key_val", projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Memory query with the same contract: the caller closes the cursor, and null comes back on an
	 * empty table name or an exception.
	 */
	public Cursor queryMemoryValues(String tableName, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		if(TextUtils.isEmpty(tableName)){
			return null;
		}
		Cursor cursor = null;
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			cursor = mContext.getContentResolver().query(table_uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	public Cursor queryMemoryValue(String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		return queryMemoryValues("memory_key_val", projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Turns the query into one map per row, column name to string value, and always closes the
	 * cursor here. The list is never null: it is empty when the query returned nothing usable, and
	 * it holds the rows read so far if an exception stops the loop. Every column of every row is
	 * logged.
	 */
	public List<Map<String, String>> getGlobalValues(String tableName, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		Cursor cursor = queryGlobalValues(tableName, projection, selection, selectionArgs, sortOrder);
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		if(cursor == null){
			return list;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					DataLog.e( TAG, "columnName =" + columnName + "    columnValue=" + columnValue );
					map.put(columnName, columnValue);
				}
				list.add(map);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Builds one instance of cls per row with its no-argument constructor and sets each column on
	 * the field of the same name through ReflectionUtil, passing the value as a string. The table
	 * is cls's simple name. If an instance cannot be created, the loop stops and the rows built so
	 * far are returned.
	 */
	public <T> List<T> getGlobalValues(Class<T> cls,String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		Cursor cursor = queryGlobalValues(cls.getSimpleName(), projection, selection, selectionArgs, sortOrder);
		List<T> list = new ArrayList<T>();
		if(cursor == null){
			return list;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				T model = cls.newInstance();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					ReflectionUtil.setValue(model, columnName, columnValue);
				}
				list.add(model);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return list;
	}
	
	
	/**
	 * Memory counterpart of the map form, without the per-column logging.
	 */
	public List<Map<String, String>> getMemoryValues(String tableName, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		Cursor cursor = queryMemoryValues(tableName, projection, selection, selectionArgs, sortOrder);
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		if(cursor == null){
			return list;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					map.put(columnName, columnValue);
				}
				list.add(map);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Memory counterpart of the model form: one new instance per row, fields set by column name,
	 * rows built so far kept if the loop stops.
	 */
	public <T> List<T> getMemoryValues(Class<T> cls,String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		Cursor cursor = queryMemoryValues(cls.getSimpleName(), projection, selection, selectionArgs, sortOrder);
		List<T> list = new ArrayList<T>();
		if(cursor == null){
			return list;
		}
		try {
			String [] columnNames = cursor.getColumnNames();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				T model = cls.newInstance();
				for (int j = 0; j < columnNames.length; j++) {
					String columnName = columnNames[j];
					String columnValue = getStringColumnValue(cursor, columnName, "");
					ReflectionUtil.setValue(model, columnName, columnValue);
				}
				list.add(model);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return list;
	}
	
	
	/**
	 * Looks up key in global_key_val with "key=?" and reads columnName from the first matching row
	 * only. With no match, an unreadable column or an exception it returns defaultValue. For
	 * example, getGlobalValue("mode", "value", "off") returns "on" when the first row for mode
	 * holds "on" in its value column.
	 */
	public String getGlobalValue(String key,String columnName,String defaultValue){
		Cursor cursor = queryGlobalValue(null, "key=?", new String[]{key}, null);
		if(cursor == null || cursor.getCount() < 0){
			return defaultValue;
		}
		try {
			// An empty result makes moveToFirst fail, which is the key-not-found case.
			if(!cursor.moveToFirst()){
				return defaultValue;
			}
			return getStringColumnValue(cursor, columnName, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return defaultValue;
	}
	
	/**
	 * Reads the value column, the one setGlobalValue(key, value) writes.
	 */
	public String getGlobalValue(String key,String defaultValue){
		return getGlobalValue(key, "value", defaultValue);
	}
	
	/**
	 * Memory counterpart of the key lookup: first row of memory_key_val for key, else
	 * defaultValue.
	 */
	public String getMemoryValue(String key,String columnName,String defaultValue){
		Cursor cursor = queryMemoryValue(null, "key=?", new String[]{key}, null);
		if(cursor == null || cursor.getCount() < 0){
			return defaultValue;
		}
		try {
			if(!cursor.moveToFirst()){
				return defaultValue;
			}
			return getStringColumnValue(cursor, columnName, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		return defaultValue;
	}
	
	public String getMemoryValue(String key,String defaultValue){
		return getMemoryValue(key, "value", defaultValue);
	}
	
	/**
	 * Writes a key/value row into global_key_val through an insert. An empty key or an empty value
	 * is ignored, so an empty string cannot be stored this way; deleteGlobalValue removes a key.
	 */
	public void setGlobalValue(String key,String value){
		if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("key", key);
		contentValues.put("value", value);
		this.setGlobalValue(contentValues);
	}
	
	/**
	 * Memory counterpart, inserting into memory_key_val with the same empty-input rule.
	 */
	public void setMemoryValue(String key,String value){
		if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("key", key);
		contentValues.put("value", value);
		this.setMemoryValue(contentValues);
	}
	
	/**
	 * Updates rows of <global>/<tableName> that match where; returns the provider's count, or 0 on
	 * bad input or an exception.
	 */
	public int updateGlobalValues(String tableName,ContentValues contentValues,String where,String [] selectionArgs){
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return 0;
		}
		int count = 0;
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			count = mContext.getContentResolver().update(table_uri, contentValues,where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Builds an update with both selection and values; it runs only when passed to
	 * applyGlobalBatch.
	 */
	public ContentProviderOperation applyUpdateGlobalValuesBatch(String tableName,ContentValues contentValues,String where,String [] selectionArgs){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(GLOBAL_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(table_uri);
			builder.withSelection(where, selectionArgs);
			builder.withValues(contentValues);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * The row is built from the model's declared fields exactly as for inserts, so every accepted
	 * field, key fields included, is written to every row the selection matches.
	 */
	public <T> ContentProviderOperation applyUpdateGlobalValuesBatch(T model,String where,String [] selectionArgs){
		ContentProviderOperation ops = null;
		try {
			if(model == null){
				return ops;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return ops;
			}
			ops = applyUpdateGlobalValuesBatch(cls.getSimpleName(), contentValues, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Immediate reflective update; 0 when the model is null, no field is accepted or the update
	 * throws.
	 */
	public <T> int updateGlobalValues(T model,String where,String [] selectionArgs){
		try {
			if(model == null){
				return 0;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return 0;
			}
			return updateGlobalValues(cls.getSimpleName(), contentValues, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int updateGlobalValue(ContentValues contentValues,String where,String [] selectionArgs){
		return updateGlobalValues("global_key_val", contentValues, where, selectionArgs);
	}
	
	/**
	 * Memory counterpart of updateGlobalValues, with the same 0 result on bad input or an
	 * exception.
	 */
	public int updateMemoryValues(String tableName,ContentValues contentValues,String where,String [] selectionArgs){
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return 0;
		}
		int count = 0;
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			count = mContext.getContentResolver().update(table_uri, contentValues,where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Builds an unexecuted update on the memory authority for applyMemoryBatch.
	 */
	public ContentProviderOperation applyUpdateMemoryValuesBatch(String tableName,ContentValues contentValues,String where,String [] selectionArgs){
		ContentProviderOperation ops = null;
		if(TextUtils.isEmpty(tableName) || contentValues == null || contentValues.size() < 0){
			return null;
		}
		try {
			Uri table_uri = getUriFor(MEMORY_URI, tableName);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(table_uri);
			builder.withSelection(where, selectionArgs);
			builder.withValues(contentValues);
			builder.withYieldAllowed(true);
			ops = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Reflective batch update on the memory authority; the row comes from the accepted declared
	 * fields and the table from the class name.
	 */
	public <T> ContentProviderOperation applyUpdateMemoryValuesBatch(T model,String where,String [] selectionArgs){
		ContentProviderOperation ops = null;
		try {
			if(model == null){
				return ops;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return ops;
			}
			ops = applyUpdateMemoryValuesBatch(cls.getSimpleName(), contentValues, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ops;
	}
	
	/**
	 * Immediate reflective update on the memory authority; 0 on a null model, an empty row or an
	 * exception.
	 */
	public <T> int updateMemoryValues(T model,String where,String [] selectionArgs){
		try {
			if(model == null){
				return 0;
			}
			Class cls = model.getClass();
			Field[] classFields = cls.getDeclaredFields();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < classFields.length; i++) {
				Field f = classFields[i];
				String name = f.getName();
				Object obj = ReflectionUtil.getValue(model, name);
				if(!DataUtils.isBasicType(obj)){
					continue;
				}
				contentValues.put(name, String.valueOf(obj));
			}
			if(contentValues.size() <= 0){
				return 0;
			}
			return updateMemoryValues(cls.getSimpleName(), contentValues, where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int updateMemoryValue(ContentValues contentValues,String where,String [] selectionArgs){
		return updateMemoryValues("memory_key_val", contentValues, where, selectionArgs);
	}
	
	/**
	 * Stores the object under key as a blob: Java serialization writes it into a byte array, which
	 * goes into the value column of memory_serializable next to key. An empty key, a null object
	 * or an exception while serializing, such as one from a field that cannot be serialized,
	 * stores nothing.
	 */
	public void setMemorySerializable(String key,Serializable serializable){
		ByteArrayOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			if(TextUtils.isEmpty(key) || serializable == null){
				return;
			}
			outputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(serializable);
			// flush pushes the stream's buffered bytes into outputStream before toByteArray reads
			// it; without it the array could lack the end of the object.
			objectOutputStream.flush();
			byte[] bytes = outputStream.toByteArray();
			if(bytes == null || bytes.length <= 0){
				return;
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("key", key);
			contentValues.put("value", bytes);
			this.setMemoryValues("memory_serializable", contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(objectOutputStream != null){
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the first blob for key and deserializes it. It returns null when there is no row, the
	 * blob is empty, or reading fails, for example because the class is not present in this
	 * process. The cursor opened here is closed before it returns.
	 */
	public Object getMemorySerializable(String key){
		ByteArrayInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		Cursor cursor = null;
		try {
			cursor = this.queryMemoryValues("memory_serializable", null, "key=?", new String[]{key}, null);
			if(cursor == null || cursor.getCount() < 0){
				return null;
			}
			byte[] bytes = null;
			if(cursor.moveToFirst()){
				// Only the first row is read; getBlob on the value column returns the bytes
				// written by setMemorySerializable.
				bytes = cursor.getBlob(cursor.getColumnIndex("value"));
			}
			if(bytes == null || bytes.length <= 0){
				return null;
			}
			inputStream = new ByteArrayInputStream(bytes);
			objectInputStream = new ObjectInputStream(inputStream);
			return objectInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(objectInputStream != null){
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Global counterpart of setMemorySerializable: the same serialization, stored in
	 * global_serializable.
	 */
	public void setGlobalSerializable(String key,Serializable serializable){
		ByteArrayOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			if(TextUtils.isEmpty(key) || serializable == null){
				return;
			}
			outputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(serializable);
			objectOutputStream.flush();
			byte[] bytes = outputStream.toByteArray();
			if(bytes == null || bytes.length <= 0){
				return;
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("key", key);
			contentValues.put("value", bytes);
			this.setGlobalValues("global_serializable", contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(objectOutputStream != null){
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Global counterpart of getMemorySerializable: reads the first global_serializable row for key
	 * and deserializes it, returning null when there is no row, the blob is empty or an exception
	 * occurs, and closing the cursor before it returns. The caller casts the result.
	 */
	public Object getGlobalSerializable(String key){
		ByteArrayInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		Cursor cursor = null;
		try {
			cursor = this.queryGlobalValues("global_serializable", null, "key=?", new String[]{key}, null);
			if(cursor == null || cursor.getCount() < 0){
				return null;
			}
			byte[] bytes = null;
			if(cursor.moveToFirst()){
				bytes = cursor.getBlob(cursor.getColumnIndex("value"));
			}
			if(bytes == null || bytes.length <= 0){
				return null;
			}
			inputStream = new ByteArrayInputStream(bytes);
			objectInputStream = new ObjectInputStream(inputStream);
			return objectInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(objectInputStream != null){
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Trims a table by date using the provider's "datetime" column, read as text. The rows are
	 * fetched newest first, and the row at position count - 1 gives the cut-off value. For
	 * example, with count 3 and five rows, the third newest row's datetime becomes the bound. Rows
	 * whose datetime compares less than that bound, as a string in the provider's comparison, are
	 * deleted, so the newest count rows stay. It returns the number of deleted rows, or 0 when
	 * there are no more than count - 1 rows or the bound is empty.
	 */
	public int keepGlobalValuesCount(String tableName,int count){
		int deletedCount = 0;
		try {
			// The whole table is loaded, newest first, only to find the bound row.
			List<Map<String,String>> list = this.getGlobalValues(tableName, null, null, null, "datetime desc");
			// A count of 0 or below does not return here; list.get(-1) then throws and is caught,
			// so nothing is deleted and 0 comes back.
			if(list == null || list.size() <= count - 1){
				return deletedCount;
			}
			Map<String,String> map = list.get(count - 1);
			if(map == null){
				return deletedCount;
			}
			String datetime = map.get("datetime");
			if(TextUtils.isEmpty(datetime)){
				return deletedCount;
			}
			DataLog.e( TAG, "delete global values where datetime < " + datetime);
			// The comparison is strict, so rows sharing the bound's datetime are kept and more
			// than count rows can remain; with count 2 and datetimes 5, 4, 4, 3 the bound is 4 and
			// only 3 is deleted.
			deletedCount = this.deleteGlobalValues(tableName, "datetime<?", new String[]{datetime});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deletedCount;
	}
	
	/**
	 * Trims the table named after the model's class; the model is only used for its class.
	 */
	public <T> int keepGlobalValuesCount(T model,int count){
		if(model == null){
			return 0;
		}
		return keepGlobalValuesCount(model.getClass().getSimpleName(), count);
	}
	
	/**
	 * Memory counterpart of keepGlobalValuesCount with the same bound rule: the row at position
	 * count - 1 in datetime-descending order sets the cut-off, and rows with an older datetime are
	 * deleted.
	 */
	public int keepMemoryValuesCount(String tableName,int count){
		int deletedCount = 0;
		try {
			List<Map<String,String>> list = this.getMemoryValues(tableName, null, null, null, "datetime desc");
			if(list == null || list.size() <= count - 1){
				return deletedCount;
			}
			Map<String,String> map = list.get(count - 1);
			if(map == null){
				return deletedCount;
			}
			String datetime = map.get("datetime");
			if(TextUtils.isEmpty(datetime)){
				return deletedCount;
			}
			DataLog.e( TAG, "delete memory values where datetime < " + datetime);
			deletedCount = this.deleteMemoryValues(tableName, "datetime<?", new String[]{datetime});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deletedCount;
	}
	
	/**
	 * Trims the memory table named after the model's class, returning 0 for a null model.
	 */
	public <T> int keepMemoryValuesCount(T model,int count){
		if(model == null){
			return 0;
		}
		return keepMemoryValuesCount(model.getClass().getSimpleName(), count);
	}

}
