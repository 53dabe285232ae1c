/*
 * Drives the Shipping module's jobs through a started server, with one ServerFixture and one
 * customer, part and product shared by all tests. Each test calls pickedOrder to insert a fresh
 * sales order, stock, a committed tag and a pick, then finishes the pick through the Picking
 * module so that a shipment exists. It then sends jobs by module and name through fixture.call and
 * checks the reply type and the rows the job left behind. The database is not reset between tests,
 * so every order gets its own number from a static counter, and the hold test puts the customer's
 * status back when it ends.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipping;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Shipping module's jobs as a client runs them, through the started server. Orders, stock and
 * committed picks are inserted as rows; the picks are finished through the Picking module, which
 * puts their items on shipments.
 */
class ShipModuleJobsTest
{
    private static final String MODULE = ShipModule.MODULE_NAME;

    /** A listener whose hook answers the order-shipped trigger as told. */
    public static class Refuser
    {
        /**
         * The hook returns this value unchanged; the refusal test sets it to 1, which the ship job
         * treats as a veto.
         */
        public int answer;

        /**
         * The refusal test registers and unregisters this method by the string "onOrderShipped",
         * so renaming it means changing those strings too.
         */
        public int onOrderShipped(EVEvent event)
        {
            return answer;
        }
    }

    private static ServerFixture fixture;
    private static int customerID;
    private static int partID;
    private static int productID;
    /**
     * A counter that gives each pickedOrder call a distinct order and pick number and a distinct
     * tag number (100 + orders), because rows from earlier tests stay in the shared database.
     */
    private static int orders;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("shipmodulejobs");
        // The company's EAN.UCC prefix, which the SSCC and bill of lading numbers carry.
        fixture.dbm.execute("UPDATE Company SET EANUCCPrefix = '0614141'");
        // fixture.insert binds the trailing arguments to the ? marks in order and returns the new
        // row's ID, which the later inserts and the tests reference.
        customerID = fixture.insert("INSERT INTO Customer (name, statusID, activeFlag) VALUES ('Acme', 10, 1)");
        partID = fixture.insert("INSERT INTO Part (num, description, typeID, uomID, stdCost, weight, weightUOMID) VALUES ('W1', 'Widget', 10, 1, 2, 2, 3)");
        productID = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, weight, weightUOMID, activeFlag) VALUES ('W1', 'Widget', ?, 1, 5, 2, 3, 1)",
                partID);
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }




    /**
     * An issued sales order of 3 widgets, 10 in stock with the 3 committed to its pick, and the
     * pick finished through the Picking module, which moves them to the shipping location: gives
     * {soID, soItemID, shipID, the tag of the shipment's item}.
     */
    private static int[] pickedOrder() throws Exception
    {
        // The pre-increment means the first call builds order "S1" with tag number 101.
        String num = "S" + (++orders);
        // The tag holds 10 with 3 committed, which matches the quantity of 3 that the pick item
        // carries.
        int tagID = fixture.insert("INSERT INTO Tag (num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (?, ?, 1, 30, 10, 3, CURRENT_TIMESTAMP)",
                100 + orders, partID);
        // Ten units at an average cost of 2 (total 20) is the cost basis the shipping test relies
        // on: shipping 3 of them costs 3 x 2 = 6.
        fixture.insert("INSERT INTO PartCost (partID, qty, avgCost, totalCost) VALUES (?, 10, 2, 20)", partID);
        int soID = fixture.insert("INSERT INTO SO (num, customerID, statusID, typeID, carrierID, locationGroupID, FOBPointID, shipToName, dateCreated) VALUES (?, ?, 20, 10, 1, 1, 10, 'Acme', CURRENT_TIMESTAMP)",
                num, customerID);
        // One line for 3 widgets at 5, a total of 15, and its ID is what the fulfilment checks
        // read.
        int soItemID = fixture.insert("INSERT INTO SOItem (SOID, SOLineItem, productID, productNum, description, qtyToFulfill, statusID, typeID, UOMID, unitPrice, totalPrice) VALUES (?, 1, ?, 'W1', 'Widget', 3, 20, 10, 1, 5, 15)",
                soID, productID);
        int pickID = fixture.insert("INSERT INTO Pick (num, statusID, typeID, locationGroupID, priority, dateCreated, dateLastModified, dateScheduled) VALUES (?, 30, 10, 1, 30, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                num);
        // The order type 20 here is the same type that the Ship lookup below filters on and that
        // the jobs take as KEY_ORDER_TYPE_ID.
        fixture.insert("INSERT INTO PickItem (pickID, orderID, orderItemID, orderTypeID, partID, qty, statusID, tagID, srcTagID, srcLocationID, destTagID, typeID, UOMID, slotNum) VALUES (?, ?, ?, 20, ?, 3, 30, ?, ?, 1, 2, 10, 1, 0)",
                pickID, soID, soItemID, partID, tagID, tagID);

        // The pick is loaded through the Picking module so that it carries the inserted items.
        // Setting status 40 and saving it is what finishes the pick and produces the shipment that
        // the next query finds.
        Pick pick = (Pick) ok(fixture.call("Picking", "getPick", "PickID", pickID)).getObject("Pick");
        pick.setStatusID(40);
        ok(fixture.call("Picking", "savePick", "Pick", pick));
        int shipID = fixture.value("SELECT id FROM Ship WHERE orderID = ? AND orderTypeID = 20", soID);
        // The array is returned as {soID, soItemID, shipID, tag of the ship item}, and the tests
        // index it in that order.
        return new int[] {soID, soItemID, shipID, fixture.value("SELECT tagID FROM ShipItem WHERE shipID = ?", shipID)};
    }

    private static EVEvent ok(EVEvent reply)
    {
        // Every job the tests expect to succeed must answer with type 102; the reply's message is
        // used as the failure text, so a refused job shows the server's reason.
        assertEquals(102, reply.getMessageType(), reply.getString(KeyConst.MESSAGE));
        return reply;
    }

    private static int shipStatus(int shipID) throws Exception
    {
        return fixture.value("SELECT statusID FROM Ship WHERE id = ?", shipID);
    }

    @Test
    void finishingAPickPutsItsItemsOnANewShipmentWithBillOfLadingAndSSCC() throws Exception
    {
        // Both start counters are fixed and committed before the pick, so the bill of lading and
        // SSCC built from them are known in advance; the last assertion shows that the
        // bill-of-lading counter stepped up by one after use.
        fixture.dbm.execute("UPDATE SysProperties SET SYSValue = '12345' WHERE SYSKey IN ('SSCCStartDigit', 'BOLStartDigit')");
        fixture.dbm.commit();
        int[] order = pickedOrder();
        int shipID = order[2];

        assertEquals(10, shipStatus(shipID));
        assertEquals("06141410000123452", fixture.value(String.class, "SELECT billofLading FROM Ship WHERE id = ?", shipID));
        assertEquals("106141410000123459", fixture.value(String.class, "SELECT sscc FROM ShipCarton WHERE shipID = ?", shipID));
        // The freight weight comes to 6 because the 3 widgets weigh 2 each.
        assertEquals(6, fixture.value("SELECT freightWeight FROM ShipCarton WHERE shipID = ?", shipID));
        assertEquals(3, fixture.value("SELECT qtyShipped FROM ShipItem WHERE shipID = ? AND orderItemID = ?", shipID, order[1]));
        // The tag of the shipment's item has been moved to location 2 by finishing the pick.
        assertEquals(2, fixture.value("SELECT locationID FROM Tag WHERE id = ?", order[3]));
        assertEquals("12346", fixture.value(String.class, "SELECT SYSValue FROM SysProperties WHERE SYSKey = 'BOLStartDigit'"));
    }

    @Test
    void searchFindsTheShipmentByOrderNumberCustomerAndStatus() throws Exception
    {
        int[] order = pickedOrder();
        String num = fixture.value(String.class, "SELECT num FROM SO WHERE id = ?", order[0]);
        // Arguments go as alternating key and value. The lower-case "acm" still matches the
        // customer Acme, and the order number narrows the result to this one shipment.
        EVEvent reply = ok(fixture.call(MODULE, "getShipList", KeyConst.START_INDEX, 0, KeyConst.RECORD_COUNT, 50,
                ShipModule.KEY_ORDER_NUMBER, num, ShipModule.KEY_CUSTOMER_NAME, "acm",
                ShipModule.KEY_SHIP_STATUS, 5));
        List<?> results = (List<?>) reply.getObject(KeyConst.SEARCH_RESULTS);
        assertEquals(1, reply.getInt(KeyConst.RESULT_COUNT));
        ShipSearch found = (ShipSearch) results.get(0);
        assertEquals(order[2], found.getId());
        assertEquals(num, found.getOrderNum());
        assertEquals("Entered", found.getStatus());

        // The same order number under status filter 30 finds nothing, so the status filter narrows
        // the search on its own.
        reply = ok(fixture.call(MODULE, "getShipList", KeyConst.START_INDEX, 0, KeyConst.RECORD_COUNT, 50,
                ShipModule.KEY_ORDER_NUMBER, num, ShipModule.KEY_SHIP_STATUS, 30));
        assertEquals(0, reply.getInt(KeyConst.RESULT_COUNT));
    }

    @Test
    void shipmentLoadsByIdAndByOrder() throws Exception
    {
        int[] order = pickedOrder();
        EVEvent reply = ok(fixture.call(MODULE, "getShipDetails", ShipModule.KEY_SHIP_ID, order[2]));
        Shipping shipment = (Shipping) reply.getObject(ShipModule.KEY_SHIPMENT);
        assertEquals(customerID, reply.getInt(ShipModule.KEY_CUSTOMER_ID));
        assertEquals(fixture.value(String.class, "SELECT num FROM SO WHERE id = ?", order[0]), shipment.getOrderNumber());
        assertEquals("W1", shipment.getShipItemList().get(0).getProductNumber());

        // Loading through the order ID and order type 20 reaches the same shipment as loading by
        // its ID.
        reply = ok(fixture.call(MODULE, "getShipDetailsForOrder", ShipModule.KEY_ORDER_ID, order[0],
                ShipModule.KEY_ORDER_TYPE_ID, 20));
        assertEquals(order[2], ((Shipping) reply.getObject(ShipModule.KEY_SHIPMENT)).getID());

        // An unknown ship ID gives 201 instead of a shipment, so this call does not go through ok,
        // which would fail on that type.
        assertEquals(201, fixture.call(MODULE, "getShipDetails", ShipModule.KEY_SHIP_ID, 9999).getMessageType());
    }

    @Test
    void savingAShipmentKeepsTrackingAndGivesANewCartonAnSSCC() throws Exception
    {
        int shipID = pickedOrder()[2];
        Shipping shipment = (Shipping) ok(fixture.call(MODULE, "getShipDetails", ShipModule.KEY_SHIP_ID, shipID))
                .getObject(ShipModule.KEY_SHIPMENT);
        // The existing carton gets a tracking number, and a new unsaved carton numbered 2 is
        // appended before the status is changed to 20.
        shipment.getCartons().get(0).setTrackingNum("1Z999");
        Carton carton = FBObjectFactory.createCarton();
        carton.setCartonNumber(2);
        shipment.getCartons().add(carton);
        shipment.setStatus(20);

        Shipping saved = (Shipping) ok(fixture.call(MODULE, "saveShipment", ShipModule.KEY_SHIPMENT, shipment))
                .getObject(ShipModule.KEY_SHIPMENT);
        assertEquals(2, saved.getCartons().size());
        assertEquals(20, shipStatus(shipID));
        assertEquals("1Z999", fixture.value(String.class, "SELECT trackingNum FROM ShipCarton WHERE shipID = ? AND cartonNum = 1", shipID));
        // The new carton is given an 18-character SSCC during the save, the same length as carton
        // 1's in the first test.
        assertEquals(18, fixture.value(String.class, "SELECT sscc FROM ShipCarton WHERE shipID = ? AND cartonNum = 2", shipID).length());

        // The shipment read before this save is out of date now.
        assertEquals(201, fixture.call(MODULE, "saveShipment", ShipModule.KEY_SHIPMENT, shipment).getMessageType());
    }

    @Test
    void packedShipmentsAreListedToShipAndVoidReopensThem() throws Exception
    {
        int shipID = pickedOrder()[2];
        // The bill of lading is blanked and committed so that saveShipments has to assign a new
        // one, which the check below finds at 17 characters.
        fixture.dbm.execute("UPDATE Ship SET billofLading = '' WHERE id = ?", shipID);
        fixture.dbm.commit();
        // saveShipments takes a list of ship IDs under KEY_SHIP_ID and moves each shipment to
        // status 20.
        ok(fixture.call(MODULE, "saveShipments", ShipModule.KEY_SHIP_ID, new ArrayList<Integer>(Arrays.asList(shipID))));
        assertEquals(20, shipStatus(shipID));
        assertEquals(17, fixture.value(String.class, "SELECT billofLading FROM Ship WHERE id = ?", shipID).length());

        EVEvent reply = ok(fixture.call(MODULE, "getShipNowList", ShipModule.KEY_SHIP_ITEMS,
                new ArrayList<Integer>(Arrays.asList(1))));
        boolean listed = false;
        // Each row of the ship-now list is an Object[] with the ship ID at index 7, and the OR
        // keeps listed true once any row matches.
        for (Object[] row : (List<Object[]>) reply.getObject(ShipModule.KEY_SHIP_ITEMS)) {
            listed |= row[7].equals(shipID);
        }
        assertTrue(listed);

        // Voiding a packed shipment returns it to status 10.
        ok(fixture.call(MODULE, "voidShipment", ShipModule.KEY_SHIP_ID, shipID));
        assertEquals(10, shipStatus(shipID));
        // A list holding only an unknown ID makes saveShipments answer 201.
        assertEquals(201, fixture.call(MODULE, "saveShipments", ShipModule.KEY_SHIP_ID,
                new ArrayList<Integer>(Arrays.asList(9999))).getMessageType());
    }

    @Test
    void shippingMovesTheStockOutAndFulfilsTheOrderAndThenCannotBeVoided() throws Exception
    {
        int[] order = pickedOrder();
        int shipID = order[2];
        // setStatusShipped takes the ship IDs under KEY_SHIP_STATUS plus a ship date. Its reply
        // maps each ship ID to a result text, "Success" when that shipment shipped.
        EVEvent reply = ok(fixture.call(MODULE, "setStatusShipped", ShipModule.KEY_SHIP_STATUS,
                new ArrayList<Integer>(Arrays.asList(shipID)), ShipModule.KEY_SHIP_DATE, new Date()));
        assertEquals("Success", ((Map<?, ?>) reply.getObject(ShipModule.KEY_SHIP_ITEMS)).get(shipID));

        assertEquals(30, shipStatus(shipID));
        // COALESCE turns a missing tag row into 0, so the check passes whether the tag was emptied
        // or removed.
        assertEquals(0, fixture.value("SELECT COALESCE(SUM(qty), 0) FROM Tag WHERE id = ?", order[3]));
        assertEquals(0, fixture.value("SELECT tagID FROM ShipItem WHERE shipID = ?", shipID));
        // The item's cost is 3 shipped x the part's average cost of 2 = 6.
        assertEquals(6, fixture.value("SELECT totalCost FROM ShipItem WHERE shipID = ?", shipID));
        assertEquals(3, fixture.value("SELECT qtyFulfilled FROM SOItem WHERE id = ?", order[1]));
        assertEquals(50, fixture.value("SELECT statusID FROM SOItem WHERE id = ?", order[1]));
        assertEquals(60, fixture.value("SELECT statusID FROM SO WHERE id = ?", order[0]));

        // Once a shipment has shipped, voidShipment refuses with 201 and the status stays the
        // same.
        assertEquals(201, fixture.call(MODULE, "voidShipment", ShipModule.KEY_SHIP_ID, shipID).getMessageType());
        assertEquals(30, shipStatus(shipID));
    }

    @Test
    void shippingByOrderShipsItsShipmentsWithTheOrdersServiceAndShippingLines() throws Exception
    {
        int[] order = pickedOrder();
        // Two lines with no product (types 11 and 60) are fulfilled along with the shipment
        // because KEY_FULFILL_SERVICE_ITEM is true.
        int miscID = fixture.insert("INSERT INTO SOItem (SOID, SOLineItem, description, qtyToFulfill, statusID, typeID, UOMID) VALUES (?, 2, 'Setup', 1, 20, 11, 1)",
                order[0]);
        int freightID = fixture.insert("INSERT INTO SOItem (SOID, SOLineItem, description, qtyToFulfill, statusID, typeID, UOMID) VALUES (?, 3, 'Freight', 1, 20, 60, 1)",
                order[0]);
        EVEvent reply = ok(fixture.call(MODULE, "shipShipmentByOrder", ShipModule.KEY_ORDER_ID, order[0],
                ShipModule.KEY_ORDER_TYPE_ID, 20, ShipModule.KEY_FULFILL_SERVICE_ITEM, true));
        assertEquals("Success", ((Map<?, ?>) reply.getObject(ShipModule.KEY_SHIP_ITEMS)).get(order[2]));
        assertEquals(30, shipStatus(order[2]));
        assertEquals(50, fixture.value("SELECT statusID FROM SOItem WHERE id = ?", miscID));
        assertEquals(50, fixture.value("SELECT statusID FROM SOItem WHERE id = ?", freightID));
        assertEquals(60, fixture.value("SELECT statusID FROM SO WHERE id = ?", order[0]));
    }

    @Test
    void aCustomerOnShipHoldIsShippedOnlyWhenTheHoldIsOverridden() throws Exception
    {
        int shipID = pickedOrder()[2];
        // The status change is committed so the ship job sees the hold; the finally block restores
        // status 10 so that later tests can ship to this customer.
        fixture.dbm.execute("UPDATE Customer SET statusID = 40 WHERE id = ?", customerID);
        fixture.dbm.commit();
        try {
            // A hold does not fail the job: the reply is still type 102, but the per-shipment text
            // names the hold and the shipment stays at status 10.
            EVEvent reply = ok(fixture.call(MODULE, "setStatusShipped", ShipModule.KEY_SHIP_STATUS,
                    new ArrayList<Integer>(Arrays.asList(shipID)), ShipModule.KEY_SHIP_DATE, new Date()));
            assertEquals("Customer Ship Hold", ((Map<?, ?>) reply.getObject(ShipModule.KEY_SHIP_ITEMS)).get(shipID));
            assertEquals(10, shipStatus(shipID));

            // With KEY_OVERRIDE_HOLD_STATUS set, the same call ships despite the hold.
            ok(fixture.call(MODULE, "setStatusShipped", ShipModule.KEY_SHIP_STATUS,
                    new ArrayList<Integer>(Arrays.asList(shipID)), ShipModule.KEY_SHIP_DATE, new Date(),
                    ShipModule.KEY_OVERRIDE_HOLD_STATUS, true));
            assertEquals(30, shipStatus(shipID));
        }
        finally {
            fixture.dbm.execute("UPDATE Customer SET statusID = 10 WHERE id = ?", customerID);
            fixture.dbm.commit();
        }
    }

    @Test
    void aRefusedOrderShippedTriggerLeavesTheShipmentUnshipped() throws Exception
    {
        int[] order = pickedOrder();
        Refuser refuser = new Refuser();
        refuser.answer = 1;
        // The hook goes on the broadcaster of the ShipModule instance the server runs, so it hears
        // the trigger that setStatusShipped raises.
        ShipModule ship = fixture.context.getBean(ShipModule.class);
        ship.getBroadcaster().registerHook(ShipModule.TRIGGER_ORDER_SHIPPED, refuser, "onOrderShipped");
        try {
            EVEvent reply = fixture.call(MODULE, "setStatusShipped", ShipModule.KEY_SHIP_STATUS,
                    new ArrayList<Integer>(Arrays.asList(order[2])), ShipModule.KEY_SHIP_DATE, new Date());
            // A vetoed trigger fails the whole job with 201, which is why this call bypasses ok.
            assertEquals(201, reply.getMessageType());
            assertEquals("Accounting was not able to track this order being shipped.", reply.getString(KeyConst.MESSAGE));
        }
        finally {
            // The hook is removed in finally so that other tests' shipments are not refused.
            ship.getBroadcaster().unregisterHook(ShipModule.TRIGGER_ORDER_SHIPPED, refuser, "onOrderShipped");
        }
        // Nothing was applied: the shipment stays at status 10, its tag still holds the 3 picked
        // units and the order line has fulfilled nothing.
        assertEquals(10, shipStatus(order[2]));
        assertEquals(3, fixture.value("SELECT qty FROM Tag WHERE id = ?", order[3]));
        assertEquals(0, fixture.value("SELECT qtyFulfilled FROM SOItem WHERE id = ?", order[1]));
    }

    @Test
    void shippingChargeLinesOfAnOrderAreFulfilled() throws Exception
    {
        int soID = pickedOrder()[0];
        int lineID = fixture.insert("INSERT INTO SOItem (SOID, SOLineItem, description, qtyToFulfill, statusID, typeID, UOMID, unitPrice, totalPrice) VALUES (?, 2, 'Freight', 1, 20, 60, 1, 8, 8)",
                soID);
        // fulfillShippingItems fulfils the order's freight line (type 60) on its own, giving it a
        // fulfilled quantity of 1 out of 1.
        ok(fixture.call(MODULE, "fulfillShippingItems", ShipModule.KEY_ORDER_ID, soID, ShipModule.KEY_ORDER_TYPE_ID, 20));
        assertEquals(50, fixture.value("SELECT statusID FROM SOItem WHERE id = ?", lineID));
        assertEquals(1, fixture.value("SELECT qtyFulfilled FROM SOItem WHERE id = ?", lineID));
    }

    @Test
    void aPartIsOnAnOpenShipmentUntilItShips() throws Exception
    {
        // The new part has never been on a shipment, so the answer is false; once pickedOrder has
        // created a shipment holding partID, the answer is true.
        int otherPart = fixture.insert("INSERT INTO Part (num, description, typeID, uomID) VALUES ('W2', 'Other', 10, 1)");
        assertFalse(ok(fixture.call(MODULE, "isPartOnOpenShipment", KeyConst.PART_ID, otherPart))
                .getBoolean(ShipModule.KEY_PART_ON_SHIPMENT));
        pickedOrder();
        assertTrue(ok(fixture.call(MODULE, "isPartOnOpenShipment", KeyConst.PART_ID, partID))
                .getBoolean(ShipModule.KEY_PART_ON_SHIPMENT));
    }

    @Test
    void carriersAndUnitsUsedByShipmentsCannotBeDeleted() throws Exception
    {
        int carrierID = fixture.insert("INSERT INTO Carrier (name) VALUES ('Courier')");
        int uomID = fixture.insert("INSERT INTO UOM (name, code) VALUES ('Crate', 'cr')");
        // A bare shipment and ship item that reference the new carrier and unit are enough to
        // block deleting either of them.
        int shipID = fixture.insert("INSERT INTO Ship (carrierID, orderID, orderTypeID, statusID, locationGroupID) VALUES (?, 0, 20, 10, 1)", carrierID);
        int itemID = fixture.insert("INSERT INTO ShipItem (shipID, UOMID, qtyShipped) VALUES (?, ?, 1)", shipID, uomID);

        assertEquals(201, fixture.call("Carrier", "deleteCarrier", CarrierModule.KEY_ID, carrierID).getMessageType());
        assertEquals(201, fixture.call(UOMModule.MODULE_NAME, "deleteUOM", UOMModule.KEY_UOM_ID, uomID).getMessageType());

        fixture.dbm.execute("DELETE FROM ShipItem WHERE id = ?", itemID);
        fixture.dbm.execute("DELETE FROM Ship WHERE id = ?", shipID);
        // The referencing rows are removed and committed before retrying, after which both deletes
        // succeed.
        fixture.dbm.commit();
        ok(fixture.call("Carrier", "deleteCarrier", CarrierModule.KEY_ID, carrierID));
        ok(fixture.call(UOMModule.MODULE_NAME, "deleteUOM", UOMModule.KEY_UOM_ID, uomID));
    }
}
