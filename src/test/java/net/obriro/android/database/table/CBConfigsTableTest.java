/*
 * Tests the configs table helper against its own SQLite file. The Config annotation runs it with a
 * plain android.app.Application, so none of the app's startup code is involved. It creates the
 * table, writes one Configuration built by getContentValues, reads it back with getFromCursor,
 * clears the table, and then reads the now empty table.
 */
package net.obriro.android.database.table;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Collection;
import net.obriro.sdk.model.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CBConfigsTableTest {

	@Test
	public void rowWrittenThroughTheTableIsReadBackAndClearEmptiesIt() {
		Application context = RuntimeEnvironment.getApplication();
		// Mode 0 opens a private database file, and no cursor factory is given.
		SQLiteDatabase database = context.openOrCreateDatabase("configs-test.db", 0, null);
		CBConfigsTable.create(database);
		Configuration configuration = new Configuration();
		configuration.setKey("cache_force_flush");
		configuration.setValue("3");
		database.insert(CBConfigsTable.NAME, null, CBConfigsTable.getContentValues(configuration, null));

		Collection<Configuration> read;
		try (Cursor cursor = database.query(CBConfigsTable.NAME, CBConfigsTable.COLUMNS, null, null, null, null, null)) {
			// Passing null makes getFromCursor supply the collection itself, as the non-null
			// result of size 1 shows. The cursor is closed by try-with-resources.
			read = CBConfigsTable.getFromCursor(cursor, null);
		}
		assertEquals(1, read.size());
		Configuration row = read.iterator().next();
		assertEquals("cache_force_flush", row.getKey());
		assertEquals("3", row.getValue());

		// clear must remove every row, leaving a cursor with count 0.
		CBConfigsTable.clear(database);
		try (Cursor cursor = database.query(CBConfigsTable.NAME, CBConfigsTable.COLUMNS, null, null, null, null, null)) {
			assertEquals(0, cursor.getCount());
			ArrayList<Configuration> untouched = new ArrayList<>();
			// On an empty cursor, getFromCursor must return a collection equal to the empty list
			// it was handed.
			assertEquals(untouched, CBConfigsTable.getFromCursor(cursor, untouched));
		}
	}
}
