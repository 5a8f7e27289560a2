package cn.com.beldelix.data.config;

/**
 * The fixed tables of the memory provider, whose database has no file and lives as long as the
 * process. A key that is set again replaces its row.
 */
public interface DataMemoryConfig {

	/**
	 * Same shape as the global tables; with no file, they are made anew whenever the memory
	 * database is opened.
	 */
	String[] MEMORY_TABLES = {
		"CREATE TABLE memory_key_val (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT, key TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
		"CREATE TABLE memory_serializable (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT, key TEXT UNIQUE ON CONFLICT REPLACE, value BLOB)"
	};
}
