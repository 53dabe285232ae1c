/*
 * Builds an ObjectManager the way a server module gets one. It checks what the manager assembles
 * from raw rows: a part, a tag with its quantities and tracking values, and a pick with its items.
 * setUp inserts the shared rows once with plain SQL and commits them, so every test reads the same
 * part and tag through the static om. The pick test adds and commits its own rows in the same
 * database. tearDown closes the Spring context before the DBManager it was built on.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ObjectManager builds parts, tags and picks from their rows (seeded location 1 "Stock" of group
 * "Main Warehouse", unit 1 "Each").
 */
public class ObjectManagerTest
{
    /** A module to create the API for, as the server's modules do. */
    static class TestModule extends EVEModule
    {
        public String getModuleName()
        {
            return "ObjectManagerTest";
        }

        public String[] getAccessList()
        {
            return new String[0];
        }
    }

    private static DBManager dbm;
    private static GenericApplicationContext context;
    private static ObjectManager om;
    private static int partID;
    private static int tagID;

    @BeforeAll
    static void setUp() throws Exception
    {
        dbm = new DBManager("jdbc:h2:mem:objectmanager;DB_CLOSE_DELAY=-1", "sa", "");
        context = new GenericApplicationContext();
        // A GenericApplicationContext must be refreshed before its beans can be fetched, so the
        // transaction manager is registered and the context refreshed before the module is set up
        // with it.
        context.getBeanFactory().registerSingleton("tm", new EVETransactionManager(dbm));
        context.refresh();
        TestModule module = new TestModule();
        module.setupModule(dbm, new MessageBroadcaster("t"), context);
        om = SapiFactory.createSapiCreator(module).createObjectManager();

        partID = insert("INSERT INTO Part (num, description, typeID, uomID) VALUES (?, ?, ?, ?)", "P-100", "Widget", 10, 1);
        insert("INSERT INTO DefaultLocation (partID, locationGroupID, locationID) VALUES (?, ?, ?)", partID, 1, 1);
        // The lot gets sortOrder 1 and the serial sortOrder 2; the tracking text in the tag test
        // lists the lot before the serials.
        int lot = insert("INSERT INTO PartTracking (partID, name, abbr, typeID, sortOrder) VALUES (?, ?, ?, ?, ?)",
                partID, "Lot", "Lot", 10, 1);
        int serial = insert("INSERT INTO PartTracking (partID, name, abbr, typeID, sortOrder) VALUES (?, ?, ?, ?, ?)",
                partID, "Serial", "SN", 40, 2);
        // The tag holds 2 with 1 committed, which the tag test reads back as 1 available.
        tagID = insert("INSERT INTO Tag (num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (?, ?, ?, ?, ?, ?, ?)",
                501, partID, 1, 30, new BigDecimal("2"), new BigDecimal("1"), new Timestamp(0));
        // Tracking values attach to the tag by its record type and ID. The lot value uses
        // serialIndex 0 and the two serial values use 1 and 2.
        insert("INSERT INTO TrackingInfo (recordType, recordID, partTrackingID, info, serialIndex) VALUES (?, ?, ?, ?, ?)",
                TagRecord.RECORD_TYPE, tagID, lot, "L-7", 0);
        insert("INSERT INTO TrackingInfo (recordType, recordID, partTrackingID, info, serialIndex) VALUES (?, ?, ?, ?, ?)",
                TagRecord.RECORD_TYPE, tagID, serial, "SN-1", 1);
        insert("INSERT INTO TrackingInfo (recordType, recordID, partTrackingID, info, serialIndex) VALUES (?, ?, ?, ?, ?)",
                TagRecord.RECORD_TYPE, tagID, serial, "SN-2", 2);
        dbm.commit();
    }

    /**
     * Runs an INSERT and returns the largest ID in the table, taking the table name as the third
     * space-separated word of the SQL. For "INSERT INTO Part (num, ...)" that word is "Part", so
     * every statement passed in must start "INSERT INTO <table> ". The largest ID is the new row's
     * only while nothing else inserts into that table between the two statements.
     */
    private static int insert(String sql, Object... params) throws SQLException
    {
        dbm.execute(sql, params);
        ResultSet rs = dbm.select("SELECT MAX(ID) FROM " + sql.split(" ")[2], new Object[0]);
        try {
            rs.next();
            return rs.getInt(1);
        }
        finally {
            // Closing the statement also closes the result set it produced.
            rs.getStatement().close();
        }
    }

    @AfterAll
    static void tearDown()
    {
        context.close();
        dbm.close();
    }

    @Test
    void partComesWithItsUnitDefaultLocationAndTrackings() throws SapiException
    {
        Part part = om.getPart(partID);
        assertEquals("P-100", part.getNum());
        assertEquals("Each", part.getUOM().getName());
        assertTrue(part.getUOM().isIntegral());
        assertEquals("Stock", part.getDefaultLocations().get(0).getLocation().getName());
        assertEquals("Main Warehouse", part.getDefaultLocations().get(0).getLocation().getLocationGroupName());
        assertEquals(2, part.getPartTrackingSize());
        assertTrue(part.isSerialized());
    }

    @Test
    void tagComesWithItsLocationQuantitiesAndTracking() throws SapiException
    {
        Tag tag = om.getTag(tagID);
        assertEquals(501, tag.getNum());
        assertEquals(1, tag.getLocationID());
        // Available works out to the 2 on hand less the 1 committed.
        assertEquals(0, tag.getQuantityAvailable().compareTo(Quantity.quantityOne));
        assertEquals("L-7", tag.getTracking().getTrackingItems().get(0).getTracking());
        assertEquals(2, tag.getTracking().getSerialList().size());
        // Joins the lot value and then both serials with the single-space separator passed in.
        assertEquals("L-7 SN-1 SN-2", tag.getTracking().trackingToStringWithSeparator(" ", 0x0FFF, false));

        // without serials the serial tracking is there but empty
        Tag light = om.getTag(tagID, false, true);
        assertTrue(light.getTracking().getSerialTracking() != null);
        assertTrue(light.getTracking().getSerialList().isEmpty());

        // a record with no tracking rows is compatible only while the lot does not matter
        Tracking none = om.getTracking(PickItemRecord.RECORD_TYPE, 999);
        assertFalse(none.hasTrackingItem());
        // The seeded tag carries lot L-7, so an empty tracking fails the check. The serial-less
        // copy of its own tracking still carries L-7, so it passes.
        assertFalse(tag.isCompatible(none));
        assertTrue(tag.isCompatible(light.getTracking()));

        // An unknown tag ID raises SapiException instead of returning null, with the status code
        // pinned here.
        SapiException missing = assertThrows(SapiException.class, () -> om.getTag(987654));
        assertEquals(1013, missing.getStatusCode());
    }

    @Test
    void pickComesWithItsItemsAndAnItemCopiesThroughXml() throws SQLException, SapiException
    {
        int pickID = insert("INSERT INTO Pick (num, statusID, typeID, locationGroupID, priority) VALUES (?, ?, ?, ?, ?)",
                "PK-1", 10, 10, 1, 30);
        // The item points at order 7 of order type 20, at the seeded tag and at location 1.
        // getPicks(7, 20) below finds the pick through the first two.
        insert("INSERT INTO PickItem (pickID, partID, orderID, orderItemID, orderTypeID, qty, statusID, typeID, UOMID, tagID, srcLocationID)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", pickID, partID, 7, 8, 20, new BigDecimal("1"), 30, 10, 1, tagID, 1);
        dbm.commit();

        Pick pick = om.getPick("PK-1");
        assertEquals(pickID, pick.getPickID());
        assertEquals(1, om.getPicks(7, 20).size());
        PickItem item = pick.getItemsList().get(0);
        // Order type 20 is read back as "SO", the name ConstantsSeedTest checks for that ID in the
        // OrderType table.
        assertEquals(PickItemStatusConst.COMMITTED, item.getStatus());
        assertEquals("SO", item.getOrderType());
        assertEquals(501, item.getTag().getNum());
        assertTrue(item.isFinishable());

        // createPickItem rebuilds the item from its XML as new objects. The part is a separate
        // instance, yet the copy keeps the IDs, the part number and the tag's two serials.
        PickItem copy = FBObjectFactory.createPickItem(item.getXml());
        assertNotSame(item.getPart(), copy.getPart());
        assertEquals(item.getPickItemID(), copy.getPickItemID());
        assertEquals("P-100", copy.getPart().getNum());
        assertEquals(2, copy.getTag().getTracking().getSerialList().size());
    }
}
