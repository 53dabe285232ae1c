/*
 * Tests pick, pick-item, ship and SO finders and a hand-built pick-grouping query against a new
 * in-memory database for each test. Records are made with each manager's `getNewRecord`, filled
 * in, and stored with `dbm.save`. The tests then use `getID()`, so they rely on the save having
 * set the ID. The helpers `pick` and `item` fix the fields that no test varies, and each test sets
 * only the order IDs, order types and statuses that its finder filters on.
 */
package com.peldatec.common.tables;

import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The order, pick and ship finders whose conditions carry a rule, and the given pick SQL, against
 * the schema.
 */
public class TablesOrderTest
{
    /**
     * Static because JUnit makes a new instance of the class for each test, so the count must live
     * outside any instance to keep database names distinct.
     */
    private static int databases = 0;

    private DBManager dbm;

    @BeforeEach
    public void open() throws Exception
    {
        // Pre-increment gives names tablesOrder1, tablesOrder2 and so on, one per test.
        dbm = new DBManager("jdbc:h2:mem:tablesOrder" + (++databases) + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterEach
    public void close()
    {
        dbm.close();
    }

    /**
     * Every pick gets type 10, which `groupPicksSql` checks, and a scheduled date of now. The
     * record is returned after saving so callers can link items to its ID.
     */
    private PickRecord pick(String num, int statusID, int priority) throws Exception
    {
        PickRecord pick = PickManager.getInstance(dbm).getNewRecord();
        pick.setNum(num);
        pick.setTypeID(10);
        pick.setStatusID(statusID);
        pick.setPriority(priority);
        pick.setDateScheduled(new Date());
        dbm.save(pick);
        return pick;
    }

    /**
     * `orderItemID` is always `orderID * 10`, so order 5 gives item 50, which the first test looks
     * up.
     */
    private PickItemRecord item(PickRecord pick, int orderID, int orderTypeID, int statusID) throws Exception
    {
        PickItemRecord item = PickItemManager.getInstance(dbm).getNewRecord();
        item.setPickID(pick.getID());
        item.setOrderID(orderID);
        item.setOrderItemID(orderID * 10);
        item.setOrderTypeID(orderTypeID);
        item.setStatusID(statusID);
        dbm.save(item);
        return item;
    }

    @Test
    public void picksAreFoundByOrderAndOrderType() throws Exception
    {
        // Both picks get an item for order 5 but under different order types (20 and 10), so a
        // finder that ignored the type would return both.
        PickRecord soPick = pick("S1", 10, 30);
        PickRecord poPick = pick("P1", 10, 30);
        item(soPick, 5, 20, 10);
        item(poPick, 5, 10, 10);

        ArrayList<PickRecord> picks = PickManager.getInstance(dbm).findByOrderIDAndOrderTypeID(5, 20);
        assertEquals(1, picks.size());
        assertEquals("S1", picks.get(0).getNum());
        assertEquals(1, PickItemManager.getInstance(dbm).findAllByOrderIDAndOrderTypeID(5, 10).size());
        // 50 is 5 × 10 from the item on `soPick` with order type 20.
        assertEquals(1, PickItemManager.getInstance(dbm).findAllByOrderItemIDAndOrderTypeID(50, 20).size());
    }

    @Test
    public void unfinishedPickItemsLeaveOutFinishedOnes() throws Exception
    {
        PickRecord pick = pick("S1", 20, 30);
        // One finished item and one started item share a pick; only the started one may come back.
        item(pick, 5, 20, PickItemStatusConst.FINISHED.getId());
        PickItemRecord open = item(pick, 6, 20, PickItemStatusConst.STARTED.getId());

        ArrayList<PickItemRecord> items = PickItemManager.getInstance(dbm).findAllNoneFulfilledByPickID(pick.getID());
        assertEquals(1, items.size());
        assertEquals(open.getID(), items.get(0).getID());
    }

    @Test
    public void shipmentsAreFoundByOrderTypeAndStatus() throws Exception
    {
        ShipManager shipManager = ShipManager.getInstance(dbm);
        // Two shipments for order 7 and type 20 that differ only in status, one entered and one
        // shipped.
        for (int status : new int[] {ShipStatusConst.ENTERED.getId(), ShipStatusConst.SHIPPED.getId()}) {
            ShipRecord ship = shipManager.getNewRecord();
            ship.setOrderID(7);
            ship.setOrderTypeID(20);
            ship.setStatusID(status);
            dbm.save(ship);
        }

        // Filtering on ENTERED leaves one shipment. With type 10 at 256 nothing matches, because
        // both shipments have type 20.
        assertEquals(1, shipManager.findByOrderIDAndTypeAndStatus(7, 20, ShipStatusConst.ENTERED).size());
        assertEquals(0, shipManager.findByOrderIDAndTypeAndStatus(7, 10, ShipStatusConst.ENTERED).size());
        // Only the shipment not yet shipped is open.
        assertEquals(1, shipManager.findByOrderID(7, 20).size());
    }

    @Test
    public void soNumberIsUniqueExceptForItsOwnOrder() throws Exception
    {
        SOManager soManager = SOManager.getInstance(dbm);
        SORecord so = soManager.getNewRecord();
        so.setNum("1001");
        dbm.save(so);

        // The order's own ID is excluded from the check, so its own number does not clash. With ID
        // 0 at 270, as for a record not yet saved, the number is taken.
        assertTrue(soManager.isSONumUnique(so.getID(), "1001"));
        assertFalse(soManager.isSONumUnique(0, "1001"));
        // `findMatchingRecords` leaves out the given ID: the order's own ID yields no matches, and
        // 0 yields the one saved order.
        assertEquals(0, soManager.findMatchingRecords(so.getID(), new String[] {"num"}, new Object[] {"1001"}).size());
        assertEquals(1, soManager.findMatchingRecords(0, new String[] {"num"}, new Object[] {"1001"}).size());
    }

    @Test
    public void groupPicksSqlRuns() throws Exception
    {
        // The first pick gets items for orders 5 and 6, so two distinct orders. The second pick
        // gets one item for order 5.
        PickRecord first = pick("S1", 10, 30);
        PickRecord second = pick("S2", 10, 20);
        item(first, 5, 20, 10);
        item(first, 6, 20, 10);
        item(second, 5, 20, 10);

        // The statement PickModule.groupPicks builds.
        String sql = "SELECT {1} AS pickID, {6} AS typeID, {7} AS statusID, (SELECT COUNT(DISTINCT {3}) FROM {2} WHERE ({4} = {1})) AS orderNum FROM {0} "
                + "WHERE ({1} IN ({5})) ORDER BY {8}, {9}";
        // Fills placeholders 0 to 9 in order: the tables, the join and count columns, the ID list
        // for IN, the selected type and status, and the two sort columns. The ID list is joined
        // into a String beforehand, so `MessageFormat` inserts it verbatim instead of formatting
        // numbers with grouping separators.
        Object[] sts = {"Pick", "Pick.ID", "PickItem", "PickItem.orderID", "PickItem.pickID",
                first.getID() + "," + second.getID() + ",0", "Pick.typeID", "Pick.statusID",
                "Pick.dateScheduled", "Pick.priority"};

        ResultSet rs = dbm.select(MessageFormat.format(sql, sts));
        try {
            int rows = 0;
            while (rs.next()) {
                rows++;
                // The correlated subquery counts distinct orders per pick: 2 for the first pick
                // (orders 5 and 6) and 1 for the second.
                assertEquals(rs.getInt("pickID") == first.getID() ? 2 : 1, rs.getInt("orderNum"));
                assertEquals(10, rs.getInt("typeID"));
            }
            // Both picks in the IN list come back, one row each.
            assertEquals(2, rows);
        }
        finally {
            // Closing the statement in `finally` releases it even when an assertion fails; under
            // JDBC this also closes its result set.
            rs.getStatement().close();
        }
    }
}
