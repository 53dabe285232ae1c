/*
 * Tests the settings getters and the user, customer, vendor-part, object-link, company and class
 * lookups, each against a new in-memory database named with a random UUID. Rows are added with raw
 * SQL or saved records and then read through each manager's `getInstance(dbm)`. The company test
 * shows that `CompanyManager` keeps the default company it has read until `resetCompany` is
 * called, so direct SQL changes stay invisible until then. The class test builds a small tree
 * under the root class to check depth, child and name-under-parent lookups.
 */
package com.peldatec.common.tables;

import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings getters and the system, account and vendor finders whose conditions carry a rule,
 * against the seed (user admin, company 1 flagged default, root QB class 1).
 */
class TablesSystemTest
{
    private DBManager dbm;

    @BeforeEach
    void open() throws Exception
    {
        // The random UUID keeps each test's database apart, and `DB_CLOSE_DELAY=-1` keeps it alive
        // between connections.
        dbm = new DBManager("jdbc:h2:mem:sys" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterEach
    void close()
    {
        dbm.close();
    }

    @Test
    void settingsGettersGiveTheStoredValueOrTheMissingKeyDefault() throws Exception
    {
        SysPropertiesManager manager = SysPropertiesManager.getInstance(dbm);
        // Stored with spaces around it, to show which getter trims.
        dbm.execute("INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Test Count', ' 7 ')");
        dbm.execute("INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Test Flag', 'TRUE')");

        // The raw getter returns the value exactly as stored, spaces included, while the int
        // getter at 359 parses it as 7.
        assertEquals(" 7 ", manager.getSysProperties("Test Count"));
        assertEquals(7, manager.getIntSysProperties("Test Count"));
        // Upper-case "TRUE" still reads as true.
        assertTrue(manager.getBooleanSysProperty("Test Flag"));
        // A missing key with no default gives false. At 362 the default given is used only because
        // the key is missing.
        assertFalse(manager.getBooleanSysProperty("Test Flag Missing"));
        assertTrue(manager.getBooleanSysProperty("Test Flag Missing", true));
        // A stored value wins over the default.
        assertTrue(manager.getBooleanSysProperty("Test Flag", false));
        assertNull(manager.getSysProperties("Test Missing"));
        // A missing key gives null from the raw getter and 0 from the int getter.
        assertEquals(0, manager.getIntSysProperties("Test Missing"));
    }

    @Test
    void userIsFoundByInitialsWhateverTheirCase() throws Exception
    {
        SysUserManager manager = SysUserManager.getInstance(dbm);
        // The column is passed as a qualified name string. The initials "adm" find the admin user,
        // and "xyz" matches no one.
        assertEquals("admin", manager.findByStringCaseInsensitive("SysUser.initials", "adm").getUserName());
        assertNull(manager.findByStringCaseInsensitive("SysUser.initials", "xyz"));
    }

    @Test
    void customerNameIsUniqueUnderItsParentExceptForItself() throws Exception
    {
        CustomerManager manager = CustomerManager.getInstance(dbm);
        CustomerRecord customer = manager.getNewRecord();
        customer.setName("Acme");
        customer.setNumber("C1");
        dbm.save(customer);

        // Arguments are record ID, name and parent ID. Passing the customer's own ID excludes it,
        // so its own name does not clash.
        assertTrue(manager.isNameUnique(customer.getID(), "Acme", 0));
        // With ID 0 the saved customer counts, so "Acme" is taken.
        assertFalse(manager.isNameUnique(0, "Acme", 0));
        // Under the customer itself as parent no "Acme" exists, so the same name is free there.
        assertTrue(manager.isNameUnique(0, "Acme", customer.getID()));
        // Number uniqueness follows the same rule: excluded for its own ID, taken for ID 0.
        assertTrue(manager.isNumberUnique(customer.getID(), "C1"));
        assertFalse(manager.isNumberUnique(0, "C1"));
    }

    @Test
    void defaultVendorPartForDropShipNeedsAnActiveVendor() throws Exception
    {
        // Vendor 50 is inactive and is the default vendor for part 9.
        dbm.execute("INSERT INTO Vendor (id, name, activeFlag) VALUES (50, 'Old Supply', 0)");
        dbm.execute("INSERT INTO VendorParts (partID, vendorID, defaultFlag) VALUES (9, 50, 1)");
        VendorPartsManager manager = VendorPartsManager.getInstance(dbm);

        // Without the flag the vendor's active state is ignored. With it, at 400, the inactive
        // vendor gives null.
        assertEquals(50, manager.findDefaultForPartID(9, false).getVendorID());
        assertNull(manager.findDefaultForPartID(9, true));

        // Activating the vendor makes the flagged lookup find it.
        dbm.execute("UPDATE Vendor SET activeFlag = 1 WHERE id = 50");
        assertEquals(50, manager.findDefaultForPartID(9, true).getVendorID());
    }

    @Test
    void objectLinksAreFoundByTableRecordAndType() throws Exception
    {
        // Three links from record 5: table 1 to table 2 with type 10, table 1 to table 1 with type
        // 30, and table 3 to table 1 with type 30.
        dbm.execute("INSERT INTO ObjectToObject (tableID1, recordID1, tableID2, recordID2, typeID) VALUES (1, 5, 2, 8, 10)");
        dbm.execute("INSERT INTO ObjectToObject (tableID1, recordID1, tableID2, recordID2, typeID) VALUES (1, 5, 1, 6, 30)");
        dbm.execute("INSERT INTO ObjectToObject (tableID1, recordID1, tableID2, recordID2, typeID) VALUES (3, 5, 1, 7, 30)");
        ObjectToObjectManager manager = ObjectToObjectManager.getInstance(dbm);

        // Only the table-1 link of type 30 matches. The table-3 link shares record 5 and type 30
        // but has the wrong table, as the size check at 415 confirms.
        assertEquals(6, manager.findByRecord1AndType(1, 5, 30).get(0).getRecordID2());
        assertEquals(1, manager.findByRecord1AndType(1, 5, 30).size());
        assertEquals(8, manager.findByRecord1Table2AndType(1, 5, 2, 10).get(0).getRecordID2());
        // The link from table 1 to table 1 has type 30, not 10, so the lookup is empty.
        assertTrue(manager.findByRecord1Table2AndType(1, 5, 1, 10).isEmpty());
        // Record 7 in table 1 is reached only by the link from table 3.
        assertEquals(1, manager.findByRecord2AndType(1, 7, 30).size());
    }

    @Test
    void defaultCompanyIsKeptUntilReset() throws Exception
    {
        CompanyManager manager = CompanyManager.getInstance(dbm);
        // True because the seeded company row is present.
        assertTrue(manager.alreadyExists());
        CompanyRecord company = manager.getDefaultCompany();
        assertEquals(1, company.getID());

        dbm.execute("UPDATE Company SET name = 'Renamed' WHERE id = 1");
        // The rename done by SQL is not seen, because the manager still holds the company it read
        // earlier.
        assertEquals("My Company", manager.getDefaultCompany().getName());
        manager.resetCompany();
        // `resetCompany` drops the held company, so the next read shows the new name.
        assertEquals("Renamed", manager.getDefaultCompany().getName());

        dbm.execute("DELETE FROM Company");
        manager.resetCompany();
        // With no rows and after a reset, the default company is null and `alreadyExists` turns
        // false.
        assertNull(manager.getDefaultCompany());
        assertFalse(manager.alreadyExists());
    }

    @Test
    void classDepthCountsTheLevelsBelow() throws Exception
    {
        // Tree: 10 under root 1, 11 and 13 under 10, and 12 under 11.
        dbm.execute("INSERT INTO QBClass (id, name, parentID) VALUES (10, 'A', 1)");
        dbm.execute("INSERT INTO QBClass (id, name, parentID) VALUES (11, 'B', 10)");
        dbm.execute("INSERT INTO QBClass (id, name, parentID) VALUES (12, 'C', 11)");
        dbm.execute("INSERT INTO QBClass (id, name, parentID) VALUES (13, 'D', 10)");
        QBClassManager manager = QBClassManager.getInstance(dbm);

        // Depth counts the levels below: 10 → 11 → 12 gives 2, and leaf 12 gives 0.
        assertEquals(2, manager.getDepthOfChildren(manager.findByID(10)));
        assertEquals(0, manager.getDepthOfChildren(manager.findByID(12)));
        // Only the direct children 11 and 13 are counted, not grandchild 12.
        assertEquals(2, manager.findAllChildren(10).size());
        assertEquals(11, manager.findByNameAndParentID("B", 10).getID());
        // "B" is a child of 10, not of root 1, so this lookup gives null.
        assertNull(manager.findByNameParentID("B", 1));
    }
}
