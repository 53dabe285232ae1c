/*
 * Exercises the Product module's getProductDetailsByNum, cloneProduct and deleteProduct handlers
 * through a ServerFixture shared by all tests. Rows are built directly with SQL, and the replies
 * and tables are checked afterwards. One Part row and one Colour custom field on the Product table
 * are created at start: every product points at that part, and custom values hang off that field.
 * Product numbers differ per test (D1, K1, X1, R1 and so on) because the database persists across
 * tests.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Product module's jobs of the product logic (details by number, clone, delete), as a client
 * runs them on the started server, with the rules a delete rests on.
 */
class ProductModuleJobsTest
{
    private static final String MODULE = ProductModule.MODULE_NAME;

    private static ServerFixture fixture;
    private static int partID;
    private static int fieldID;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("productjobs");
        // Products need a part, so one is made up front; the delete test later points its
        // defaultProductID at a product.
        partID = fixture.insert("INSERT INTO Part (num, description, typeID, uomID) VALUES ('P1', 'Part', 10, 1)");
        fieldID = fixture.insert("INSERT INTO CustomField (name, tableID, customFieldTypeID) VALUES ('Colour', ?, 10)",
                ProductRecord.TABLE_ID);
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }



    /**
     * Inserts a product on the shared part with the given kitFlag (1 for the kits in these tests,
     * 0 otherwise) and returns its ID.
     */
    private static int product(String num, int kitFlag) throws Exception
    {
        return fixture.insert("INSERT INTO Product (num, description, partID, UOMID, kitFlag) VALUES (?, 'A product', ?, 1, ?)",
                num, partID, kitFlag);
    }

    /** A kit item of the kit holding the product; its ID. */
    private static int kitItem(int kitID, int productID, int kitTypeID, int itemTypeID) throws Exception
    {
        // kitID is the kit product that holds the item and productID the product placed inside it;
        // both type IDs are written as passed.
        return fixture.insert("INSERT INTO KitItem (kitProductID, productID, kitTypeID, kitItemTypeID) VALUES (?, ?, ?, ?)",
                kitID, productID, kitTypeID, itemTypeID);
    }

    private static EVEvent delete(int id)
    {
        return fixture.call(MODULE, "deleteProduct", ProductModule.KEY_ID, id);
    }

    @Test
    @SuppressWarnings("unchecked")
    void detailsByNumberCarryTheProductItsMemosAndCustomFields() throws Exception
    {
        int id = product("D1", 0);
        int memo = fixture.insert("INSERT INTO Memo (tableID, recordID, memo) VALUES (?, ?, 'Fragile')", ProductRecord.TABLE_ID, id);
        fixture.insert("INSERT INTO CustomVarChar (customFieldID, recordID, info) VALUES (?, ?, 'Red')", fieldID, id);

        // One call returns the product core, its memos, its custom field values and an image data
        // entry, which is present even though no image was stored.
        EVEvent reply = fixture.call(MODULE, "getProductDetailsByNum", ProductModule.KEY_PRODUCT_NUMBER, "D1");
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        assertEquals(id, ((RecordCore) reply.getObject(ProductModule.KEY_PRODUCT)).getID());
        assertEquals(memo, ((List<MemoRecord>) reply.getObject(KeyConst.MEMO_LIST)).get(0).getID());
        assertEquals("Red", ((List<CustomFieldDTO>) reply.getObject(ProductModule.KEY_CUSTOM_FIELDS)).get(0).getInfo());
        assertNotNull(reply.getObject(ProductModule.KEY_IMAGE_DATA));

        // An unknown number is refused with type 201 rather than answered with an empty product.
        assertEquals(201, fixture.call(MODULE, "getProductDetailsByNum", ProductModule.KEY_PRODUCT_NUMBER, "none").getMessageType());
    }

    @Test
    void cloneCopiesTheKitItemsAndCustomFieldsUnderANewNumber() throws Exception
    {
        int kit = product("K1", 1);
        int item = kitItem(kit, product("K1-A", 0), 10, 20);
        // The kit item gets a default option, so a correct clone must copy the nested KitOption
        // rows as well as the KitItem rows.
        fixture.insert("INSERT INTO KitOption (kitItemID, productID, defaultFlag) VALUES (?, ?, 1)", item, product("K1-B", 0));
        fixture.insert("INSERT INTO CustomVarChar (customFieldID, recordID, info) VALUES (?, ?, 'Blue')", fieldID, kit);

        EVEvent reply = fixture.call(MODULE, "cloneProduct", ProductModule.KEY_ID, kit);
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        ProductRecord copy = new ProductRecord((RecordCore) reply.getObject(ProductModule.KEY_PRODUCT));
        // The first copy is named "Copy of K1"; a second clone of the same kit finds that name
        // taken and becomes "Copy (2) of K1", as the last assertion checks.
        assertEquals("Copy of K1", copy.getNum());
        assertEquals(copy.getID(), fixture.value("SELECT id FROM Product WHERE num = 'Copy of K1'"));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM KitItem i JOIN KitOption o ON o.kitItemID = i.id"
                + " WHERE i.kitProductID = ? AND i.kitItemTypeID = 20 AND o.defaultFlag = 1", copy.getID()));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM CustomVarChar WHERE recordID = ? AND info = 'Blue'", copy.getID()));
        assertEquals("Copy (2) of K1", new ProductRecord((RecordCore) fixture.call(MODULE, "cloneProduct",
                ProductModule.KEY_ID, kit).getObject(ProductModule.KEY_PRODUCT)).getNum());
    }

    @Test
    void deleteRemovesTheProductAndItsAssociations() throws Exception
    {
        int kit = product("X1", 1);
        int item = kitItem(kit, product("X1-A", 0), 10, 20);
        fixture.insert("INSERT INTO KitOption (kitItemID, productID) VALUES (?, ?)", item, product("X1-B", 0));
        // Three kinds of kit link are made: an item inside the kit with an option, a second item
        // with other type IDs, and the kit itself as an item of product X2. All of them must go on
        // delete.
        kitItem(kit, product("X1-ALT", 0), 20, 10);
        kitItem(product("X2", 0), kit, 20, 10);
        fixture.insert("INSERT INTO AssocPrice (productID, price) VALUES (?, 3)", kit);
        fixture.insert("INSERT INTO Memo (tableID, recordID, memo) VALUES (?, ?, 'Old')", ProductRecord.TABLE_ID, kit);
        // fixture.dbm writes outside the module, so the change is committed for the server to see
        // it before the delete.
        fixture.dbm.execute("UPDATE Part SET defaultProductID = ? WHERE id = ?", kit, partID);
        fixture.dbm.commit();

        EVEvent reply = delete(kit);
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Product WHERE id = ?", kit));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM KitItem WHERE kitProductID = ? OR productID = ?", kit, kit));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM KitOption WHERE kitItemID = ?", item));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM AssocPrice WHERE productID = ?", kit));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Memo WHERE tableID = ? AND recordID = ?", ProductRecord.TABLE_ID, kit));
        // The part itself is kept, but its default product is reset to 0.
        assertEquals(0, fixture.value("SELECT defaultProductID FROM Part WHERE id = ?", partID));
    }

    @Test
    void deleteIsRefusedForAKitItemTheDefaultShippingProductOrAHooksVeto() throws Exception
    {
        int onKit = product("R1", 0);
        kitItem(product("R-KIT", 1), onKit, 10, 10);
        int shipping = product("R2", 0);
        int sold = product("R3", 0);
        // An SOItem row referencing R3 (on order 0) makes that product one that has been sold, and
        // the test expects its delete to be refused.
        fixture.insert("INSERT INTO SOItem (SOID, productID, productNum) VALUES (0, ?, 'R3')", sold);

        assertEquals(201, delete(onKit).getMessageType());
        // The default shipping product is read from a system property. The old value is saved and
        // restored in finally, with "0" if none was set before.
        String before = System.getProperty(SOModule.PROPERTY_DEFAULT_SHIPPING);
        System.setProperty(SOModule.PROPERTY_DEFAULT_SHIPPING, Integer.toString(shipping));
        try {
            assertEquals(201, delete(shipping).getMessageType());
        }
        finally {
            System.setProperty(SOModule.PROPERTY_DEFAULT_SHIPPING, before == null ? "0" : before);
        }
        assertEquals(201, delete(sold).getMessageType());
        // All three refused products are still in the table.
        assertEquals(3, fixture.value("SELECT COUNT(*) FROM Product WHERE id IN (?, ?, ?)", onKit, shipping, sold));
    }
}
