/*
 * Checks the app's database singleton after startup. The file ObriRo.db must exist in the app's
 * database directory, and a location reminder inserted for a user must be read back by user and
 * location id and counted.
 */
package net.obriro.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obriro.android.location.model.CBLocationReminder;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The app's SQLite file is created on first open, and a row the app writes through its table
 * class is read back.
 */
@RunWith(AppTestRunner.class)
public class CBDatabaseTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void databaseIsCreatedAndKeepsALocationReminder() throws Throwable {
        // Startup runs first, so the file check reflects what startup itself created.
        TestApp.awaitStartup();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("ObriRo.db").exists());

        final CBLocationReminder reminder = new CBLocationReminder("location-7");
        reminder.setUserId("user-1");
        // A fixed timestamp lets the read-back be compared to the exact millisecond.
        reminder.setTimestamp(1700000000000L);
        CBDatabase.getInstance().insertLocationReminder(reminder);

        final CBLocationReminder read = CBDatabase.getInstance().getLastLocationReminder("user-1", "location-7");
        assertEquals("location-7", read.getLocationId());
        assertEquals(1700000000000L, read.getTimestamp());
        // The count of 1 relies on user-1 having no other location reminders stored during
        // startup.
        assertEquals(1, CBDatabase.getInstance().countLocationReminders("user-1"));
    }
}
