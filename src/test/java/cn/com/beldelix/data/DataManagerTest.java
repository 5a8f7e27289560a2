/*
 * Robolectric tests that drive DataManager end to end and read back through it whatever they
 * write. They cover key-value pairs, table rows, models, batches, serializables, trimming to the
 * newest rows, observers, rebinding a provider authority, asset databases and the log switch.
 * setUp clears the manager's static instance field, so each test builds a fresh manager. The
 * asserts check round trips and returned counts, not internal state.
 */
package cn.com.beldelix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import cn.com.beldelix.data.manager.DataManager;
import cn.com.beldelix.data.manager.DataObserver;
import cn.com.beldelix.data.provider.DataMemoryProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	/**
	 * The test expects models to come back with each field filled from the column of the same
	 * name. The datetime field lets keepNewestRows set the provider's datetime column itself.
	 */
	public static class Note {
		int count;
		long time;
		boolean done;
		String title;
		String datetime;

		public Note(){
		}

		Note(int count, String title){
			this.count = count;
			// 1L << 40 is 1099511627776, which does not fit in an int, so the model tests check
			// that a long survives being stored as text.
			this.time = 1L << 40;
			this.done = true;
			this.title = title;
		}
	}

	/** A memory store that keeps each cursor that it hands out, to see that the reader closes it. */
	public static class CursorsProvider extends DataMemoryProvider {
		/**
		 * Static, so the two instances registered under the cursors.global and cursors.memory
		 * authorities add to one list.
		 */
		static List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder){
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	private Context context;
	private DataManager manager;

	/** Robolectric makes a new application for each test: give each one its own manager, as a new process would. */
	@Before
	public void setUp() throws Exception {
		// Sets the static mDataManager to null, so getInstance has to build a new manager bound to
		// this test's application.
		Field instance = DataManager.class.getDeclaredField("mDataManager");
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
		manager = DataManager.getInstance(context);
	}

	@Test
	public void readmeExample() {
		DataManager dataManager = DataManager.getInstance(context);
		dataManager.setGlobalValue("user", "alice");
		String user = dataManager.getGlobalValue("user", "");

		Note note = new Note();
		note.title = "hello";
		dataManager.setGlobalValues(note);
		List<Note> notes = dataManager.getGlobalValues(Note.class, null, null, null, null);

		assertEquals("alice", user);
		assertEquals(1, notes.size());
		assertEquals("hello", notes.get(0).title);
	}

	@Test
	public void keyValues() {
		manager.setGlobalValue("k", "1");
		manager.setGlobalValue("k", "2");
		// Only one row is expected afterwards. Setting "k" twice keeps a single row through UNIQUE
		// ON CONFLICT REPLACE, and the empty key adds no row.
		manager.setGlobalValue("", "3");
		assertEquals("2", manager.getGlobalValue("k", "none"));
		assertEquals(1, rows(manager.queryGlobalValue(null, null, null, null)));
		ContentValues value = new ContentValues();
		value.put("value", "4");
		assertEquals(1, manager.updateGlobalValue(value, "key=?", new String[]{"k"}));
		// This overload names the column to read, here "value".
		assertEquals("4", manager.getGlobalValue("k", "value", "none"));
		assertEquals(1, manager.deleteGlobalValue("key=?", new String[]{"k"}));
		assertEquals("none", manager.getGlobalValue("k", "none"));
		manager.setGlobalValue("a", "1");
		// Only key "a" is left after "k" was deleted, so one row is cleaned.
		assertEquals(1, manager.cleanGlobalValue());

		manager.setMemoryValue("k", "1");
		manager.setMemoryValue("k", "2");
		manager.setMemoryValue("", "3");
		assertEquals("2", manager.getMemoryValue("k", "none"));
		assertEquals(1, rows(manager.queryMemoryValue(null, null, null, null)));
		assertEquals(1, manager.updateMemoryValue(value, "key=?", new String[]{"k"}));
		assertEquals("4", manager.getMemoryValue("k", "value", "none"));
		assertEquals(1, manager.deleteMemoryValue("key=?", new String[]{"k"}));
		assertEquals("none", manager.getMemoryValue("k", "none"));
		manager.setMemoryValue("a", "1");
		assertEquals(1, manager.cleanMemoryValue());
	}

	@Test
	public void tableRows() {
		ContentValues row = new ContentValues();
		row.put("name", "x");
		MatrixCursor cursor = new MatrixCursor(new String[]{"name", "size"});
		// Given an integer, which the next asserts expect to read back as the text "7".
		cursor.addRow(new Object[]{"y", 7});

		manager.setGlobalValues("item", row);
		// The cursor brings a "size" column that insert adds with ALTER TABLE, so the earlier row
		// "x" has no size.
		manager.setGlobalValues("item", cursor);
		// The manager is expected to close a cursor it is handed.
		assertTrue(cursor.isClosed());
		List<Map<String, String>> items = manager.getGlobalValues("item", null, null, null, "name");
		assertEquals(Arrays.asList("x", "y"), Arrays.asList(items.get(0).get("name"), items.get(1).get("name")));
		assertEquals("7", items.get(1).get("size"));
		// Mutates the shared row. From here on "row" carries name "z", which the memory half below
		// also relies on.
		row.put("name", "z");
		assertEquals(1, manager.updateGlobalValues("item", row, "name=?", new String[]{"x"}));
		assertEquals(1, manager.deleteGlobalValues("item", "name=?", new String[]{"y"}));
		Cursor left = manager.queryGlobalValues("item", null, null, null, null);
		left.moveToFirst();
		assertEquals("z", DataManager.getStringColumnValue(left, "name", "none"));
		assertEquals("none", DataManager.getStringColumnValue(left, "missing", "none"));
		assertEquals(1, rows(left));

		cursor = new MatrixCursor(new String[]{"name"});
		cursor.addRow(new Object[]{"y"});
		// The memory table gets "z" from the mutated row and "y" from the new cursor. Updating "y"
		// then leaves two "z" rows, so the delete of "z" counts 2.
		manager.setMemoryValues("item", row);
		manager.setMemoryValues("item", cursor);
		assertEquals(2, manager.getMemoryValues("item", null, null, null, null).size());
		assertEquals(1, manager.updateMemoryValues("item", row, "name=?", new String[]{"y"}));
		assertEquals(2, manager.deleteMemoryValues("item", "name=?", new String[]{"z"}));
	}

	@Test
	public void models() {
		manager.setGlobalValues(new Note(3, "a"));
		manager.setMemoryValues(new Note(4, "b"));
		Note global = manager.getGlobalValues(Note.class, null, null, null, null).get(0);
		Note memory = manager.getMemoryValues(Note.class, null, null, null, null).get(0);
		assertEquals(Arrays.asList(3, 1L << 40, true, "a"), Arrays.asList(global.count, global.time, global.done, global.title));
		assertEquals(Arrays.asList(4, "b"), Arrays.asList(memory.count, memory.title));

		// The model's fields are the new values and the selection picks the old row, so count 3
		// titled "a" becomes count 5 titled "c".
		assertEquals(1, manager.updateGlobalValues(new Note(5, "c"), "title=?", new String[]{"a"}));
		assertEquals(5, manager.getGlobalValues(Note.class, null, "title=?", new String[]{"c"}, null).get(0).count);
		assertEquals(1, manager.updateMemoryValues(new Note(6, "d"), "title=?", new String[]{"b"}));
		assertEquals(6, manager.getMemoryValues(Note.class, null, "title=?", new String[]{"d"}, null).get(0).count);

		// The Note class alone picks the table. The update left a single note, so one row is
		// deleted.
		assertEquals(1, manager.deleteGlobalValues(Note.class, null, null));
		assertEquals(1, manager.deleteMemoryValues(Note.class, null, null));
		assertTrue(manager.getGlobalValues(Note.class, null, null, null, null).isEmpty());
	}

	@Test
	public void batches() {
		ContentValues row = new ContentValues();
		row.put("name", "x");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Seven operations run in order: insert item x; insert notes a and b; rewrite x as x; turn
		// note a into count 3 titled c; delete note b; delete an item named "none", which matches
		// nothing. One item and one note with count 3 remain.
		ops.add(manager.applySetGlobalValuesBatch("item", row));
		ops.add(manager.applySetGlobalValuesBatch(new Note(1, "a")));
		ops.add(manager.applySetGlobalValuesBatch(new Note(2, "b")));
		// Gets a copy, so each operation holds its own values.
		ops.add(manager.applyUpdateGlobalValuesBatch("item", new ContentValues(row), "name=?", new String[]{"x"}));
		ops.add(manager.applyUpdateGlobalValuesBatch(new Note(3, "c"), "title=?", new String[]{"a"}));
		ops.add(manager.applyDeleteGlobalValuesBatch(Note.class, "title=?", new String[]{"b"}));
		ops.add(manager.applyDeleteGlobalValuesBatch("item", "name=?", new String[]{"none"}));
		assertEquals(7, manager.applyGlobalBatch(ops).length);
		assertEquals(1, manager.getGlobalValues("item", null, null, null, null).size());
		List<Note> notes = manager.getGlobalValues(Note.class, null, null, null, null);
		assertEquals(1, notes.size());
		assertEquals(3, notes.get(0).count);

		ops.clear();
		ops.add(manager.applySetMemoryValuesBatch("item", row));
		ops.add(manager.applySetMemoryValuesBatch(new Note(1, "a")));
		ops.add(manager.applyUpdateMemoryValuesBatch("item", new ContentValues(row), "name=?", new String[]{"x"}));
		ops.add(manager.applyUpdateMemoryValuesBatch(new Note(3, "c"), "title=?", new String[]{"a"}));
		// Deletes every item. The next delete looks for title "a", but the update before it
		// already renamed that note to "c", so the note survives with count 3.
		ops.add(manager.applyDeleteMemoryValuesBatch("item", null, null));
		ops.add(manager.applyDeleteMemoryValuesBatch(Note.class, "title=?", new String[]{"a"}));
		assertEquals(6, manager.applyMemoryBatch(ops).length);
		assertTrue(manager.getMemoryValues("item", null, null, null, null).isEmpty());
		assertEquals(3, manager.getMemoryValues(Note.class, null, null, null, null).get(0).count);
	}

	@Test
	public void serializables() {
		manager.setGlobalSerializable("list", new ArrayList<String>(Arrays.asList("a", "b")));
		manager.setMemorySerializable("list", new ArrayList<String>(Arrays.asList("c")));
		assertEquals(Arrays.asList("a", "b"), manager.getGlobalSerializable("list"));
		assertEquals(Arrays.asList("c"), manager.getMemorySerializable("list"));
		assertNull(manager.getGlobalSerializable("unknown"));
		assertNull(manager.getMemorySerializable("unknown"));

		// Registers the cursor-keeping store under two authorities, then points both global and
		// memory calls at them.
		Robolectric.setupContentProvider(CursorsProvider.class, "cursors.global");
		Robolectric.setupContentProvider(CursorsProvider.class, "cursors.memory");
		manager.setGlobalUri("cursors.global");
		manager.setMemoryUri("cursors.memory");
		manager.setGlobalSerializable("list", new ArrayList<String>());
		manager.setMemorySerializable("list", new ArrayList<String>());
		// Cleared after the writes, so only the three reads below are counted. That includes a
		// read of an absent key, whose cursor must be closed too.
		CursorsProvider.cursors.clear();
		manager.getGlobalSerializable("list");
		manager.getMemorySerializable("list");
		manager.getGlobalSerializable("unknown");
		assertEquals(3, CursorsProvider.cursors.size());
		for (Cursor cursor : CursorsProvider.cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void keepNewestRows() {
		for (int i = 1; i <= 5; i++) {
			ContentValues row = new ContentValues();
			row.put("n", i);
			// The datetime strings differ only in their last digit, 1 to 5, so n=1 and n=2 are the
			// oldest rows. Keeping 3 deletes those 2, and a second call deletes 0.
			row.put("datetime", "2026-01-0" + i);
			manager.setGlobalValues("log", row);
			Note note = new Note(i, "t");
			note.datetime = "2026-01-0" + i;
			manager.setMemoryValues(note);
		}
		assertEquals(2, manager.keepGlobalValuesCount("log", 3));
		// An empty Note names the table to trim.
		assertEquals(2, manager.keepMemoryValuesCount(new Note(), 3));
		List<Map<String, String>> log = manager.getGlobalValues("log", null, null, null, "n");
		assertEquals(Arrays.asList("3", "4", "5"), Arrays.asList(log.get(0).get("n"), log.get(1).get("n"), log.get(2).get("n")));
		List<Note> notes = manager.getMemoryValues(Note.class, null, null, null, "count");
		assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(notes.get(0).count, notes.get(1).count, notes.get(2).count));
		assertEquals(0, manager.keepGlobalValuesCount("log", 3));
		assertEquals(0, manager.keepMemoryValuesCount(new Note(), 3));
		assertEquals(3, manager.getGlobalValues("log", null, null, null, null).size());
	}

	@Test
	public void observers() {
		// Index 0 counts table changes, 1 counts global key changes and 2 counts memory key
		// changes.
		final int[] changes = new int[3];
		DataObserver table = new DataObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		};
		DataObserver globalKey = new DataObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[1]++;
			}
		};
		DataObserver memoryKey = new DataObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[2]++;
			}
		};
		// One observer is watching the item table in both stores, so the two inserts below give it
		// 2. The key observers count only the explicit notify calls, 1 each.
		manager.regGlobalValuesObserver("item", table);
		manager.regMemoryValuesObserver("item", table);
		manager.regGlobalValueObserver(globalKey, "k");
		manager.regMemoryValueObserver(memoryKey, "k");
		ContentValues row = new ContentValues();
		row.put("name", "x");
		manager.setGlobalValues("item", row);
		manager.setMemoryValues("item", row);
		manager.notifyGlobalValueChange("k");
		manager.notifyMemoryValueChange("k");
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(changes[0], changes[1], changes[2]));

		// After unregistering, a further insert and notifications must leave all three counts
		// unchanged.
		manager.unRegObserver(table);
		manager.unRegObserver(globalKey);
		manager.unRegObserver(memoryKey);
		manager.setGlobalValues("item", row);
		manager.notifyGlobalValueChange("k");
		manager.notifyMemoryValueChange("k");
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(changes[0], changes[1], changes[2]));
	}

	@Test
	public void binding() {
		// Points global calls at the memory provider's authority, so a global write is expected to
		// be readable through the memory calls.
		manager.setGlobalUri("cn.com.beldelix.data.data.memory.provider");
		ContentValues row = new ContentValues();
		row.put("name", "x");
		manager.setGlobalValues("item", row);
		assertEquals("x", manager.getMemoryValues("item", null, null, null, null).get(0).get("name"));
	}

	@Test
	public void openAssetsDatabase() {
		// A test asset whose city table has "Lyon" as the first name returned.
		SQLiteDatabase db = manager.openAssetsDatabase("sample.db");
		Cursor cursor = db.rawQuery("SELECT name FROM city", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Lyon", cursor.getString(0));
		cursor.close();
		db.close();
		// Both an asset that is not a database and an asset that does not exist are expected to
		// give null rather than throw.
		assertNull(manager.openAssetsDatabase("sample.txt"));
		assertNull(manager.openAssetsDatabase("missing.db"));
	}

	@Test
	public void logSwitch() {
		// With logging on, a query writes lines under the tag "DataManager" at error level. With
		// it off, the line count stays the same.
		manager.showLog(true);
		manager.queryGlobalValue(null, null, null, null).close();
		int lines = ShadowLog.getLogsForTag("DataManager").size();
		assertTrue(lines > 0);
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DataManager").get(0).type);
		manager.showLog(false);
		manager.queryGlobalValue(null, null, null, null).close();
		assertEquals(lines, ShadowLog.getLogsForTag("DataManager").size());
	}

	/**
	 * Closes the cursor after counting, so the tests leave no cursor open.
	 */
	private static int rows(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
