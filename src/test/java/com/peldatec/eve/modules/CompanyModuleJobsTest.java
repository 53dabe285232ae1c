/*
 * Runs the Company module's jobs through a server started once for the whole class, calling each
 * job by module and job name with alternating key and value arguments and checking the reply's
 * message type and the rows the job left in the database. Every test shares the same database, so
 * Company row 1 and its addresses carry over between tests; each test therefore reads back only
 * values it wrote itself. A reply of type 201, which EVEvent treats as a failure, is checked
 * together with the rows it must not have changed.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the Company module, as a client runs them on the started server.
 */
class CompanyModuleJobsTest
{
    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("companyjobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }


    /**
     * Builds a default address; a location group ID of 0 is used for the company's own addresses,
     * and 1 for the one address of group 1.
     */
    private static Address address(String street, AddressTypeConst type, int locationGroupID)
    {
        Address address = new Address();
        address.setName(street);
        address.setAttn("Front desk");
        address.setStreet(street);
        address.setCity("Springfield");
        address.setZip("12345");
        address.setType(type);
        address.setDefaultFlag(true);
        address.setLocationGroupID(locationGroupID);
        return address;
    }

    /** The company as the client loads it, saved with the given name and addresses. */
    private static EVEvent saveCompany(String name, ArrayList<Address> addresses, Object... more)
    {
        // The save starts from the core the server just sent, so every company column the test
        // does not set keeps its stored value.
        EVEvent loaded = fixture.call(CompanyModule.MODULE_NAME, "getCompanyList");
        assertEquals(102, loaded.getMessageType());
        RecordCore core = (RecordCore) loaded.getObject(KeyConst.COMPANY);
        new CompanyRecord(core).setName(name);
        // Four slots for the two fixed key/value pairs, then the extra pairs unchanged; for
        // example, two extra arguments make an array of six.
        Object[] keys = new Object[4 + more.length];
        keys[0] = KeyConst.COMPANY;
        keys[1] = core;
        keys[2] = KeyConst.ADDRESS;
        keys[3] = addresses;
        System.arraycopy(more, 0, keys, 4, more.length);
        return fixture.call(CompanyModule.MODULE_NAME, "updateCompany", keys);
    }

    @Test
    void loadTheCompanyByDefaultAndByID()
    {
        EVEvent list = fixture.call(CompanyModule.MODULE_NAME, "getCompanyList");
        assertEquals(102, list.getMessageType());
        // getObject returns the core as it was added, because the key was not added with addZip,
        // so it can be wrapped directly.
        CompanyRecord company = new CompanyRecord((RecordCore) list.getObject(KeyConst.COMPANY));
        assertEquals(1, company.getID());

        EVEvent details = fixture.call(CompanyModule.MODULE_NAME, "getCompanyDetails", KeyConst.COMPANY_ID, 1);
        assertEquals(102, details.getMessageType());
        assertEquals(company.getName(), new CompanyRecord((RecordCore) details.getObject(KeyConst.COMPANY)).getName());
        assertNotNull(details.getObject("customFields"));
        assertNotNull(details.getObject(KeyConst.MEMO_LIST));
    }

    @Test
    void saveTheCompanyWithAddressesMemosCustomFieldsAndLogo() throws Exception
    {
        // Creates a text custom field on the company table so that the company's list of custom
        // fields has an entry to fill in.
        CustomFieldRecord field = new CustomFieldRecord();
        field.setDefaultValues();
        field.setName("Motto");
        field.setTableID(CompanyRecord.RECORD_TYPE);
        field.setCustomFieldTypeID(CustomFieldTypeConst.CFT_TEXT.getId());
        assertEquals(105, fixture.call(CustomFieldModule.MODULE_NAME, "update", CustomFieldModule.KEY_RECORD,
                field.getCore(), CustomFieldModule.KEY_TABLE_ID, CompanyRecord.RECORD_TYPE).getMessageType());
        ArrayList<CustomFieldDTO> fields = (ArrayList<CustomFieldDTO>) fixture.call(CompanyModule.MODULE_NAME,
                "getCompanyList").getObject("customFields");
        // Takes the first field as the Motto, so this relies on the Motto being the first custom
        // field the company list returns.
        CustomFieldDTO motto = fields.get(0);
        motto.setInfo("Built to last");

        MemoRecord memo = new MemoRecord();
        memo.setDefaultValues();
        memo.setMemo("Opened the books");
        // An empty 40 by 20 image written as PNG gives valid image bytes for the logo, unlike the
        // three bytes used below.
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);

        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(address("1 Main St", AddressTypeConst.MAIN_OFFICE, 0));
        // The extra pairs carry the custom fields, one new memo core, the two image flags and the
        // PNG bytes.
        EVEvent reply = saveCompany("Acme Works", addresses, "customFields", fields, KeyConst.MEMOS,
                new RecordCore[] {memo.getCore()}, "imageFlag", true, "saveImage", true, "image", png.toByteArray());
        // The reply's MESSAGE text is the assertion's failure message, so a failed save shows the
        // server's reason.
        assertEquals(102, reply.getMessageType(), String.valueOf(reply.getString(KeyConst.MESSAGE)));

        assertEquals("Acme Works", fixture.value(String.class, "SELECT name FROM Company WHERE id = 1"));
        assertEquals("1 Main St", fixture.value(String.class, "SELECT address FROM Address WHERE accountID = 1"));
        assertEquals("Opened the books", fixture.value(String.class, "SELECT memo FROM Memo WHERE tableID = ? AND recordID = 1",
                CompanyRecord.RECORD_TYPE));
        assertNotNull(reply.getBytes("thumbnail"));
        // getBytes and getObject give the same array only while "thumbnail" is not among the
        // zipped keys; getObject decodes zipped values.
        assertArrayEquals(reply.getBytes("thumbnail"), (byte[]) reply.getObject("thumbnail"));
        assertEquals("Built to last", ((List<CustomFieldDTO>) reply.getObject("customFields")).get(0).getInfo());
        assertEquals(1, ((List<?>) reply.getObject(KeyConst.MEMO_LIST)).size());

        // A logo that cannot be read fails the save after the rest is written: nothing is kept.
        addresses.add(address("2 Side St", AddressTypeConst.SHIPPING, 0));
        // The addresses list still holds the first address, so this save sends two addresses, a
        // new name and bytes that ImageIO cannot read.
        EVEvent broken = saveCompany("Broken Co", addresses, "imageFlag", true, "image", new byte[] {1, 2, 3});
        assertEquals(201, broken.getMessageType());
        assertEquals("Acme Works", fixture.value(String.class, "SELECT name FROM Company WHERE id = 1"));
        // Neither the new name nor the second address is present, so the company and address
        // writes of this save were undone along with the failed logo.
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Address WHERE address = '2 Side St'"));
    }

    @Test
    void setupDataIsReadAndSaved() throws Exception
    {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(address("9 Setup Rd", AddressTypeConst.MAIN_OFFICE, 0));
        // Saving first makes "9 Setup Rd" the main office address that getSetupData reads back.
        assertEquals(102, saveCompany("Setup Co", addresses).getMessageType());

        EVEvent setup = fixture.call(CompanyModule.MODULE_NAME, "getSetupData");
        assertEquals(102, setup.getMessageType());
        Address main = (Address) setup.getObject(KeyConst.ADDRESS);
        assertEquals("9 Setup Rd", main.getStreet());

        main.setCity("Shelbyville");
        RecordCore company = (RecordCore) setup.getObject(KeyConst.COMPANY);
        new CompanyRecord(company).setName("Setup Co Ltd");
        // The address object and company core from getSetupData go back unchanged except for the
        // city and the name, so the check reads the same address row by its ID.
        assertEquals(102, fixture.call(CompanyModule.MODULE_NAME, "setSetupData", KeyConst.ADDRESS, main,
                KeyConst.COMPANY, company).getMessageType());
        assertEquals("Shelbyville", fixture.value(String.class, "SELECT city FROM Address WHERE id = ?", main.getId()));
        assertEquals("Setup Co Ltd", fixture.value(String.class, "SELECT name FROM Company WHERE id = 1"));
    }

    @Test
    void companyAndLocationGroupAddressesAreListed() throws Exception
    {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(address("1 Main St", AddressTypeConst.MAIN_OFFICE, 0));
        addresses.add(address("5 Dock Rd", AddressTypeConst.SHIPPING, 1));
        assertEquals(102, saveCompany("Addresses Co", addresses).getMessageType());

        // objectID selects the address list as the source of the repository data; both addresses
        // saved above are expected as list items.
        EVEvent items = fixture.call(CompanyModule.MODULE_NAME, "getCompanyAddresses", "objectID",
                CompanyModule.SOURCE_ADDRESS_LIST);
        assertEquals(2, ((List<DefaultListItem>) items.getObject("repositoryData")).size());
        assertEquals(2, ((List<?>) fixture.call(CompanyModule.MODULE_NAME, "getCompanyAddressesObjects")
                .getObject(KeyConst.ADDRESS_LIST)).size());
        assertEquals(2, ((List<?>) fixture.call(CompanyModule.MODULE_NAME, "getCompanyAddresses2")
                .getObject(KeyConst.ADDRESS)).size());

        // The map is keyed by location group ID, so group 1 holds only the "5 Dock Rd" address
        // saved with group ID 1.
        HashMap<Integer, List<Address>> byGroup = (HashMap<Integer, List<Address>>) fixture.call(
                CompanyModule.MODULE_NAME, "getLGAddresses").getObject(KeyConst.ADDRESS);
        assertEquals("5 Dock Rd", byGroup.get(1).get(0).getStreet());

        // The shipping address of group 1; a group without one falls back to the main office.
        EVEvent dock = fixture.call(CompanyModule.MODULE_NAME, "getCompanyLGAddress", "addressType",
                AddressTypeConst.SHIPPING.getId(), "id", 1);
        assertEquals("5 Dock Rd", ((Address) dock.getObject(KeyConst.ADDRESS)).getStreet());
        EVEvent fallback = fixture.call(CompanyModule.MODULE_NAME, "getCompanyLGAddress", "addressType",
                AddressTypeConst.SHIPPING.getId(), "id", 7);
        assertEquals("1 Main St", ((Address) fallback.getObject(KeyConst.ADDRESS)).getStreet());
    }

    @Test
    void deletingTheDefaultCarrierIsVetoedByTheCompany() throws Exception
    {
        // DBManager.delete fires the table's trigger after the DELETE, and a hook's non-zero
        // answer becomes an SQLException; the reply is 201 and row 1 is still there.
        EVEvent refused = fixture.call(CarrierModule.MODULE_NAME, "deleteCarrier", CarrierModule.KEY_ID, 1);
        assertEquals(201, refused.getMessageType());
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM Carrier WHERE id = 1"));

        // Commits at once, so that carrier 50 exists before the delete job runs and is not removed
        // by a rollback on the shared connection.
        fixture.dbm.execute("INSERT INTO Carrier (id, name) VALUES (?, ?)", 50, "Courier");
        fixture.dbm.commit();
        assertEquals(102, fixture.call(CarrierModule.MODULE_NAME, "deleteCarrier", CarrierModule.KEY_ID, 50)
                .getMessageType());
        // A query that finds no row gives null here, unlike the COUNT(*) queries above, which give
        // 0.
        assertNull(fixture.value(Integer.class, "SELECT id FROM Carrier WHERE id = 50"));
    }
}
