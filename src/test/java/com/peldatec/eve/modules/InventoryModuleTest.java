/*
 * Tests the inventory and UOM modules against a fresh in-memory H2 database for each test. Each
 * test wires both modules into a small Spring context and sets them up against a `DBManager` and
 * `MessageBroadcaster`. It then drives stock changes through `InventoryModule` and checks the
 * stored tag and cost-layer rows. Stock enters through `addStock`, then moves by committing,
 * yielding to a new tag, shipping and uncommitting. Cost comes either from the part's average or,
 * when the costing property is set, from FIFO layers. UOM conversion is checked both by direct
 * calls and through the module's event dispatcher.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.sapi.SapiException;
import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class InventoryModuleTest
{
    /**
     * Grows by one per test so each test gets its own database name; otherwise every test would
     * share one in-memory database.
     */
    private static int dbCount = 0;

    private DBManager dbm;
    private MessageBroadcaster broadcaster;
    private AnnotationConfigApplicationContext ctx;
    private InventoryModule inventory;
    private UOMModule uom;
    private int partID;

    /** A hook the inventory module's trigger reaches. */
    public static class Hook
    {
        EVEvent seen;
        int answer;

        public int onAdd(EVEvent event)
        {
            seen = event;
            return answer;
        }
    }

    @BeforeEach
    void setUp() throws Exception
    {
        // `DB_CLOSE_DELAY=-1` keeps the in-memory database open between connections until `close`
        // is called in `tearDown`.
        dbm = new DBManager("jdbc:h2:mem:inventoryModule" + (dbCount++) + ";DB_CLOSE_DELAY=-1", "sa", "");
        broadcaster = new MessageBroadcaster("test");
        dbm.setBroadcaster(broadcaster);
        inventory = new InventoryModule();
        uom = new UOMModule();
        ctx = new AnnotationConfigApplicationContext();
        // Suppliers hand back the instances the test already holds, so the beans in the context
        // are the same objects the test calls directly.
        ctx.registerBean(EVETransactionManager.class, () -> new EVETransactionManager(dbm));
        ctx.registerBean(InventoryModule.class, () -> inventory);
        ctx.registerBean(UOMModule.class, () -> uom);
        // The context is refreshed before the modules are set up because `setupModule` is given
        // the context.
        ctx.refresh();
        // The array fixes the setup order: the UOM module is set up and initialised before the
        // inventory module.
        for (EVEModule module : new EVEModule[] {uom, inventory}) {
            module.setupModule(dbm, broadcaster, ctx);
            module.onInit();
        }
        // A part counted in each (UOM 1).
        dbm.execute("INSERT INTO Part (num, description, typeID, uomID, stdCost) VALUES ('P1', 'Widget', 10, 1, 5)");
        // Reads back the generated ID of the part just inserted, because the insert itself does
        // not return it.
        ResultSet rs = dbm.select("SELECT ID FROM Part WHERE num = 'P1'", new Object[0]);
        rs.next();
        partID = rs.getInt(1);
        // Closes the statement behind the result set once the single ID has been read.
        rs.getStatement().close();
    }

    @AfterEach
    void tearDown()
    {
        ctx.close();
        dbm.close();
    }

    /**
     * Adds `qty` units of the test part at a new tag in the given location for `totalCost` in all,
     * so the unit cost is totalCost/qty. The tag object is returned so later calls can use the ID
     * and tracking it carries.
     */
    private Tag addStock(int locationID, long qty, long totalCost) throws Exception
    {
        Tag tag = new Tag();
        tag.setPartID(partID);
        Location location = new Location();
        location.setLocationID(locationID);
        tag.setLocation(location);
        inventory.addInventoryTag(tag, new Quantity(qty), new Money(totalCost), null, 1, 1, "count", new Date(), -1, -1);
        return tag;
    }

    private TagRecord tag(int tagID) throws Exception
    {
        // Reads the stored tag row again, so assertions see what the module wrote rather than the
        // in-memory `Tag`.
        return TagManager.getInstance(dbm).findByID(tagID);
    }

    @Test
    void commitThenShipMovesTheTagQuantities() throws Exception
    {
        Tag tag = addStock(1, 10, 50);
        assertEquals(new Quantity(10L), inventory.getQtyOnHand(partID, null));

        // Picking commits 4: still on hand, no longer available.
        inventory.commitInventory(tag, new Quantity(4L), 1, tag.getTracking());
        assertEquals(new Quantity(4L), tag(tag.getTagID()).getQtyCommitted());
        // Committing 4 of 10 leaves 10 on hand but only 10 - 4 = 6 available.
        assertEquals(new Quantity(6L), inventory.getQtyAvailable(partID, new Object[] {Integer.valueOf(1)}));
        // Only 6 are still uncommitted, so asking to commit 7 more is refused with an exception.
        assertThrows(SapiException.class,
                () -> inventory.commitInventory(tag, new Quantity(7L), 1, tag.getTracking()));

        // The finished pick yields the committed 4 to a new tag at the shipping location (3).
        Tag shipping = new Tag();
        Location location = new Location();
        location.setLocationID(3);
        shipping.setLocation(location);
        // Moves the 4 committed units off the source tag onto a new tag at location 3, where they
        // stay committed. The source tag keeps 10 - 4 = 6 with nothing committed.
        int movedID = inventory.yieldCommittedToNewTag(tag, shipping, new Quantity(4L), 1, "SO #1", 0, 0,
                tag.getTracking(), true, true, false, null);
        assertEquals(3, tag(movedID).getLocationID());
        assertEquals(new Quantity(4L), tag(movedID).getQtyCommitted());
        assertEquals(new Quantity(6L), tag(tag.getTagID()).getQty());
        assertEquals(Quantity.quantityZero, tag(tag.getTagID()).getQtyCommitted());

        // Shipping takes it out at the average cost (50 / 10 each) and removes the emptied tag.
        Tag moved = new Tag();
        moved.setTagID(movedID);
        // With the default costing the unit cost is 50 / 10 = 5, so shipping 4 costs 4 × 5 = 20.
        Money cost = inventory.ship(moved, new Quantity(4L), null, 1, "SO #1", 0, 0, new Date());
        assertEquals(new Money(20L), cost);
        // The moved tag held exactly the 4 shipped, so it is deleted rather than left at zero.
        assertNull(tag(movedID));
        assertEquals(new Quantity(6L), inventory.getQtyOnHand(partID, null));

        // Uncommitting releases what a pick item had committed.
        inventory.commitInventory(tag, new Quantity(2L), 1, tag.getTracking());
        // Committing 2 and then uncommitting 2 returns availability to the 6 on hand.
        inventory.uncommitInventory(tag.getTagID(), new Quantity(2L), 1, 0, 0);
        assertEquals(new Quantity(6L), inventory.getQtyAvailable(partID, null));
    }

    @Test
    void fifoShipTakesTheOldestLayerAndLeavesTheNewestOpen() throws Exception
    {
        // A system property switches the costing to FIFO; the finally block clears it so later
        // tests get the default costing again.
        System.setProperty("Acct Costing Method", "FIFO");
        try {
            addStock(1, 5, 10);
            Tag newer = addStock(1, 10, 30);
            // 5 at 2.00 and 3 at 3.00
            Money cost = inventory.ship(newer, new Quantity(8L), null, 1, "SO #2", 0, 0, new Date());
            // Layers are 10/5 = 2.00 and 30/10 = 3.00 each, so 5 × 2 + 3 × 3 = 19.
            assertEquals(19.00, cost.doubleValue(), 0.001);
            // The first layer is used up and closed; the second keeps 10 - 3 = 7 units at 7 × 3 =
            // 21.
            List<CostLayerRecord> open = CostLayerManager.getInstance(dbm).findOpenByPartID(partID);
            assertEquals(1, open.size());
            assertEquals(new Quantity(7L), open.get(0).getQty());
            assertEquals(21.00, open.get(0).getTotalCost().doubleValue(), 0.001);
        }
        finally {
            System.clearProperty("Acct Costing Method");
        }
    }

    @Test
    void uomConversions() throws Exception
    {
        // Seeded: 1 pound = 16 ounces, and the rule works both ways.
        assertEquals(new Quantity(32L), UOMModule.convertQty(new Quantity(2L), 3, 5));
        assertEquals(new Quantity(2L), UOMModule.convertQty(new Quantity(32L), 5, 3));
        // Money per unit converts the other way: 16 per pound is 16 / 16 = 1 per ounce.
        assertEquals(new Money(1L), UOMModule.convertMoney(new Money(16L), 3, 5));
        // No rule links UOM 1 to UOM 3, so the conversion returns null instead of a quantity.
        assertNull(UOMModule.convertQty(new Quantity(1L), 1, 3));

        // Through the dispatcher, as the client's UOMUtil asks.
        EVEvent request = EVEventUtil.createEvent(null, new EventLocation("test", UOMModule.MODULE_NAME, "convertQty"),
                MesgConst.MESG_REQUEST, 0);
        request.add(UOMModule.KEY_QTY, new Quantity(3L));
        request.add(UOMModule.KEY_FROM_UOM_ID, Integer.valueOf(2));
        request.add(UOMModule.KEY_TO_UOM_ID, Integer.valueOf(6));
        // The reply carries the converted quantity under the same `KEY_QTY` key; 3 from UOM 2 to
        // UOM 6 is expected as 36.
        assertEquals(new Quantity(36L), uom.dispatch(request).getQuantity(UOMModule.KEY_QTY));
    }

    @Test
    void addingStockFiresTheHookedTrigger() throws Exception
    {
        Hook hook = new Hook();
        // The broadcaster calls the hook's `onAdd` by name when the inventory module fires its add
        // trigger.
        broadcaster.registerHook(InventoryModule.TRIGGER_ADD_INITIAL, hook, "onAdd");
        addStock(1, 3, 12);
        assertNotNull(hook.seen);
        assertEquals(partID, hook.seen.getInt("Part ID"));
        assertEquals(new Quantity(3L), hook.seen.getQuantity("Quantity"));
        assertEquals(new Money(12L), hook.seen.getMoney("totalCost"));
        // The trigger event also carries the inventory log row written for the addition, as a
        // record core.
        InventoryLogRecord log = new InventoryLogRecord((RecordCore) hook.seen.getObject("inventoryLog"));
        assertNotNull(log.getCore());

        // A hook's non-zero answer refuses the addition.
        hook.answer = 1;
        // With a non-zero answer the trigger fails and `addInventoryTag` throws, so the second
        // addition does not go through.
        assertThrows(SapiException.class, () -> addStock(1, 1, 1));
    }
}
