package cn.com.beldelix.data.provider;

import cn.com.beldelix.data.config.DataMemoryConfig;

/**
 * The memory store behind DataManager's memory calls: the global provider's body over an
 * in-memory database, so its values last as long as the process.
 */
public class DataMemoryProvider extends DataGlobalProvider implements DataMemoryConfig {

	public DataMemoryProvider(){
		// A null name makes SQLiteOpenHelper open an in-memory database.
		super(null, MEMORY_TABLES);
	}
}
