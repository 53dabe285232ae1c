/*
 * Runs the Sales Order module's jobs against a server started once by ServerFixture. start creates
 * one customer with two addresses, a part, a product priced 5 and 10 units of stock, and tests
 * build orders on that shared data through newOrder. Requests go either through SO methods on the
 * client or through fixture.call with a module name and key/value pairs; ok checks that each reply
 * is a response rather than an error. Direct SQL through fixture.dbm seeds or inspects tables and
 * is committed before the next request. Because all tests share the database, queries filter on
 * ids of the records each test created.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbdata.sales.OrdersNeededOnSearch;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.quicklist.QuickListRecord;
import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.KeyConst;
import com.dortevia.fbo.Tag;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.ServerFixture;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Sales Order module's jobs as a client runs them, through the started server.
 */
class SOModuleJobsTest
{
    /**
     * Module name passed to fixture.call and createRequest for every Sales Order job.
     */
    private static final String MODULE = "Sales Order";

    private static ServerFixture fixture;
    /**
     * Ids set once in start and used by all tests; no test deletes these rows, and the master-data
     * test depends on them staying referenced.
     */
    private static int customerID;
    private static int productID;
    private static int partID;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("somodulejobs");
        customerID = customer("Acme");
        // stdCost 2 matches the cost stock passes in, qty * 2.
        partID = fixture.insert("INSERT INTO Part (num, description, typeID, uomID, stdCost) VALUES (?, ?, 10, 1, 2)", "W1", "Widget");
        productID = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, activeFlag) VALUES (?, ?, ?, 1, 5, 1)",
                "W1", "Widget", partID);
        // Ten units on hand at the start; the quick-ship test measures stock relative to its own
        // starting sum, so other tests' orders do not disturb it.
        stock(partID, 10);
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }



    /**
     * Creates an account, a customer on it and two default 'Main' addresses of types 10 and 20 for
     * that account, then returns the customer id.
     */
    private static int customer(String name) throws Exception
    {
        int accountID = fixture.insert("INSERT INTO Account (typeID) VALUES (10)");
        int id = fixture.insert("INSERT INTO Customer (name, accountID, activeFlag, statusID, defaultPaymentTermsID, defaultShipTermsID) VALUES (?, ?, 1, 10, 1, 10)",
                name, accountID);
        for (int type : new int[] {10, 20}) {
            fixture.insert("INSERT INTO Address (accountID, name, addressName, address, city, zip, typeID, defaultFlag) VALUES (?, ?, 'Main', '1 Road', 'Town', '1', ?, 1)",
                    accountID, name, type);
        }
        return id;
    }

    /**
     * Adds a tag of the part at location 1 through InventoryModule, costing qty * 2 (10 units cost
     * 20), then commits so later requests find the stock.
     */
    private static void stock(int partID, long qty) throws Exception
    {
        Tag tag = new Tag();
        tag.setPartID(partID);
        Location location = new Location();
        location.setLocationID(1);
        tag.setLocation(location);
        InventoryModule inventory = fixture.context.getBean(InventoryModule.class);
        inventory.addInventoryTag(tag, new Quantity(qty), new Money(qty * 2), null, 1, 1, "count", new Date(), -1, -1);
        fixture.dbm.commit();
    }

    /** A new order on the client with one line of the widget. */
    private static SO newOrder(long qty)
    {
        // Built on the client only; nothing is stored until save is called.
        SO so = new SO(fixture.client);
        so.setCustomerID(customerID);
        so.addItem(productID, new Quantity(qty));
        return so;
    }

    private static EVEvent ok(EVEvent reply)
    {
        // The third argument shows the server's error message when the reply is not a response.
        assertEquals(MesgConst.MESG_RESPONSE, reply.getMessageType(), reply.getString("errorMessage"));
        return reply;
    }

    private static SO issued(long qty) throws Exception
    {
        // Saves with the first flag true; the issuing test checks that this leaves an open pick
        // item for the order.
        return newOrder(qty).save(true, null, null, false);
    }

    /** A hook whose answer vetoes the trigger it is registered on. */
    public static class Veto
    {
        /**
         * Answers 1 for every event; vetoed registers this method with the broadcaster by the name
         * "veto".
         */
        public int veto(EVEvent event)
        {
            return 1;
        }
    }

    /**
     * Registers the veto hook on one trigger, runs the action and returns its result. The finally
     * block unregisters the hook even if the action throws, so later tests are not vetoed.
     */
    private static int vetoed(int trigger, java.util.concurrent.Callable<Integer> action) throws Exception
    {
        Veto veto = new Veto();
        fixture.dbm.getBroadcaster().registerHook(trigger, veto, "veto");
        try {
            return action.call();
        }
        finally {
            fixture.dbm.getBroadcaster().unregisterHook(trigger, veto, "veto");
        }
    }

    @Test
    void issuingAnOrderCommitsStockAndCreatesItsPick() throws Exception
    {
        SO so = issued(3);
        assertEquals(20, so.getStatus());
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM PickItem WHERE orderID = ? AND orderTypeID = 20 AND qty = 3 AND statusID = 10", so.getID()));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM Pick p JOIN PickItem i ON i.pickID = p.id WHERE i.orderID = ? AND p.statusID = 10", so.getID()));
    }

    @Test
    void savedOrderIsSearchedLoadedAndCopied() throws Exception
    {
        // Saving with the first flag false leaves the order at status 10, unlike issued.
        SO so = newOrder(2).save(false, null, null, false);
        assertEquals(10, so.getStatus());
        EVEvent list = ok(fixture.call(MODULE, "getSOList", "num", so.getNum()));
        assertEquals(1, list.getInt(KeyConst.RESULT_COUNT));

        // Looks the order up by number, with id 0.
        SO loaded = SO.loadSO(0, so.getNum(), fixture.client, null);
        assertEquals(so.getID(), loaded.getID());
        assertEquals(1, loaded.getSoItemCount());
        assertEquals("Acme", loaded.getCustomerName());
        ok(fixture.call(MODULE, "getSODetailItems", "soID", so.getID()));

        // clone answers with the new order's number in "num"; the SQL check expects the copy to
        // hold one item at status 10.
        String copy = ok(fixture.call(MODULE, "clone", "soID", so.getID())).getString("num");
        assertNotEquals(so.getNum(), copy);
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM SOItem i JOIN SO s ON s.id = i.SOID WHERE s.num = ? AND s.statusID = 10", copy));
    }

    @Test
    void lineTotalsSubtotalAndTaxFollowPricesAndQuantities() throws Exception
    {
        // Worked totals: widget 3 × 5 = 15, gear 2 × 7.5 = 15, subtotal 30; tax at rate 0.1 is 3;
        // total 33.
        int gear = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, activeFlag) VALUES ('G1', 'Gear', ?, 1, 7.5, 1)", partID);
        int rate = fixture.insert("INSERT INTO TaxRate (name, rate) VALUES ('Ten', 0.1)");
        SO so = newOrder(3);
        so.addItem(gear, new Quantity(2));
        so.setTaxRateID(rate);
        so = so.save(false, null, null, false);
        assertEquals(new Money(30), so.getSubTotal());
        assertEquals(new Money(3), so.getTotalTax());
        assertEquals(new Money(33), so.getTotalPrice());
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM SOItem WHERE SOID = ? AND totalPrice = 15 AND productID = ?", so.getID(), productID));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM SOItem WHERE SOID = ? AND totalPrice = 15 AND productID = ?", so.getID(), gear));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM SO WHERE id = ? AND totalTax = 3", so.getID()));

        SO loaded = SO.loadSO(so.getID(), null, fixture.client, null);
        assertEquals(new Money(33), loaded.getTotalPrice());
        // Removes the second line, the gear, on the loaded client copy only. The subtotal drops to
        // 15, and nothing is saved.
        loaded.removeItem(2);
        assertEquals(new Money(15), loaded.getSubTotal());
    }

    @Test
    void duplicateOrderNumbersAreRefused() throws Exception
    {
        SO first = newOrder(1).save(false, null, null, false);
        // soID 0 checks the number as a new order, so the existing number gives errorCode 11;
        // checking with the order's own id passes.
        EVEvent reply = fixture.call(MODULE, "isDuplicateNum", "soID", 0, "Order Num", first.getNum(), "Field To Check", "num");
        assertEquals(11, reply.getInt("errorCode"));
        ok(fixture.call(MODULE, "isDuplicateNum", "soID", first.getID(), "Order Num", first.getNum(), "Field To Check", "num"));

        SO second = newOrder(1);
        second.setNum(first.getNum());
        // The number check also runs on save, which throws with the message asserted below.
        Exception e = assertThrows(Exception.class, () -> second.save(false, null, null, false));
        assertEquals("The specified order number already exists.", e.getMessage());
    }

    @Test
    void unissueRemovesThePickAndIsRefusedUnlessIssued() throws Exception
    {
        // unissue returns the order at status 10 with its pick items removed; a second unissue on
        // that order throws.
        SO so = issued(2).unissue();
        assertEquals(10, so.getStatus());
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM PickItem WHERE orderID = ? AND orderTypeID = 20", so.getID()));
        assertThrows(Exception.class, so::unissue);
    }

    @Test
    void voidIsVetoedByAHookThenVoidsTheOrder() throws Exception
    {
        SO so = issued(2);
        // While the hook on TRIGGER_VOID_PRE answers 1, voidSO returns ERROR_SO_INPROGRESS; once
        // the hook is removed, the same call voids the order, its lines and its picks.
        assertEquals(SO.ERROR_SO_INPROGRESS, vetoed(SOModule.TRIGGER_VOID_PRE, so::voidSO));
        assertEquals(SO.ERROR_NONE, so.voidSO());
        assertEquals(80, so.getStatus());
        assertEquals(SOItemStatusConst.VOID.getId(), fixture.value("SELECT statusID FROM SOItem WHERE SOID = ?", so.getID()));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM PickItem WHERE orderID = ? AND orderTypeID = 20", so.getID()));
    }

    @Test
    void deleteIsRefusedWithAPaymentOrAVetoThenDeletes() throws Exception
    {
        SO so = newOrder(1).save(false, null, null, false);
        // Attaches a payment of 5 to the saved order through updatePOSTransactions; the stored row
        // is expected to carry user 1.
        POSTransactionRecord payment = new POSTransactionRecord();
        payment.setSoID(so.getID());
        payment.getCore().setValue("paymentMethodID", Integer.valueOf(10));
        payment.getCore().setValue("amount", new BigDecimal(5));
        EVEvent request = fixture.client.createRequest(MODULE, "updatePOSTransactions");
        request.addRecordList("postransacations", java.util.List.of(payment));
        ok(fixture.client.sendAndWait(request));
        assertEquals(1, fixture.value("SELECT userID FROM POSTransaction WHERE soID = ?", so.getID()));
        // deleteSO is refused while a payment references the order.
        assertTrue(fixture.call(MODULE, "deleteSO", "new so", so).getString("errorMessage").contains("associated payment"));

        // With the payment removed and committed, only the hook on TRIGGER_DELETE_PRE blocks the
        // delete; after it is unregistered, the order and its items are removed.
        fixture.dbm.execute("DELETE FROM POSTransaction WHERE soID = ?", so.getID());
        fixture.dbm.commit();
        assertEquals(MesgConst.MESG_ERROR, vetoed(SOModule.TRIGGER_DELETE_PRE,
                () -> fixture.call(MODULE, "deleteSO", "new so", so).getMessageType()));
        assertEquals(SO.ERROR_NONE, so.deleteSO());
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM SO WHERE id = ?", so.getID()));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM SOItem WHERE SOID = ?", so.getID()));
    }

    @Test
    void closeShortClosesOpenLinesAndRefusesPickedOrVetoedOnes() throws Exception
    {
        SO picked = issued(1);
        // The status is changed on the client copy only and sent with closeShort; a picked line
        // gives errorCode 51.
        picked.getItem(1).setStatus(SOItemStatusConst.PICKED);
        assertEquals(51, fixture.call(MODULE, "closeShort", "new so", picked).getInt("errorCode"));

        SO building = issued(1);
        // An awaiting-build line with a hook on TRIGGER_VOIDING_ITEM gives errorCode 53.
        building.getItem(1).setStatus(SOItemStatusConst.AWAITING_BUILD);
        assertEquals(53, vetoed(SOModule.TRIGGER_VOIDING_ITEM,
                () -> fixture.call(MODULE, "closeShort", "new so", building).getInt("errorCode")));

        // An ordinary issued order closes short: the order goes to 70, the line to CLOSED_SHORT,
        // and its pick items are removed.
        SO so = (SO) ok(fixture.call(MODULE, "closeShort", "new so", issued(2))).getObject("new so");
        assertEquals(70, so.getStatus());
        assertEquals(SOItemStatusConst.CLOSED_SHORT, so.getItem(1).getStatus());
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM PickItem WHERE orderID = ? AND orderTypeID = 20", so.getID()));
    }

    @Test
    void quickShipTakesAnOrderFromEntryToShipped() throws Exception
    {
        // Reads stock before shipping, so the drop of 2 is checked regardless of stock used by
        // earlier tests.
        int before = fixture.value("SELECT SUM(qty) FROM Tag WHERE partID = ?", partID);
        SO so = newOrder(2);
        // The unsaved order is sent at status 20 with an empty quickShipItems map and a payment of
        // 10, which is 2 units × price 5.
        so.setStatus(20);
        POSTransactionRecord payment = new POSTransactionRecord();
        payment.getCore().setValue("paymentMethodID", Integer.valueOf(10));
        payment.getCore().setValue("amount", new BigDecimal(10));
        EVEvent request = fixture.client.createRequest(MODULE, "quickShip");
        request.addObject("new so", so);
        request.addObject("quickShipItems", new HashMap<Object, Object>());
        request.addRecordList("postransacations", java.util.List.of(payment));
        SO shipped = (SO) ok(fixture.client.sendAndWait(request)).getObject("new so");
        assertEquals(60, shipped.getStatus());
        assertEquals(before - 2, fixture.value("SELECT SUM(qty) FROM Tag WHERE partID = ?", partID));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM POSTransaction WHERE soID = ?", shipped.getID()));

        // Sets a tracking number on the order's carton directly; getSOItemShipTrack then returns
        // carrier name and tracking number pairs, here carrier 1, "Will Call".
        fixture.dbm.execute("UPDATE ShipCarton SET trackingNum = '1Z9', carrierID = 1 WHERE orderID = ?", shipped.getID());
        fixture.dbm.commit();
        List<?> track = (List<?>) ok(fixture.call(MODULE, "getSOItemShipTrack", "soItemID", shipped.getItem(1).getID())).getObject("trackNumbers");
        assertArrayEquals(new String[] {"Will Call", "1Z9"}, (String[]) track.get(0));
    }

    @Test
    void purchaseOrdersAreMadeForAnOrderAndItsDropShipLines() throws Exception
    {
        // A vendor with a default vendor part for the widget, so so2po can create a PO for the
        // order's line from that vendor.
        int vendorAccount = fixture.insert("INSERT INTO Account (typeID) VALUES (20)");
        int vendor = fixture.insert("INSERT INTO Vendor (name, accountID, activeFlag, defaultCarrierID, defaultPaymentTermsID, defaultShipTermsID) VALUES ('Supplier', ?, 1, 1, 1, 10)",
                vendorAccount);
        fixture.insert("INSERT INTO VendorParts (partID, vendorID, vendorPartNumber, lastCost, UOMID, defaultFlag) VALUES (?, ?, 'V-W1', 1, 1, 1)", partID, vendor);

        SO so = newOrder(2).save(false, null, null, false);
        String po = ok(fixture.call(MODULE, "so2po", "soID", so.getID(), "createAnywayFlag", false,
                "SO TO PO Option", SOModule.PROPERTY_SO_TO_PO_OPTION_ALL_ITEMS)).getString("num");
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM POItem i JOIN PO p ON p.id = i.POID WHERE p.num = ? AND p.vendorID = ?", po, vendor));
        // A second so2po for the same order, with createAnywayFlag false, gives errorCode 14.
        assertEquals(14, fixture.call(MODULE, "so2po", "soID", so.getID(), "createAnywayFlag", false,
                "SO TO PO Option", SOModule.PROPERTY_SO_TO_PO_OPTION_ALL_ITEMS).getInt("errorCode"));

        SO dropShip = newOrder(1);
        // The line becomes drop-ship before issuing; getDropShipDetails then reports the PO number
        // the order records as its vendor PO.
        dropShip.getItem(1).setTypeID(SOItemTypeConst.DROP_SHIP.getId());
        dropShip = dropShip.save(true, null, null, false);
        EVEvent details = ok(fixture.call(MODULE, "getDropShipDetails", "soItemID", dropShip.getItem(1).getID()));
        assertEquals(dropShip.getVendorPO(), details.getString("num"));
        assertNotNull(details.getObject("status"));
    }

    @Test
    void lineDetailsStockAndDemandOfAPart() throws Exception
    {
        EVEvent details = ok(fixture.call(MODULE, "getSOItemDetails", "ID", productID, "customer", customerID));
        assertNotNull(details.getObject("pricing manager"));
        assertNotNull(details.getQuantity("QuantityOnHand"));
        SO so = issued(4);
        // The issued order of 4 must appear among the orders needed on the part.
        List<?> needed = ok(fixture.call(MODULE, "getOrdersNeededOn", KeyConst.PART_ID, partID)).getList("Orders Needed On");
        assertTrue(needed.stream().anyMatch(o -> ((OrdersNeededOnSearch) o).getSONum().equals(so.getNum())));
        // Before anything ships, the reply carries no trackNumbers key at all.
        assertFalse(ok(fixture.call(MODULE, "getSOItemShipTrack", "soItemID", so.getItem(1).getID())).contains("trackNumbers"));
    }

    @Test
    void apiOrderGetsDefaultsAndIsSaved() throws Exception
    {
        // An API order carrying only a customer; setSODetails fills in carrier, payment terms and
        // location group, and the saved row is expected to have carrierID 1 and paymentTermsID 1.
        SalesOrder order = new SalesOrder();
        order.setCustomerID(customerID);
        order = (SalesOrder) ok(fixture.call(MODULE, "setSODetails", "so", order, "useRMASettings", false)).getObject("so");
        assertEquals("Will Call", order.getCarrier());
        assertEquals("COD", order.getPaymentTerms());
        assertEquals("Main Warehouse", order.getLocationGroup());
        order = (SalesOrder) ok(fixture.call(MODULE, "saveSOObject", "so", order)).getObject("so");
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM SO WHERE id = ? AND carrierID = 1 AND paymentTermsID = 1", order.getID()));
    }

    @Test
    void initDataAndServerSideOrderUseTheDefaultCompanyCarrier() throws Exception
    {
        EVEvent init = ok(fixture.call(MODULE, "getInitData"));
        assertNotNull(init.getObject(KeyConst.COMPANY));
        assertEquals(1, newOrder(1).getCarrierID());
        // An order built on the server side, from dbm and the module bean, gets the same default
        // carrier as the client-built one.
        SO server = new SO(fixture.dbm, fixture.context.getBean(SOModule.class), false);
        assertEquals(1, server.getCarrierID());
    }

    @Test
    void clientKeepsTheTaxRateListAndReadsTheDefaultRateFromIt() throws Exception
    {
        // Two tax rates, of which only State is the default. The item-list call is expected to
        // answer with message type 105, and a new client order then reads State's id as its
        // default. Both rates are deleted in finally so the default does not carry into later
        // tests.
        fixture.insert("INSERT INTO TaxRate (name, defaultFlag) VALUES (?, 0)", "County");
        int state = fixture.insert("INSERT INTO TaxRate (name, defaultFlag) VALUES (?, 1)", "State");
        try {
            assertEquals(105, fixture.call("Tax Rate", "getTaxRateItemList", "objectID", LogicTaxRate.SOURCE_ITEM_LIST)
                    .getMessageType());
            assertEquals(state, new SO(fixture.client).getDefaultTaxRateID());
        }
        finally {
            fixture.dbm.execute("DELETE FROM TaxRate WHERE name IN ('County', 'State')");
            fixture.dbm.commit();
        }
    }

    @Test
    void registersAreSavedListedNamedAndDeleted() throws Exception
    {
        // Saving and deleting a register answer nothing on success: the client only sends them.
        EVEvent save = fixture.client.createRequest(MODULE, "updateRegister");
        // Id 0 with the name "Front"; the list then holds two registers, Front and one that
        // already existed.
        save.addObject("register", new DefaultListItem(0, "Front"));
        fixture.client.send(save);
        EVEvent list = fixture.call(MODULE, "getRegisterList", "objectID", SOModule.SOURCE_REGISTER_LIST);
        assertEquals(2, ((List<?>) list.getObject("repositoryData")).size());
        // The id is read from the database, since the save sends no answer back.
        int id = fixture.value("SELECT id FROM Register WHERE name = 'Front'");
        assertEquals("Front", ok(fixture.call(MODULE, "getRegisterName", "register", id)).getString("register"));
        EVEvent delete = fixture.client.createRequest(MODULE, "deleteRegister");
        delete.add("register", id);
        fixture.client.send(delete);
        assertEquals(1, ((List<?>) fixture.call(MODULE, "getRegisterList", "objectID", SOModule.SOURCE_REGISTER_LIST)
                .getObject("repositoryData")).size());
    }

    @Test
    void quickListsAreKeptPerCustomer() throws Exception
    {
        // The list id from createQuickList is used by every later quick-list call.
        int list = ok(fixture.call(MODULE, "createQuickList", "customer", customerID, "qlName", "Usual")).getInt("qlListID");
        QuickListItemRecord item = new QuickListItemRecord();
        item.setProductID(productID);
        item.setQuantity(new Quantity(2L));
        EVEvent append = fixture.client.createRequest(MODULE, "appendQuickList");
        append.add("qlListID", list);
        append.addRecordList("qlItems", java.util.List.of(item));
        ok(fixture.client.sendAndWait(append));
        // updateQuickList with the item given twice leaves two items; the rename key "glNewName"
        // is used as the module reads it.
        ok(fixture.call(MODULE, "updateQuickList", "qlListID", list, "qlItems", new ArrayList<Object>(java.util.List.of(item, item))));
        ok(fixture.call(MODULE, "renameQuickList", "qlListID", list, "glNewName", "Weekly"));
        assertEquals(1, ok(fixture.call(MODULE, "getAvailableQuickLists", "customer", customerID)).getRecordList("qlNameList", QuickListRecord.class).size());
        ArrayList<QuickListItemRecord> items = ok(fixture.call(MODULE, "loadQuickList", "qlListID", list)).getRecordList("qlItems", QuickListItemRecord.class);
        assertEquals(2, items.size());
        List<?> all = (List<?>) ok(fixture.call(MODULE, "loadAllQuickLists", "customer", customerID)).getObject("qlAllListItems");
        assertEquals(2, ((List<?>) all.get(0)).size());
        // Deleting the first item leaves one, and deleteQuickList then removes the list itself.
        ok(fixture.call(MODULE, "deleteQuickListItems", "qlDeleteItems", new ArrayList<Object>(java.util.List.of(items.get(0).getID()))));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM QuickListItem WHERE qlistID = ?", list));
        ok(fixture.call(MODULE, "deleteQuickList", "qlListID", list));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM QuickList WHERE id = ?", list));
    }

    @Test
    void masterDataUsedByAnOrderCannotBeDeleted() throws Exception
    {
        SO so = newOrder(1).save(false, null, null, false);
        // The customer is referenced by the saved order, so deleteCustomer gives errorCode 12; the
        // carrier, terms, user 1 and UOM 1 are each refused with an "in use" message.
        assertEquals(12, fixture.call("Customer", "deleteCustomer", "customer ID", customerID).getInt("errorCode"));
        for (EVEvent refused : new EVEvent[] {
                fixture.call("Carrier", "deleteCarrier", "ID", so.getCarrierID()),
                fixture.call("Payment Terms", "deleteTerms", "id", so.getPaymentTermsID()),
                fixture.call("User", "deleteUser", "User ID", 1),
                fixture.call(UOMModule.MODULE_NAME, "deleteUOM", UOMModule.KEY_UOM_ID, 1)}) {
            assertTrue(refused.getString("errorMessage").contains("in use"), refused.getString("errorMessage"));
        }
        LogicProduct products = fixture.context.getBean(LogicProduct.class);
        // deleteProduct throws for the product the order uses, and its row remains.
        assertThrows(ExceptionMainFree.class, () -> products.deleteProduct(productID));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM Product WHERE id = ?", productID));
    }

    @Test
    void deletingAProductRemovesItFromQuickLists() throws Exception
    {
        // A product used only in a quick list. Deleting it through the LogicProduct bean removes
        // its quick-list items too, and the commit is done here because the call bypasses the
        // request path.
        int other = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, activeFlag) VALUES ('W2', 'Spare', ?, 1, 1, 1)", partID);
        int list = ok(fixture.call(MODULE, "createQuickList", "customer", customerID, "qlName", "Spares")).getInt("qlListID");
        fixture.insert("INSERT INTO QuickListItem (qlistID, productID, quantity) VALUES (?, ?, 1)", list, other);
        fixture.context.getBean(LogicProduct.class).deleteProduct(other);
        fixture.dbm.commit();
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM QuickListItem WHERE productID = ?", other));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Product WHERE id = ?", other));
    }
}
