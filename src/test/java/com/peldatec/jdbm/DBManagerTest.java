/*
 * Tests DBManager against an in-memory H2 database, in two parts. When a broadcaster is set, each
 * save calls the hook registered for the record's table ID. An update sends one flag per column,
 * while an insert sends none, and a non-zero answer from the hook makes the save throw. CONTAINING
 * matches a part of the text in any case, and % and _ are taken literally.
 */
package com.peldatec.jdbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBManagerTest
{
    private static DBManager dbm;

    /** A hook that keeps what it is given and answers as told. */
    public static class Hook
    {
        final ArrayList<EVEvent> seen = new ArrayList<EVEvent>();
        /**
         * Returned by every call. The test uses 0 to let a save go through and 1 to make it throw.
         */
        int answer = 0;

        public int onChange(EVEvent event)
        {
            seen.add(event);
            return answer;
        }
    }

    @BeforeAll
    static void open() throws SQLException
    {
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its connections close.
        dbm = new DBManager("jdbc:h2:mem:dbmanager;DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterAll
    static void close()
    {
        dbm.close();
    }

    @Test
    void savesFireTheTableTriggerAndAVetoFails() throws SQLException
    {
        MessageBroadcaster broadcaster = new MessageBroadcaster("test");
        Hook hook = new Hook();
        // The hook is registered under a method name, which must match the method in Hook.
        broadcaster.registerHook(LocationGroupRecord.TABLE_ID, hook, "onChange");
        dbm.setBroadcaster(broadcaster);
        try {
            LocationGroupManager manager = LocationGroupManager.getInstance(dbm);
            LocationGroupRecord record = manager.getNewRecord();
            manager.getDBManager().save(record);
            assertTrue(record.getID() > 0);
            assertEquals(record.getID(), hook.seen.get(0).getInt("recordID"));
            assertNull(hook.seen.get(0).getArray("changes"));

            record.setQbClassID(7);
            dbm.save(record);
            // The flags are indexed in the column order of the table's schema.
            boolean[] changes = (boolean[]) hook.seen.get(1).getArray("changes");
            int column = Schema.getTable("LocationGroup").indexOf("qbClassID");
            assertTrue(changes[column]);
            assertEquals(7, manager.findByID(record.getID()).getQbClassID());

            LocationGroupRecord copy = (LocationGroupRecord) record.clone();
            manager.connectRecord(copy);
            dbm.save(copy);
            // A clone connected to the manager is saved as a new record under a new ID.
            assertTrue(copy.getID() != record.getID());

            hook.answer = 1;
            record.setQbClassID(8);
            assertThrows(SQLException.class, () -> dbm.save(record));

            // A vetoed insert is rolled back; saving the record again inserts it.
            LocationGroupRecord refused = manager.getNewRecord();
            assertThrows(SQLException.class, () -> dbm.save(refused));
            dbm.rollback();
            hook.answer = 0;
            dbm.save(refused);
            assertNotNull(manager.findByID(refused.getID()));
        }
        finally {
            // Undoes the test's rows and removes the broadcaster, so that saves in other tests
            // call no hook.
            dbm.rollback();
            dbm.setBroadcaster(null);
        }
    }

    @Test
    void containingIsACaseInsensitiveSubstringTest() throws SQLException
    {
        dbm.execute("INSERT INTO LocationGroup (name) VALUES (?)", "Dock's 50% Corner");
        try (ResultSet rs = dbm.select("SELECT name FROM LocationGroup WHERE name CONTAINING 's 50%'")) {
            assertTrue(rs.next());
        }
        // The doubled quote is SQL for one apostrophe, and the upper-case text still matches.
        try (ResultSet rs = dbm.select("SELECT name FROM LocationGroup WHERE name CONTAINING 'DOCK''S'")) {
            assertTrue(rs.next());
        }
        // Here _ is a literal character and not a wildcard, so "s 5_%" does not match "s 50%".
        try (ResultSet rs = dbm.select("SELECT name FROM LocationGroup WHERE name CONTAINING 's 5_%'")) {
            assertTrue(!rs.next());
        }
        dbm.rollback();
    }
}
