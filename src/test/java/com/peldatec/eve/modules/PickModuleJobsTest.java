/*
 * Drives the picking module end to end through a server fixture, sending requests by module and
 * action name as the client does. The fixture's database, customer and addresses are built once
 * and shared by all tests. Each test therefore makes its own part with a distinct number, plus
 * tags and orders, so earlier tests' stock does not leak in. Orders are either written straight
 * into the SO, SOItem, Pick and PickItem tables by `order` or issued through the sales order
 * module by `issue`. Each test then checks the replies and the rows the module leaves. `ok` treats
 * message type 102 as success; refused calls are expected to answer 201.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.wo.ConsumeItem;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.data.pick.PickRowDataOLD;
import com.peldatec.common.data.pick.TagListItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the picking module, from the client's request to their result: picks made by
 * issuing sales orders, opened, committed, finished (stock moved to the shipping tag, shipment
 * made), short, voided, grouped and split.
 */
class PickModuleJobsTest
{
    private static final String MODULE = PickModule.MODULE_NAME;

    /**
     * One fixture for the class, so every test shares the same database and server state.
     */
    private static ServerFixture fixture;
    private static int customerID;
    /**
     * Counts orders made by `order`. Order and pick number `"S" + orders` is unique, and after a
     * call it names the latest order and pick.
     */
    private static int orders = 0;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("pickmodulejobs");
        int accountID = fixture.insert("INSERT INTO Account (typeID) VALUES (10)");
        customerID = fixture.insert("INSERT INTO Customer (name, accountID, activeFlag, statusID) VALUES ('Acme', ?, 1, 10)", accountID);
        // Gives the customer's account one default address for each of address types 10 and 20.
        for (int type : new int[] {10, 20}) {
            fixture.insert("INSERT INTO Address (accountID, name, addressName, address, city, zip, typeID, defaultFlag) VALUES (?, 'Acme', 'Main', '1 Road', 'Town', '1', ?, 1)",
                    accountID, type);
        }
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }




    /** A new inventory part (counted in each) sold as a product of the same number; gives {partID, productID}. */
    private static int[] product(String num) throws Exception
    {
        // `fixture.insert` is used here as giving back the new row's ID, which the helpers return.
        int partID = fixture.insert("INSERT INTO Part (num, description, typeID, uomID) VALUES (?, ?, 10, 1)", num, num);
        int productID = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, activeFlag) VALUES (?, ?, ?, 1, 10, 1)",
                num, num, partID);
        return new int[] {partID, productID};
    }

    /** A tag of the part at the location holding qty, created at the given time. */
    private static int tag(int partID, int locationID, long qty, long created) throws Exception
    {
        // Takes one more than the highest tag number so far, or 1 on an empty table, so each tag
        // gets a new number.
        int num = fixture.value("SELECT COALESCE(MAX(num), 0) + 1 FROM Tag");
        // The created time is stored so tests can order tags by age; the tag starts with nothing
        // committed.
        return fixture.insert("INSERT INTO Tag (num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (?, ?, ?, 30, ?, 0, ?)",
                num, partID, locationID, qty, new Timestamp(created));
    }

    /**
     * An issued sales order of one line of the part and its entered pick (to the shipping tag),
     * as issuing makes them; gives {soID, soItemID, pickID, pickItemID}.
     */
    private static int[] order(int partID, int productID, long qty) throws Exception
    {
        int soID = fixture.insert("INSERT INTO SO (num, customerID, statusID, typeID, carrierID, locationGroupID, FOBPointID, shipToName, dateCreated, dateIssued) "
                + "VALUES (?, ?, 20, 10, 1, 1, 10, 'Acme', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "S" + (++orders), customerID);
        int soItemID = fixture.insert("INSERT INTO SOItem (SOID, SOLineItem, productID, productNum, description, qtyToFulfill, qtyPicked, qtyFulfilled, statusID, typeID, UOMID, unitPrice, totalPrice, dateScheduledFulfillment) "
                + "VALUES (?, 1, ?, 'P', 'P', ?, 0, 0, 10, 10, 1, 10, 10, CURRENT_TIMESTAMP)", soID, productID, qty);
        int pickID = fixture.insert("INSERT INTO Pick (num, statusID, typeID, locationGroupID, priority, dateCreated, dateLastModified, dateScheduled) "
                + "VALUES (?, 10, 10, 1, 30, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "S" + orders);
        // The pick item starts with no tag, source tag or source location (all 0), ready for the
        // module to choose them.
        int pickItemID = fixture.insert("INSERT INTO PickItem (pickID, orderID, orderItemID, orderTypeID, partID, qty, statusID, tagID, srcTagID, srcLocationID, destTagID, typeID, UOMID, slotNum) "
                + "VALUES (?, ?, ?, 20, ?, ?, 10, 0, 0, 0, 2, 10, 1, 1)", pickID, soID, soItemID, partID, qty);
        return new int[] {soID, soItemID, pickID, pickItemID};
    }

    /** Issues a sales order of one line of the product through the Sales Order module, as the client does. */
    private static SO issue(int productID, long qty) throws Exception
    {
        SO so = new SO(fixture.client);
        so.setCustomerID(customerID);
        so.addItem(productID, new Quantity(qty));
        // The pick is made by the module as part of saving; tests find it afterwards through
        // `PickItem.orderID`.
        return so.save(true, null, null, false);
    }

    private static EVEvent ok(EVEvent reply)
    {
        // The reply's `errorMessage` becomes the assertion message, so a failed call shows why it
        // failed.
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        return reply;
    }

    private static Pick openPick(int pickID)
    {
        // Fetches the pick by ID and fails the test unless the reply is a success.
        return (Pick) ok(fixture.call(MODULE, "getPick", "PickID", pickID)).getObject("Pick");
    }

    @SuppressWarnings("unchecked")
    private static Tag tagOf(EVEvent reply, String partNum, int tagID)
    {
        // The reply maps each part number to its locations; the tag with the given ID is found
        // among that part's locations.
        HashMap<String, ArrayList<LocationInfo>> locations = (HashMap<String, ArrayList<LocationInfo>>) reply.getObject("Location List");
        return PickModule.getTagFromLocationArray(tagID, locations.get(partNum));
    }

    private static BigDecimal tagQty(int tagID, String column) throws Exception
    {
        // Values come back as `BigDecimal`, so callers compare with `compareTo`, where 4 and 4.000
        // are equal, instead of `equals`.
        return fixture.value(BigDecimal.class, "SELECT " + column + " FROM Tag WHERE id = ?", tagID);
    }

    @Test
    void openingAPickByOrderNumberOrIDAndMarkingShortsWhenStockIsMissing() throws Exception
    {
        int[] stocked = product("OPEN1");
        tag(stocked[0], 1, 10, System.currentTimeMillis());
        int[] o = order(stocked[0], stocked[1], 3);
        // `OrderNum` here takes the sales order ID, and `OrderType` 20 selects sales orders.
        EVEvent reply = ok(fixture.call(MODULE, "getPick", "OrderNum", o[0], "OrderType", 20));
        Pick pick = (Pick) reply.getObject("Pick");
        assertEquals(o[2], pick.getPickID());
        assertEquals(PickItemStatusConst.ENTERED, pick.getItemsList().get(0).getStatus());
        assertEquals(1, ((HashMap<?, ?>) reply.getObject("Location List")).size());
        // The same pick is found by its number, which is `"S" + orders` for the latest order.
        assertEquals(o[2], ((Pick) ok(fixture.call(MODULE, "getPick", "PickNum", "S" + orders)).getObject("Pick")).getPickID());

        // No stock of the part: opening the pick marks its item short and stores it.
        int[] missing = product("OPEN2");
        int[] s = order(missing[0], missing[1], 2);
        // With no tag of the part anywhere, opening the pick marks the item short and saves that
        // status to the table.
        assertEquals(PickItemStatusConst.SHORT, openPick(s[2]).getItemsList().get(0).getStatus());
        assertEquals(PickItemStatusConst.SHORT.getId(), fixture.value("SELECT statusID FROM PickItem WHERE pickID = ?", s[2]));

        // Committing more than is in stock commits what there is and leaves the rest short.
        int[] few = product("OPEN3");
        int tagID = tag(few[0], 1, 3, System.currentTimeMillis());
        int[] f = order(few[0], few[1], 5);
        // Status 30 commits: 5 are wanted but only 3 are on the tag, so 3 are committed and a
        // short item of 5 - 3 = 2 is left.
        ok(fixture.call(MODULE, "saveMassPicks", "ListPickIDs", ids(f[2]), "PickStatus", 30));
        assertEquals(0, new BigDecimal(3).compareTo(tagQty(tagID, "qtyCommitted")));
        assertEquals(0, new BigDecimal(2).compareTo(fixture.value(BigDecimal.class, "SELECT qty FROM PickItem WHERE pickID = ? AND statusID = ?",
                f[2], PickItemStatusConst.SHORT.getId())));

        // `getPick` with none of its lookup keys is refused.
        assertEquals(201, fixture.call(MODULE, "getPick").getMessageType());
    }

    @Test
    void committingThenFinishingMovesStockToTheShippingTagAndMakesTheShipment() throws Exception
    {
        int[] p = product("FIN1");
        int tagID = tag(p[0], 1, 10, System.currentTimeMillis());
        SO so = issue(p[1], 4);
        // The pick is found through its item, since issuing made it and the test has no ID for it.
        int[] o = {so.getID(), so.getSoItems().get(0).getID(), fixture.value("SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = 20", so.getID())};

        EVEvent opened = ok(fixture.call(MODULE, "getPick", "OrderNum", so.getID(), "OrderType", 20));
        Pick pick = (Pick) opened.getObject("Pick");
        PickItem item = pick.getItemsList().get(0);
        // The tag object is taken from the reply's location list, so it matches what the module
        // offered for the item.
        item.setTag(tagOf(opened, "FIN1", tagID));
        item.setStatus(PickItemStatusConst.COMMITTED);
        // `reloadPick` makes the reply carry the saved pick, which is used below as the current
        // copy for finishing.
        EVEvent saved = ok(fixture.call(MODULE, "savePick", "Pick", pick, "reloadPick", true));
        assertEquals(0, new BigDecimal(4).compareTo(tagQty(tagID, "qtyCommitted")));
        assertEquals(SOItemStatusConst.PICKING.getId(), fixture.value("SELECT statusID FROM SOItem WHERE id = ?", o[1]));
        assertEquals(30, fixture.value("SELECT statusID FROM Pick WHERE id = ?", o[2]));

        // The reloaded copy is used because saving the older copy would be refused, as the last
        // step of this test shows.
        pick = (Pick) saved.getObject("Pick");
        pick.setStatusID(40);
        ok(fixture.call(MODULE, "savePick", "Pick", pick));
        assertEquals(40, fixture.value("SELECT statusID FROM Pick WHERE id = ?", o[2]));
        // Finishing takes the 4 committed units off the source tag, 10 - 4 = 6. A new tag at
        // location 2 holds the 4, and a shipment of 4 is made.
        assertEquals(0, new BigDecimal(6).compareTo(tagQty(tagID, "qty")));
        int movedTagID = fixture.value("SELECT tagID FROM PickItem WHERE pickID = ?", o[2]);
        assertEquals(2, fixture.value("SELECT locationID FROM Tag WHERE id = ?", movedTagID));
        assertEquals(0, new BigDecimal(4).compareTo(tagQty(movedTagID, "qty")));
        assertEquals(SOItemStatusConst.PICKED.getId(), fixture.value("SELECT statusID FROM SOItem WHERE id = ?", o[1]));
        int shipID = fixture.value("SELECT id FROM Ship WHERE orderID = ? AND orderTypeID = 20", o[0]);
        assertTrue(shipID > 0);
        assertEquals(0, new BigDecimal(4).compareTo(fixture.value(BigDecimal.class, "SELECT qtyShipped FROM ShipItem WHERE shipID = ?", shipID)));

        // A stale copy of the pick is refused.
        assertEquals(201, fixture.call(MODULE, "savePick", "Pick", pick).getMessageType());
    }

    @Test
    void startingAPickPlacesItsItemsAtTheirSourceLocations() throws Exception
    {
        int[] p = product("START1");
        tag(p[0], 1, 10, System.currentTimeMillis());
        int pickID = fixture.value("SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = 20", issue(p[1], 2).getID());
        // Status 20 starts the pick: the item gets source location 1, has no tag yet, and the
        // reply lists the pick numbers started.
        EVEvent reply = ok(fixture.call(MODULE, "saveMassPicks", "ListPickIDs", ids(pickID), "PickStatus", 20));
        assertEquals(List.of(openPick(pickID).getPickNum()), reply.getObject("ListPickNums"));
        assertEquals(20, fixture.value("SELECT statusID FROM Pick WHERE id = ?", pickID));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM PickItem WHERE pickID = ? AND statusID = 20 AND srcLocationID = 1 AND tagID = 0", pickID));

        // The same through savePick: the item given its source location and started.
        int otherID = fixture.value("SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = 20", issue(p[1], 3).getID());
        Pick pick = openPick(otherID);
        PickItem item = pick.getItemsList().get(0);
        Location source = new Location();
        source.setLocationID(1);
        source.setLocationGroupID(1);
        // Setting a source location and the started status by hand gives the same stored result as
        // the mass start above.
        item.setSourceLocation(source);
        item.setStatus(PickItemStatusConst.STARTED);
        pick.setStatusID(20);
        ok(fixture.call(MODULE, "savePick", "Pick", pick));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM PickItem WHERE pickID = ? AND statusID = 20 AND srcLocationID = 1", otherID));
    }

    /** Finishes the order's pick in one step (saveMassPicks to 40) under the tag-selection setting; gives the tag the stock came from. */
    private static int massFinish(String setting, int partID, int productID) throws Exception
    {
        // The tag-selection property is written through the Property module before the pick is
        // made, so finishing uses that rule.
        ok(fixture.call("Property", "setProperty", "key", PickModule.PROPERTY_TAG_SELECTION, "value", setting));
        int[] o = order(partID, productID, 2);
        EVEvent reply = ok(fixture.call(MODULE, "saveMassPicks", "ListPickIDs", ids(o[2]), "PickStatus", 40));
        assertEquals(ids(o[2]), reply.getObject("ListPickIDs"));
        assertEquals(40, fixture.value("SELECT statusID FROM Pick WHERE id = ?", o[2]));
        // The source tag recorded on the finished item shows which tag the rule chose.
        return fixture.value("SELECT srcTagID FROM PickItem WHERE pickID = ?", o[2]);
    }

    @Test
    void massFinishingChoosesTagsByTheTagSelectionSetting() throws Exception
    {
        int[] p = product("MASS1");
        long now = System.currentTimeMillis();
        // Tags are 3, 2 and 1 days old; the middle one also holds the least (4 against 9 and 9).
        int oldest = tag(p[0], 1, 9, now - 3 * 86400000L);
        int smallest = tag(p[0], 1, 4, now - 2 * 86400000L);
        int newest = tag(p[0], 1, 9, now - 86400000L);
        try {
            // Each call finishes a new order of 2, so the chosen tag loses 2 each time. The
            // smallest stays smallest (4 against 7 and 7) for pick-to-clean.
            assertEquals(oldest, massFinish(PickModule.PROPERTY_TAG_SELECTION_FIFO + "", p[0], p[1]));
            assertEquals(newest, massFinish(PickModule.PROPERTY_TAG_SELECTION_LIFO + "", p[0], p[1]));
            assertEquals(smallest, massFinish(PickModule.PROPERTY_TAG_SELECTION_PICK_TO_CLEAN + "", p[0], p[1]));
        } finally {
            // Restores the setting to 2 even if an assertion fails, because the fixture and its
            // properties are shared with other tests.
            ok(fixture.call("Property", "setProperty", "key", PickModule.PROPERTY_TAG_SELECTION, "value", "2"));
        }
        // FIFO took 2 from the oldest tag: 9 - 2 = 7.
        assertEquals(0, new BigDecimal(7).compareTo(tagQty(oldest, "qty")));
    }

    /**
     * Builds the `ArrayList<Integer>` the pick-list requests take.
     */
    private static ArrayList<Integer> ids(int... values)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int value : values) {
            list.add(Integer.valueOf(value));
        }
        return list;
    }

    @Test
    void voidingAFinishedPickPutsTheStockBackAndOpensTheOrderAgain() throws Exception
    {
        int[] p = product("VOID1");
        int tagID = tag(p[0], 1, 10, System.currentTimeMillis());
        int[] o = order(p[0], p[1], 3);
        ok(fixture.call(MODULE, "saveMassPicks", "ListPickIDs", ids(o[2]), "PickStatus", 40));
        // Finishing 3 of 10 leaves 7 on the tag and writes one shipment item for the order line.
        assertEquals(0, new BigDecimal(7).compareTo(tagQty(tagID, "qty")));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM ShipItem WHERE orderItemID = ? AND orderTypeID = 20", o[1]));

        // Voiding puts the 3 back (7 + 3 = 10), clears the commitment, and returns the pick, its
        // item and the order line to their first statuses. It also deletes the shipment item.
        ok(fixture.call(MODULE, "voidPick", "PickID", o[2]));
        assertEquals(0, new BigDecimal(10).compareTo(tagQty(tagID, "qty")));
        assertEquals(0, tagQty(tagID, "qtyCommitted").signum());
        assertEquals(PickItemStatusConst.ENTERED.getId(), fixture.value("SELECT statusID FROM PickItem WHERE pickID = ?", o[2]));
        assertEquals(10, fixture.value("SELECT statusID FROM Pick WHERE id = ?", o[2]));
        assertEquals(SOItemStatusConst.ENTERED.getId(), fixture.value("SELECT statusID FROM SOItem WHERE id = ?", o[1]));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM ShipItem WHERE orderItemID = ? AND orderTypeID = 20", o[1]));

        // Voiding some items of a committed pick releases their stock alone.
        ok(fixture.call(MODULE, "saveMassPicks", "ListPickIDs", ids(o[2]), "PickStatus", 30));
        assertEquals(0, new BigDecimal(3).compareTo(tagQty(tagID, "qtyCommitted")));
        Pick pick = openPick(o[2]);
        // Voiding every item of the committed pick releases the 3 committed units without voiding
        // the pick.
        ok(fixture.call(MODULE, "voidPickItems", "Pick", pick, "PickItems", pick.getItemsList()));
        assertEquals(0, tagQty(tagID, "qtyCommitted").signum());

        // An ID with no pick is refused.
        assertEquals(201, fixture.call(MODULE, "voidPick", "PickID", 999999).getMessageType());
    }

    @Test
    void groupingPicksMergesThemAndSplittingByOrderParts() throws Exception
    {
        int[] p = product("GRP1");
        tag(p[0], 1, 10, System.currentTimeMillis());
        int[] a = order(p[0], p[1], 1);
        int[] b = order(p[0], p[1], 2);
        // Grouping two picks gives one pick with both items; one of the two original IDs no longer
        // exists afterwards.
        EVEvent grouped = ok(fixture.call(MODULE, "groupPicks", "ListPickIDs", ids(a[2], b[2]), "Default Pick Orders", 5));
        int groupID = grouped.getInt("PickID");
        assertEquals(2, fixture.value("SELECT COUNT(*) FROM PickItem WHERE pickID = ?", groupID));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM Pick WHERE id IN (?, ?)", a[2], b[2]));

        // Ungrouping with the per-order rule deletes the group pick and gives each order a pick of
        // its own again.
        ok(fixture.call(MODULE, "ungroupPicks", "ListPickIDs", ids(groupID), "How Pick Creation is Handled", PickModule.PROPERTY_PICK_CREATION_ORDER));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Pick WHERE id = ?", groupID));
        int pickA = fixture.value("SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = 20", a[0]);
        int pickB = fixture.value("SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = 20", b[0]);
        assertTrue(pickA != pickB);
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM PickItem WHERE pickID = ?", pickA));

        // Grouping the picks scheduled within dates.
        Timestamp day = Timestamp.valueOf("2031-05-01 10:00:00");
        // Both picks are moved to one day and committed so the date-range grouping below picks up
        // exactly these two.
        fixture.dbm.execute("UPDATE Pick SET dateScheduled = ? WHERE id IN (?, ?)", day, pickA, pickB);
        fixture.dbm.commit();
        int byDate = ok(fixture.call(MODULE, "groupPicks", "DateScheduled1", Timestamp.valueOf("2031-05-01 00:00:00"),
                "DateScheduled2", Timestamp.valueOf("2031-05-02 00:00:00"), "Group Picks By", 1, "Default Pick Orders", 5)).getInt("PickID");
        assertEquals(2, fixture.value("SELECT COUNT(*) FROM PickItem WHERE pickID = ?", byDate));

        // A committed pick is not grouped.
        int[] c = order(p[0], p[1], 1);
        // The pick is marked committed (30) straight in the table to set up the refusal.
        fixture.dbm.execute("UPDATE Pick SET statusID = 30 WHERE id = ?", c[2]);
        fixture.dbm.commit();
        // A list that holds a committed pick is refused as a whole.
        assertEquals(201, fixture.call(MODULE, "groupPicks", "ListPickIDs", ids(byDate, c[2]), "Default Pick Orders", 5).getMessageType());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<PickSearch> search(Object... keysAndValues)
    {
        // Puts start index 0 and a record count of 100 ahead of the caller's key/value pairs, so
        // every search asks for the first 100 results.
        Object[] request = new Object[keysAndValues.length + 4];
        request[0] = KeyConst.START_INDEX;
        request[1] = 0;
        request[2] = KeyConst.RECORD_COUNT;
        request[3] = 100;
        System.arraycopy(keysAndValues, 0, request, 4, keysAndValues.length);
        return (ArrayList<PickSearch>) ok(fixture.call(MODULE, "getPickSearchList", request)).getObject(KeyConst.SEARCH_RESULTS);
    }

    @Test
    void searchingPicksByNumberOrderStatusPartAndStock() throws Exception
    {
        int[] stocked = product("SRCH1");
        tag(stocked[0], 1, 10, System.currentTimeMillis());
        int[] o = order(stocked[0], stocked[1], 2);
        String num = "S" + orders;
        ArrayList<PickSearch> found = search("PickNum", num, "PickStatus", "All Open", "OrderType", "SO");
        assertEquals(1, found.size());
        assertEquals(o[2], found.get(0).getId());
        // The order number in a result is prefixed with the order type: `"SO"` + `"S1"` gives
        // `"SOS1"`.
        assertEquals("SO" + num, found.get(0).getOrderNum());
        assertEquals(1, search("OrderNum", num, "OrderType", "20", "OrderValue", "Acme").size());
        assertEquals(0, search("PickNum", num, "PickStatus", "Finished").size());
        // A scheduled-date lower bound of tomorrow excludes a pick scheduled now.
        assertEquals(0, search("PickNum", num, "DateScheduled1", new Date(System.currentTimeMillis() + 86400000L)).size());

        int[] missing = product("SRCH2");
        int[] m = order(missing[0], missing[1], 2);
        String missingNum = "S" + orders;
        // `OnlyFulfillable` keeps the pick whose part has stock and drops the one whose part has
        // none.
        assertEquals(1, search("PickNum", num, "OnlyFulfillable", true).size());
        assertEquals(0, search("PickNum", missingNum, "OnlyFulfillable", true).size());
        assertEquals(m[2], search("PickNum", missingNum, KeyConst.PART_NUM, "SRCH2").get(0).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void offeringLocationsTagsSerialsAndPreferencesForAPick() throws Exception
    {
        int[] p = product("CHO1");
        long now = System.currentTimeMillis();
        int older = tag(p[0], 1, 5, now - 86400000L);
        int newer = tag(p[0], 1, 8, now);
        int[] o = order(p[0], p[1], 2);

        EVEvent choices = ok(fixture.call(MODULE, "getPickChoices", "Part ID", p[0], "PickID", o[2], "UOM ID", 1, "PickForFlag", false));
        // With two tags at one location, the older tag is offered as the default.
        assertEquals(older, choices.getInt("Tag ID"));
        assertEquals(1, choices.getInt("Location ID"));
        assertEquals(1, ((ArrayList<DefaultListItem>) choices.getObject("Location List")).get(0).getID());
        assertEquals(2, ((ArrayList<TagListItem>) choices.getObject("Tag List")).size());

        EVEvent tags = ok(fixture.call(MODULE, "getTagChoices", "Part ID", p[0], "Location ID", 1, "PickID", o[2], "UOM ID", 1,
                "PickForFlag", false, "Tag ID", newer));
        assertEquals(newer, tags.getInt("Tag ID"));
        // The tag list lists the older tag first, so index 1 is the newer tag with all 8
        // available.
        assertEquals(new Quantity(8L), ((ArrayList<TagListItem>) tags.getObject("Tag List")).get(1).getAvailable());
        assertTrue(((ArrayList<?>) ok(fixture.call(MODULE, "getSerialChoices", "Tag ID", newer, "PickForFlag", false))
                .getObject("Serial List")).isEmpty());

        Pick pick = openPick(o[2]);
        HashMap<String, ArrayList<LocationInfo>> locations = (HashMap<String, ArrayList<LocationInfo>>) ok(
                fixture.call(MODULE, "getPickLocations", "Pick", pick)).getObject("Location List");
        assertEquals(2, locations.get("CHO1").get(0).getTagList().size());
        // Without a pick the request fails with error code 5100.
        EVEvent noPick = fixture.call(MODULE, "getPickLocations");
        assertEquals(201, noPick.getMessageType());
        assertEquals(5100, noPick.getInt("errorCode"));
        locations = (HashMap<String, ArrayList<LocationInfo>>) ok(fixture.call(MODULE, "getLocationList",
                "allPicks", pick.getItemsList(), "Location List", new Object[] {Integer.valueOf(1)})).getObject("Location List");
        assertEquals(1, locations.get("CHO1").get(0).getLocationID());

        HashMap<Integer, Boolean> preference = (HashMap<Integer, Boolean>) ok(fixture.call(MODULE, "getPickPreferences", "Pick", pick))
                .getObject("Preference");
        assertTrue(preference.containsKey(Integer.valueOf(o[3])));
        // The item's ID is a key in the map, but its value is null.
        assertNull(preference.get(Integer.valueOf(o[3])));
    }

    @Test
    @SuppressWarnings("unchecked")
    void legacyPickListsAllocateOldestTagsFirstAndListWhatIsShort() throws Exception
    {
        int[] p = product("OLD1");
        long now = System.currentTimeMillis();
        int older = tag(p[0], 1, 2, now - 86400000L);
        int newer = tag(p[0], 1, 2, now);
        // 5 are ordered against two tags of 2 each, so 2 + 2 = 4 can be allocated and 1 is short.
        int[] o = order(p[0], p[1], 5);

        EVEvent details = ok(fixture.call(MODULE, "getSODetails", "SO ID", o[0]));
        ArrayList<PickRowDataOLD> table = (ArrayList<PickRowDataOLD>) details.getObject("Pick Table");
        assertEquals(2, table.size());
        // Allocation takes the older tag first, then the newer.
        assertEquals(older, table.get(0).getTagID());
        assertEquals(newer, table.get(1).getTagID());
        assertEquals(new Quantity(1L), ((ArrayList<PickRowDataOLD>) details.getObject("SO Short Table")).get(0).getQty());
        assertEquals("S" + orders, new SORecord((RecordCore) details.getObject("Sales Order")).getNum());
        // The legacy details carry no pick ID.
        assertFalse(details.contains("PickID"));

        ArrayList<PickRowDataOLD> pickers = new ArrayList<PickRowDataOLD>();
        pickers.add(new PickRowDataOLD(o[0], o[1], p[0], null, null, 0, "", 0, new Quantity(3L), 1, false));
        // Asking for 3 needs both tags (2 + 1), and 3 is within the 4 in stock, so no short table
        // is returned.
        EVEvent list = ok(fixture.call(MODULE, "getPickListOLD", "Part Pickers", pickers, "PickForFlag", false));
        assertEquals(2, ((ArrayList<?>) list.getObject("Pick Table")).size());
        assertFalse(list.contains("SO Short Table"));
        assertEquals(201, fixture.call(MODULE, "getSODetails", "SO ID", 999999).getMessageType());
    }

    @Test
    @SuppressWarnings("unchecked")
    void costingItemsToConsume() throws Exception
    {
        int[] p = product("CONS1");
        // Sets the part's standard cost to 5 and commits so the module reads it.
        fixture.dbm.execute("UPDATE Part SET stdCost = 5 WHERE id = ?", p[0]);
        fixture.dbm.commit();
        tag(p[0], 1, 10, System.currentTimeMillis());
        PickItem item = openPick(order(p[0], p[1], 1)[2]).getItemsList().get(0);
        ArrayList<ConsumeItem> consume = new ArrayList<ConsumeItem>();
        consume.add(new ConsumeItem(item.getPart(), new UOMQuantity(new Quantity(3L), item.getUOM())));
        consume.add(new ConsumeItem(item.getPart(), new UOMQuantity(Quantity.quantityZero, item.getUOM())));
        ArrayList<Object[]> costs = (ArrayList<Object[]>) ok(fixture.call(MODULE, "getConsumeItemCosts", "ConsumeItems", consume))
                .getObject("ConsumeItems");
        // The zero-quantity item is left out, so only the 3-unit item gets a cost: 3 × 5 = 15, in
        // slot 1 of its row.
        assertEquals(1, costs.size());
        assertEquals(new Money(15L), costs.get(0)[1]);
    }
}
