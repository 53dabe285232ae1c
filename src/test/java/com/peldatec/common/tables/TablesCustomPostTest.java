/*
 * Tests the custom value tables and the posting managers against a fresh in-memory database for
 * each test. The database name carries a random UUID, so no rows carry over between tests. The
 * custom field test saves one value of each kind for one record and reads them back as text
 * through CustomFieldView. The posting tests save rows that differ in one column at a time and
 * check that each finder returns only the expected one.
 */
package com.peldatec.common.tables;

import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.common.tables.customdecimal.CustomDecimalManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalRecord;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.custominteger.CustomIntegerManager;
import com.peldatec.common.tables.custominteger.CustomIntegerRecord;
import com.peldatec.common.tables.customset.CustomSetManager;
import com.peldatec.common.tables.customset.CustomSetRecord;
import com.peldatec.common.tables.customtimestamp.CustomTimestampManager;
import com.peldatec.common.tables.customtimestamp.CustomTimestampRecord;
import com.peldatec.common.tables.customvarchar.CustomVarCharManager;
import com.peldatec.common.tables.customvarchar.CustomVarCharRecord;
import com.peldatec.common.tables.customvarcharlong.CustomVarCharLongManager;
import com.peldatec.common.tables.customvarcharlong.CustomVarCharLongRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The custom value tables read back through CustomFieldView, and the posting finders whose
 * conditions carry a rule (un-posted, by type/ref/order, reconciled).
 */
class TablesCustomPostTest
{
    /**
     * The search query finds the record only if the TableReference row named 'Customer' carries
     * this same table ID.
     */
    private static final int CUSTOMER_TABLE = 220;

    private DBManager dbm;

    @BeforeEach
    void open() throws Exception
    {
        dbm = new DBManager("jdbc:h2:mem:cp" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterEach
    void close()
    {
        dbm.close();
    }

    /**
     * Returns the record it was given, so callers can chain getID() on the ID that the save
     * assigns.
     */
    private <R extends BaseRecord> R save(R record) throws Exception
    {
        dbm.save(record);
        return record;
    }

    /**
     * Creates a custom field of the given type on CUSTOMER_TABLE and returns its new ID. sortOrder
     * sets the order in which the view query returns the fields.
     */
    private int field(String name, int typeID, int sortOrder) throws Exception
    {
        CustomFieldRecord field = new CustomFieldManager(dbm).getNewRecord();
        field.setName(name);
        field.setTableID(CUSTOMER_TABLE);
        field.setCustomFieldTypeID(typeID);
        field.setSortOrder(sortOrder);
        return save(field).getID();
    }

    @Test
    void customFieldViewGivesEveryKindOfValueAsText() throws Exception
    {
        // Types 1 to 6 are paired below, in order, with the VarChar, VarCharLong, Set, Integer,
        // Decimal and Timestamp value tables.
        int text = field("text", 1, 1);
        int longText = field("long", 2, 2);
        int list = field("list", 3, 3);
        int count = field("count", 4, 4);
        int money = field("money", 5, 5);
        int date = field("date", 6, 6);
        // One record ID is shared by all six values, so the view gives one row per field for that
        // record.
        int record = 7;

        CustomVarCharRecord textValue = new CustomVarCharManager(dbm).getNewRecord();
        textValue.setCustomFieldID(text);
        textValue.setRecordID(record);
        textValue.setInfo("Blue");
        save(textValue);
        CustomVarCharLongRecord longTextValue = new CustomVarCharLongManager(dbm).getNewRecord();
        longTextValue.setCustomFieldID(longText);
        longTextValue.setRecordID(record);
        longTextValue.setInfo("a long note");
        save(longTextValue);
        CustomSetRecord setValue = new CustomSetManager(dbm).getNewRecord();
        setValue.setCustomFieldID(list);
        setValue.setRecordID(record);
        setValue.setInfo("Red");
        save(setValue);
        CustomIntegerRecord integerValue = new CustomIntegerManager(dbm).getNewRecord();
        integerValue.setCustomFieldID(count);
        integerValue.setRecordID(record);
        integerValue.setInfo(42);
        save(integerValue);
        CustomDecimalRecord decimalValue = new CustomDecimalManager(dbm).getNewRecord();
        decimalValue.setCustomFieldID(money);
        decimalValue.setRecordID(record);
        decimalValue.setInfo(12.5);
        save(decimalValue);
        CustomTimestampRecord timestampValue = new CustomTimestampManager(dbm).getNewRecord();
        timestampValue.setCustomFieldID(date);
        timestampValue.setRecordID(record);
        timestampValue.setInfo(java.sql.Date.valueOf("2024-03-05"));
        save(timestampValue);

        // The query CustomFieldModule.getCustomFields(tableID, recordID, active) runs.
        HashMap<String, String> info = new HashMap<String, String>();
        // The recordID condition sits in the ON clause of the LEFT JOIN, so a field with no value
        // would still come back with a null recordID and info. Every row asserting recordID 7
        // therefore shows that all six fields have values. The activeFlag = 1 filter relies on new
        // fields being active by default, since the test never sets the flag.
        ResultSet rs = dbm.select("SELECT CustomField.*, a.recordID, a.info FROM CustomField"
                + " LEFT JOIN CustomFieldView a ON CustomField.ID = a.cfID AND recordID = " + record
                + " WHERE tableID = " + CUSTOMER_TABLE + " AND activeFlag = 1 ORDER BY sortOrder");
        while (rs.next()) {
            assertEquals(record, rs.getInt("recordID"));
            info.put(rs.getString("name"), rs.getString("info"));
        }
        rs.getStatement().close();
        assertEquals("Blue", info.get("text"));
        assertEquals("a long note", info.get("long"));
        assertEquals("Red", info.get("list"));
        assertEquals(42, Integer.parseInt(info.get("count")));
        assertEquals(12.5, Double.parseDouble(info.get("money")));
        // The view gives the timestamp as text, parsed with this pattern. java.sql.Date.valueOf
        // gives local midnight, so both sides compare in the same time zone.
        Date read = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSSS").parse(info.get("date"));
        assertEquals(java.sql.Date.valueOf("2024-03-05").getTime(), read.getTime());

        // The search sub-select of addCustomFieldFilters: every filter must match.
        String search = "SELECT CustomFieldView.recordID FROM CustomFieldView INNER JOIN TableReference"
                + " ON TableReference.tableID = CustomFieldView.cfTableID AND TableReference.tableRefName = 'Customer'"
                + " WHERE (((CustomFieldView.cfID = " + count + ") AND (CustomFieldView.info = 42))"
                + " OR ((CustomFieldView.cfID = " + text + ") AND (CustomFieldView.info CONTAINING 'lu'))"
                + " OR ((CustomFieldView.cfID = " + date + ") AND (CustomFieldView.info CONTAINING '2024-03-05')))"
                + " GROUP BY CustomFieldView.recordID HAVING COUNT(CustomFieldView.info) = 3";
        // Each value matching one filter adds one row for its record, so HAVING COUNT = 3 keeps
        // only records that match all three. Here 42 equals the count, "Blue" contains "lu", and
        // the date text contains the date.
        rs = dbm.select(search);
        assertTrue(rs.next());
        assertEquals(record, rs.getInt(1));
        assertFalse(rs.next());
        rs.getStatement().close();
    }

    private PostRecord post(int typeID, int statusID, int orderTypeID, int orderID, int refID) throws Exception
    {
        PostRecord post = new PostManager(dbm).getNewRecord();
        post.setTypeID(typeID);
        post.setStatusID(statusID);
        post.setOrderTypeID(orderTypeID);
        post.setOrderID(orderID);
        post.setRefID(refID);
        return save(post);
    }

    @Test
    void postFindersSelectByTypeRefOrderAndStatus() throws Exception
    {
        PostManager posts = new PostManager(dbm);
        // The type-70 rows differ in status and ref, the type-40 rows in order ID (9 against 8),
        // and the type-50 rows in status and ref.
        int customerToExport = post(70, 10, 1, 0, 5).getID();
        post(70, 20, 1, 0, 6);
        post(60, 10, 1, 0, 5);
        int payment = post(40, 10, 20, 9, 3).getID();
        post(40, 10, 20, 8, 3);
        post(50, 10, 1, 0, 11);
        post(50, 20, 1, 0, 12);

        // Of the rows with order type 1, only the one with type 70 and status 10 matches. The
        // type-70 row with status 20 and the type-60 row are left out.
        ArrayList<PostRecord> customers = posts.findAllForExport(1, 70, 10);
        assertEquals(1, customers.size());
        assertEquals(customerToExport, customers.get(0).getID());
        assertEquals(payment, posts.findByTypeRefOrder(40, 3, 20, 9).getID());
        // The same type, ref and order ID with order type 10 instead of 20 finds nothing, so the
        // order type is part of the match.
        assertNull(posts.findByTypeRefOrder(40, 3, 10, 9));
        assertEquals(payment, posts.findAllPaymentsForSOID(9, 10).get(0).getID());
        // Each call finds one row: type 70 with ref 5 (the other type-70 row has ref 6), and type
        // 60 with ref 5.
        assertEquals(2, posts.findAllByTypeIDAndRefID(70, 5).size() + posts.findAllByTypeIDAndRefID(60, 5).size());
        // Of the two type-50 rows, only ref 11, whose row has status 10, counts as referenced in
        // an unposted posting.
        assertTrue(posts.isPartRefdInUnposted(11));
        assertFalse(posts.isPartRefdInUnposted(12));
        // The helper never sets dateCreated, so the save or the table must fill it in.
        assertTrue(posts.findByID(payment).getDateCreated() != null);
    }

    @Test
    void salesOrderPostingsSplitIntoPostedAndUnposted() throws Exception
    {
        PostSOManager postSOs = new PostSOManager(dbm);
        PostSORecord posted = postSOs.getNewRecord();
        posted.setSOID(4);
        // The posted row has status 60 and a post date, while the waiting row has status 50 and no
        // post date.
        posted.setStatusID(60);
        posted.setDatePosted(new Date());
        save(posted);
        // Checked before the waiting row exists: a posted row on its own gives no unposted match.
        assertNull(postSOs.findUnPostedBySOID(4));
        PostSORecord waiting = postSOs.getNewRecord();
        waiting.setSOID(4);
        waiting.setStatusID(50);
        save(waiting);

        assertEquals(waiting.getID(), postSOs.findUnPostedBySOID(4).getID());
        assertEquals(posted.getID(), postSOs.findPostedBySOID(4).getID());
    }

    @Test
    void itemReceiptTransactionIsFoundOnTheOtherPostings() throws Exception
    {
        PostPOManager postPOs = new PostPOManager(dbm);
        PostPORecord receipt = postPOs.getNewRecord();
        // receipt and bill share PO 2 and external transaction IR-1, with statuses 20 and 30.
        // plainBill has status 30 but no external transaction ID.
        receipt.setPOID(2);
        receipt.setStatusID(20);
        receipt.setExtTxnID("IR-1");
        save(receipt);
        PostPORecord bill = postPOs.getNewRecord();
        bill.setPOID(2);
        bill.setStatusID(30);
        bill.setExtTxnID("IR-1");
        save(bill);
        PostPORecord plainBill = postPOs.getNewRecord();
        plainBill.setPOID(3);
        plainBill.setStatusID(30);
        save(plainBill);
        PostPOItemRecord line = new PostPOItemManager(dbm).getNewRecord();
        line.setPostPOID(receipt.getID());
        line.setExtTxnID("IR-1");
        save(line);

        // Only bill comes back. The receipt, with status 20, is left out, and plainBill has no
        // external transaction ID to share with the receipt.
        ArrayList<PostPORecord> previously = postPOs.findAllPreviouslyOnItemReceipts();
        assertEquals(1, previously.size());
        assertEquals(bill.getID(), previously.get(0).getID());
        // Looks up IR-1 while leaving out bill's own ID, which leaves the receipt.
        assertEquals(receipt.getID(), postPOs.findByExtTxnIDNotThisOne("IR-1", bill.getID()).getID());
        assertEquals(line.getID(),
                new PostPOItemManager(dbm).findAllByTxnIDNotOnPostPOID("IR-1", bill.getID()).get(0).getID());
        // The line belongs to the receipt, so leaving out the receipt's ID leaves no item with
        // IR-1.
        assertTrue(new PostPOItemManager(dbm).findAllByTxnIDNotOnPostPOID("IR-1", receipt.getID()).isEmpty());
    }

    @Test
    void reconciledDropShipsAreThoseWhoseLandedCostIsNotPostedYet() throws Exception
    {
        int dropShip = SOItemTypeConst.DROP_SHIP.getId();
        // SOItem 1 has the drop-ship type. Receipt item 10 has a reconcile date and a landed cost
        // of 25; receipt item 11 has only a landed cost of 30.
        dbm.execute("INSERT INTO SOItem (ID, typeID) VALUES (1, ?)", Integer.valueOf(dropShip));
        dbm.execute("INSERT INTO ReceiptItem (ID, dateReconciled, landedTotalCost) VALUES (10, ?, 25)",
                new java.sql.Timestamp(System.currentTimeMillis()));
        dbm.execute("INSERT INTO ReceiptItem (ID, landedTotalCost) VALUES (11, 30)");
        PostSOItemManager items = new PostSOItemManager(dbm);
        PostSOItemRecord reconciled = items.getNewRecord();
        reconciled.setSOItemID(1);
        reconciled.setRecordID(10);
        save(reconciled);
        PostSOItemRecord notReconciled = items.getNewRecord();
        notReconciled.setSOItemID(1);
        notReconciled.setRecordID(11);
        save(notReconciled);

        // Only the posting on receipt item 10, the reconciled one, comes back.
        ArrayList<PostSOItemRecord> found = items.findAllReconciledDropShips();
        assertEquals(1, found.size());
        assertEquals(reconciled.getID(), found.get(0).getID());
        assertEquals(reconciled.getID(), items.findByRecordIDTypeSOItemID(10, true, 1).getID());
        // The same record and SO item with the flag set to false finds nothing.
        assertNull(items.findByRecordIDTypeSOItemID(10, false, 1));

        // Posting the full 25 of landed cost takes the row out of the reconciled list.
        reconciled.setPostedTotalCost(new Money(25L));
        save(reconciled);
        assertTrue(items.findAllReconciledDropShips().isEmpty());
    }
}
