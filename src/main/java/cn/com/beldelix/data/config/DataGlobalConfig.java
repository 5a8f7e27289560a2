package cn.com.beldelix.data.config;

/**
 * Names that the global provider needs: its database file and the fixed tables created with it.
 * A key that is set again replaces its row.
 */
public interface DataGlobalConfig {

	String GLOBAL_DATABASE_NAME = "data_global.db";

	/**
	 * Run once, in order, only when the database is first made; version stays 1, so edits reach
	 * new files only.
	 */
	String[] GLOBAL_TABLES = {
		"CREATE TABLE global_key_val (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT, key TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
		"CREATE TABLE global_serializable (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT, key TEXT UNIQUE ON CONFLICT REPLACE, value BLOB)"
	};
}
