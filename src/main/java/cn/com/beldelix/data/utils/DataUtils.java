package cn.com.beldelix.data.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataUtils {

	public static String getPackageName(Context context){
		return context.getPackageName();
	}

	/**
	 * True for a String or a boxed primitive, the values stored as column text.
	 */
	public static boolean isBasicType(Object obj){
		return obj instanceof String || obj instanceof Integer || obj instanceof Long
				|| obj instanceof Boolean || obj instanceof Double || obj instanceof Float
				|| obj instanceof Short || obj instanceof Byte || obj instanceof Character;
	}

	/**
	 * Copies the asset to the app's database path when no copy is there yet, then opens the copy
	 * read-write. A missing asset throws.
	 */
	public static SQLiteDatabase openAssetsDatabase(Context context,String name) throws IOException{
		File file = context.getDatabasePath(name);
		// An existing copy is never refreshed, so a changed asset reaches only installs without a
		// copy.
		if(!file.exists()){
			// The databases folder may not exist before the first database is made.
			file.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
}
