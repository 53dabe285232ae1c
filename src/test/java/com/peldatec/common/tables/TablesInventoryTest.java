/*
 * Tests location, tag, default-location and item-adjust lookups against a new in-memory H2
 * database for each test. Each test writes its rows with raw SQL through `dbm.execute`, using
 * positional parameters. It then queries them through managers built over that same `DBManager`,
 * so the finders see the writes without any extra step. `insertLocation` reads the new ID back
 * through `findAllByType`, so every test that uses it also depends on that finder.
 */
package com.peldatec.common.tables;

import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inventory finders whose conditions carry a rule, against the seeded main warehouse
 * (group 1: Stock 1 of type 10, Shipping 2 of type 20 and default, Receiving 3; tags 1-3 are
 * their location tags).
 */
class TablesInventoryTest
{
    /**
     * Replaced before each test and closed after it, so no test sees another's rows.
     */
    private DBManager dbm;

    @BeforeEach
    void open() throws Exception
    {
        // The random UUID gives each test its own database name, and H2's `DB_CLOSE_DELAY=-1`
        // keeps the in-memory database alive while the JVM runs rather than dropping it when a
        // connection closes.
        dbm = new DBManager("jdbc:h2:mem:inv" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterEach
    void close()
    {
        dbm.close();
    }

    /**
     * Inserts one location and gives back its generated ID, found by matching the name among the
     * locations of that type and group. The name must be unique there, or the first match wins. If
     * the finder does not return the row, `get()` throws `NoSuchElementException`.
     */
    private int insertLocation(String name, int typeID, int lgID, int defaultFlag, int activeFlag, int sortOrder)
            throws Exception
    {
        dbm.execute("INSERT INTO Location (name, typeID, locationGroupID, defaultFlag, activeFlag, sortOrder)"
                + " VALUES (?, ?, ?, ?, ?, ?)", name, typeID, lgID, defaultFlag, activeFlag, sortOrder);
        return new LocationManager(dbm).findAllByType(typeID, lgID).stream()
                .filter(l -> l.getName().equals(name)).findFirst().get().getID();
    }

    @Test
    void locationTagIsTheTagOfTypeTenAtThatLocation() throws Exception
    {
        // A type-10 location in group 1 with sort order 5.
        int loc = insertLocation("Bin A", 10, 1, 0, 1, 5);
        // Tag 50 sits at the new location but has type 30 and a part, so it must not count as the
        // location tag.
        dbm.execute("INSERT INTO Tag (num, partID, locationID, typeID) VALUES (50, 7, ?, 30)", loc);
        dbm.execute("INSERT INTO Tag (num, partID, locationID, typeID) VALUES (51, 0, ?, 10)", loc);

        TagManager tags = new TagManager(dbm);
        // Both tags point at the location, and only the type-10 tag, number 51, is returned.
        assertEquals(51, tags.findLocationTag(loc).getNum());
        assertEquals(2, tags.findLocationTag(2).getLocationID());
        // Going from tag 50's ID back to its location works for any tag, not only type-10 ones.
        assertEquals(loc, new LocationManager(dbm).findByTagID(tags.findByNum(50).getID()).getID());
        // The next number is the highest stored number plus one: 51 + 1 = 52.
        assertEquals(52, tags.getNextTagNum());
    }

    @Test
    void defaultLocationByTypeNeedsTheDefaultFlagTheGroupAndActive() throws Exception
    {
        dbm.execute("INSERT INTO LocationGroup (name) VALUES ('Annex')");
        // The lookup in capitals still finds "Annex", so the name match ignores case.
        int annex = new LocationGroupManager(dbm).findByNameInsensitive("ANNEX").getID();
        // Same type and group as the seeded default but not flagged, so it must not displace
        // location 2.
        insertLocation("Dock 2", 20, 1, 0, 1, 0);
        // Type 20 in the annex without the default flag, which is why the annex has no default of
        // type 20.
        insertLocation("Annex Dock", 20, annex, 0, 1, 0);
        // Flagged default but inactive, so the type-30 lookup in the annex also gives null.
        insertLocation("Old Dock", 30, annex, 1, 0, 0);

        LocationManager locations = new LocationManager(dbm);
        assertEquals(2, locations.findDefaultLocationByType(20, 1).getID());
        assertNull(locations.findDefaultLocationByType(20, annex));
        assertNull(locations.findDefaultLocationByType(30, annex));
    }

    @Test
    void locationsByTypeComeInSortOrder() throws Exception
    {
        // Inserted before "Shelf A" but with the higher sort order, so the order of the result
        // cannot come from insertion order.
        insertLocation("Shelf B", 10, 1, 0, 1, 9);
        insertLocation("Shelf A", 10, 1, 0, 1, 0);

        ArrayList<LocationRecord> stock = new LocationManager(dbm).findAllByType(10, 1);
        // Three rows: the seeded Stock location and the two shelves.
        assertEquals(3, stock.size());
        // Sort order 0 comes first and 9 last, with the seeded Stock between them.
        assertEquals("Shelf A", stock.get(0).getName());
        assertEquals("Stock", stock.get(1).getName());
        assertEquals("Shelf B", stock.get(2).getName());
    }

    @Test
    void defaultLocationsAreThoseOfThePart() throws Exception
    {
        // Part 7 at location 1 and part 8 at location 3; only part 7's row must come back.
        dbm.execute("INSERT INTO DefaultLocation (partID, locationGroupID, locationID) VALUES (7, 1, 1)");
        dbm.execute("INSERT INTO DefaultLocation (partID, locationGroupID, locationID) VALUES (8, 1, 3)");

        ArrayList<DefaultLocationRecord> list = new DefaultLocationManager(dbm).findByPartID(7);
        assertEquals(1, list.size());
        assertEquals(1, list.get(0).getLocationID());
    }

    @Test
    void itemAdjustIsUniqueUnlessAnotherRowHasItsName() throws Exception
    {
        dbm.execute("INSERT INTO ItemAdjust (name, typeID) VALUES ('Promo', 10)");
        ItemAdjustManager adjusts = new ItemAdjustManager(dbm);
        // With one row named "Promo" the record is unique.
        assertTrue(adjusts.isUnique(adjusts.findByName("Promo")));

        // A second "Promo" with a different type makes the name taken, so the type plays no part
        // in the check.
        dbm.execute("INSERT INTO ItemAdjust (name, typeID) VALUES ('Promo', 20)");
        assertFalse(adjusts.isUnique(adjusts.findByName("Promo")));
    }
}
