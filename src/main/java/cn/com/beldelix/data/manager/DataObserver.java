package cn.com.beldelix.data.manager;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Hears of changes to the values that DataManager's reg...Observer calls watch. Callers subclass
 * it and override onChange; the handler given is the thread onChange runs on (null: any thread).
 */
public class DataObserver extends ContentObserver {

	/**
	 * Only passes the handler on; a subclass that does not override onChange hears nothing.
	 */
	public DataObserver(Handler handler){
		super(handler);
	}
}
