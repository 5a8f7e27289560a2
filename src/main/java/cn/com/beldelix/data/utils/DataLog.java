package cn.com.beldelix.data.utils;

import android.util.Log;

/**
 * The library's log lines, written at error level while they are turned on; off until then.
 */
public class DataLog {

	/**
	 * Volatile so a switch made on one thread reaches log calls on others.
	 */
	private static volatile boolean mShowLogCat = false;

	public static void showLogCat(boolean show){
		mShowLogCat = show;
	}

	public static void e(String tag,String msg){
		if(mShowLogCat){
			Log.e(tag, msg);
		}
	}
}
