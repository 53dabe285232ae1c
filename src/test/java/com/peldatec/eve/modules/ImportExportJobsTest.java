/*
 * Runs CSV-style imports and exports through the utility module the way a client would, on a
 * server started by ServerFixture. Rows travel as a list of StringRowData under the module's data
 * key, both into importData and back out of exportData. start seeds one customer with an account
 * and addresses, so that issue can save sales orders for fresh parts that each have a stocked tag.
 * One database serves the whole class, so rows imported by one test remain for the next. Checks
 * therefore look up rows by names that each test owns.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldatec.common.data.so.SO;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CSV imports and exports (payment terms, picks) through the utility module's importData and
 * exportData, as a client runs them on the started server.
 */
class ImportExportJobsTest
{
    /**
     * The column names of a terms file. The header-less rows in
     * paymentTermsWithoutHeaderMonthTermsAndReadOnlyTerms use these same positions.
     */
    private static final String[] TERMS_HEADER = {"TermsName", "TermsType", "NetDays", "Discount", "DiscountDays",
            "DueDate", "NextMonth", "DiscountDate", "Default", "Active"};

    private static ServerFixture fixture;
    private static int customerID;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("importexportjobs");
        int accountID = fixture.insert("INSERT INTO Account (typeID) VALUES (10)");
        customerID = fixture.insert("INSERT INTO Customer (name, accountID, activeFlag, statusID) VALUES ('Acme', ?, 1, 10)", accountID);
        // Gives the account one default address for each of the two type IDs, both with the same
        // fields.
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



    private static EVEvent util(String handler, String type, Object data)
    {
        // The fixture takes alternating keys and values, so the request carries the handler's type
        // and data entries; data may be null, as export sends.
        return fixture.call(UtilModule.MODULE_NAME, handler, UtilModule.KEY_TYPE, type, UtilModule.KEY_DATA, data);
    }

    private static void importRows(String type, List<Object> rows)
    {
        EVEvent reply = util("importData", type, new ArrayList<Object>(rows));
        // On a non-response reply, the server's errorMessage becomes the assertion message.
        assertEquals(MesgConst.MESG_RESPONSE, reply.getMessageType(), reply.getString("errorMessage"));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> export(String type)
    {
        EVEvent reply = util("exportData", type, null);
        assertEquals(MesgConst.MESG_RESPONSE, reply.getMessageType(), reply.getString("errorMessage"));
        // The first element is the header row, which for Pick is a plain String rather than
        // StringRowData, hence List<Object>.
        return (List<Object>) reply.getObject(UtilModule.KEY_DATA);
    }

    private static List<Object> rows(String[]... cells)
    {
        List<Object> rows = new ArrayList<Object>();
        for (String[] row : cells) {
            rows.add(new StringRowData(row));
        }
        return rows;
    }

    /** The exported terms rows of that name (the header row names the columns). */
    private static List<StringRowData> termsNamed(List<Object> rows, String name)
    {
        List<StringRowData> found = new ArrayList<StringRowData>();
        // Skips index 0, the header. subList(1, size) needs at least that header row to be
        // present, or it throws.
        for (Object row : rows.subList(1, rows.size())) {
            if (name.equals(((StringRowData) row).get("TermsName"))) {
                found.add((StringRowData) row);
            }
        }
        return found;
    }

    /** Issues a sales order for qty of a new part that has 10 in stock; gives the order. */
    private static SO issue(String partNum, long qty) throws Exception
    {
        int partID = fixture.insert("INSERT INTO Part (num, description, typeID, uomID) VALUES (?, ?, 10, 1)", partNum, partNum);
        int productID = fixture.insert("INSERT INTO Product (num, description, partID, UOMID, price, activeFlag) VALUES (?, ?, ?, 1, 10, 1)",
                partNum, partNum, partID);
        // Takes one more than the highest tag number, or 1 when Tag is empty, so each call gets
        // its own tag.
        int tagNum = fixture.value("SELECT COALESCE(MAX(num), 0) + 1 FROM Tag");
        // Ten units at location 1, none committed, so an order of up to 10 can be met from this
        // tag.
        fixture.insert("INSERT INTO Tag (num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (?, ?, 1, 30, 10, 0, ?)",
                tagNum, partID, new Timestamp(System.currentTimeMillis()));
        SO so = new SO(fixture.client);
        so.setCustomerID(customerID);
        so.addItem(productID, new Quantity(qty));
        // Saves the order and returns the saved SO, whose ID and number the pick tests use to find
        // its rows.
        return so.save(true, null, null, false);
    }

    @Test
    void paymentTermsExportedThenImportedUpdateByName()
    {
        importRows("PaymentTerms", rows(TERMS_HEADER,
                new String[] {"Net 30", "Net", "30", "0.02", "10", "", "", "", "false", "true"}));
        List<Object> exported = export("PaymentTerms");
        List<StringRowData> net30 = termsNamed(exported, "Net 30");
        assertEquals(1, net30.size());
        assertEquals("30", net30.get(0).get("NetDays"));
        assertEquals("10", net30.get(0).get("DiscountDays"));

        // The exported file, edited, imports back onto the same term.
        net30.get(0).set("NetDays", "45");
        importRows("PaymentTerms", exported);
        net30 = termsNamed(export("PaymentTerms"), "Net 30");
        // Still exactly one Net 30 row, so importing by an existing name updated that term instead
        // of adding a second one.
        assertEquals(1, net30.size());
        assertEquals("45", net30.get(0).get("NetDays"));
    }

    @Test
    void paymentTermsWithoutHeaderMonthTermsAndReadOnlyTerms() throws Exception
    {
        // Locked is inserted directly as read-only, with netDays 5 and active. The import below
        // asks for 99 days and inactive, and only the active flag changes: netDays stays 5 and
        // activeFlag becomes 0.
        fixture.insert("INSERT INTO PaymentTerms (name, activeFlag, typeID, netDays, readOnly) VALUES ('Locked', 1, 10, 5, 1)");
        // No header: the default column order; a blank Active cell is active; a read-only term only
        // takes the default and active flags.
        importRows("PaymentTerms", rows(
                new String[] {"Month 15", "Month", "", "0.01", "", "15", "5", "10", "false", ""},
                new String[] {"Locked", "Net", "99", "0", "0", "", "", "", "false", "false"}));
        StringRowData month = termsNamed(export("PaymentTerms"), "Month 15").get(0);
        assertEquals("15", month.get("DueDate"));
        assertEquals("10", month.get("DiscountDate"));
        assertEquals("5", month.get("NextMonth"));
        assertEquals("true", month.get("Active"));
        assertEquals(5, fixture.value("SELECT netDays FROM PaymentTerms WHERE name = 'Locked'"));
        assertEquals(0, fixture.value("SELECT activeFlag FROM PaymentTerms WHERE name = 'Locked'"));
    }

    @Test
    void badRowsAndDataThatIsNoListAreRefused()
    {
        EVEvent reply = util("importData", "PaymentTerms", new ArrayList<Object>(rows(TERMS_HEADER,
                new String[] {"Weekly", "Week", "7", "0", "0", "", "", "", "false", "true"})));
        assertEquals(MesgConst.MESG_ERROR, reply.getMessageType());
        assertTrue(reply.getString("errorMessage").endsWith("line Number: 2"), reply.getString("errorMessage"));

        for (String type : new String[] {"PaymentTerms", "Pick"}) {
            // A String instead of a list as data is refused with the same error code for both
            // import types.
            reply = util("importData", type, "PickNum");
            assertEquals(MesgConst.MESG_ERROR, reply.getMessageType());
            assertEquals(1505, reply.getInt("errorCode"));
        }
    }

    @Test
    void paymentTermsImportThatFailsPartWayKeepsNoRow() throws Exception
    {
        // Net 15 is valid, but Fortnight fails on the row after it. The terms import is
        // all-or-nothing, so Net 15 must not be stored either.
        EVEvent reply = util("importData", "PaymentTerms", new ArrayList<Object>(rows(TERMS_HEADER,
                new String[] {"Net 15", "Net", "15", "0", "0", "", "", "", "false", "true"},
                new String[] {"Fortnight", "Fortnight", "14", "0", "0", "", "", "", "false", "true"})));
        assertEquals(MesgConst.MESG_ERROR, reply.getMessageType());
        assertTrue(reply.getString("errorMessage").contains("no information was imported"), reply.getString("errorMessage"));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM PaymentTerms WHERE name = 'Net 15'"));
    }

    @Test
    void importedPickNumbersFinishTheirPicks() throws Exception
    {
        SO so = issue("IMPORT1", 3);
        // Finds the pick holding a PickItem for this order, with order type 20 and the order's ID.
        String pickNum = fixture.value(String.class, "SELECT Pick.num FROM Pick WHERE EXISTS (SELECT 1 FROM PickItem WHERE"
                + " PickItem.pickID = Pick.id AND PickItem.orderTypeID = 20 AND PickItem.orderID = ?)", so.getID());
        // The unknown pick number does not fail the whole import, since importRows requires a
        // response reply; unlike the terms import, the known pick is still finished.
        importRows("Pick", rows(new String[] {"PickNum"}, new String[] {pickNum}, new String[] {"NO SUCH PICK"}));
        assertEquals(40, fixture.value("SELECT statusID FROM Pick WHERE num = ?", pickNum));
        // The whole ordered quantity of 3 is recorded as picked on the order line.
        assertEquals(3, fixture.value("SELECT qtyPicked FROM SOItem WHERE SOID = ?", so.getID()));
    }

    @Test
    void pickExportListsTheLinesOfIssuedOrdersToPick() throws Exception
    {
        SO so = issue("EXPORT1", 3);
        List<Object> exported = export("Pick");
        // The header is one comma-separated String, and the data cells below are read by position
        // in this order.
        assertEquals("SONum, SOLineNum, PartNum, Desc, Location, Tag, Qty, UOM, HasSerialNum", exported.get(0));
        StringRowData line = null;
        for (Object row : exported.subList(1, exported.size())) {
            // Column 0 is SONum. The loop keeps the last row whose number matches this order.
            if (((StringRowData) row).get(0).equals(so.getNum())) {
                line = (StringRowData) row;
            }
        }
        assertEquals("1", line.get(1));
        assertEquals("EXPORT1", line.get(2));
        assertEquals("Stock", line.get(4));
        // Qty 3 matches the quantity the order was issued for; the UOM column reads ea, and
        // HasSerialNum reads N.
        assertEquals("3", line.get(6));
        assertEquals("ea", line.get(7));
        assertEquals("N", line.get(8));
    }
}
