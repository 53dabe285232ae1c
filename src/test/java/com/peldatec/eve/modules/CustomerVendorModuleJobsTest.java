/*
 * Drives the customer and vendor modules through one shared fixture: the new-customer and
 * new-vendor wizards run client-side and send their saves, while direct requests stand in for the
 * edit screens. Results are checked both in the replies and by querying the tables. ok and error
 * assert the kind of reply; newCustomer and newVendor run a minimal wizard and return its ID;
 * customer and vendor reload a record by ID; customFields and customValue write and read a named
 * custom field. Rows made by earlier tests stay, so every test uses its own names.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.sales.CustomerSearch;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.data.customer.NewCustomerManager;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.vendor.NewVendorManager;
import com.peldatec.common.data.vendorpart.VendorPartHelper;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Customer and Vendor modules, run as the client runs them: the new-customer and
 * new-vendor wizards (NewCustomerManager, NewVendorManager) and the requests of the edit screens.
 */
class CustomerVendorModuleJobsTest
{
    /**
     * Shared by every test for the class's whole run; started in start and closed in stop.
     */
    private static ServerFixture fixture;

    /** A hook that refuses every vendor delete while it is registered. */
    public static class VetoHook
    {
        /**
         * The broadcaster is given this method by its name, "refuse", in both the register and the
         * unregister calls, so renaming it means changing both; the event is ignored.
         */
        public int refuse(EVEvent event)
        {
            return 1;
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("customervendorjobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }

    // ------------------------------------------------------------------------------ helpers

    private static EVEvent ok(EVEvent reply)
    {
        // Accepts either of the two success types, since some handlers answer with a response and
        // others with list data; on failure the reply's errorMessage becomes the assertion
        // message.
        assertTrue(reply.getMessageType() == MesgConst.MESG_RESPONSE || reply.getMessageType() == MesgConst.MESG_LIST_DATA, reply.getString("errorMessage"));
        return reply;
    }

    private static String error(EVEvent reply)
    {
        // Failure replies must have type 201; the error text is returned for the test to match.
        assertEquals(201, reply.getMessageType());
        return reply.getString("errorMessage");
    }


    private static void execute(String sql, Object... params) throws Exception
    {
        // Each statement is committed at once, so rows written here are settled before the next
        // request is sent.
        fixture.dbm.execute(sql, params);
        fixture.dbm.commit();
    }

    /** The table's text custom field of that name (defined here if it is new), holding the value. */
    private static ArrayList<CustomFieldDTO> customFields(int tableID, String name, String value) throws Exception
    {
        // The field is defined only when the table has none of that name, so later calls for the
        // same name, like "Tier" in the vendor search, reuse one definition.
        if (fixture.value("SELECT count(*) FROM CustomField WHERE tableID = ? AND name = ?", tableID, name) == 0) {
            execute("INSERT INTO CustomField (name, tableID, customFieldTypeID, sortOrder) VALUES (?, ?, 10, 1)", name, tableID);
        }
        ArrayList<CustomFieldDTO> fields = new ArrayList<CustomFieldDTO>();
        // The table's definitions are fetched from the custom field module; only those of that
        // name are kept, each with its info set to the value.
        for (Object field : (ArrayList<?>) ok(fixture.call("Custom Field", "getCustomFieldDTOs", "tableID", tableID)).getObject("customFieldDefs")) {
            if (((CustomFieldDTO) field).getName().equals(name)) {
                ((CustomFieldDTO) field).setInfo(value);
                fields.add((CustomFieldDTO) field);
            }
        }
        return fields;
    }

    private static String customValue(int tableID, int recordID, String name) throws Exception
    {
        // Reads the stored value through CustomFieldView joined to its definition; only the first
        // row counts, and null means no value is stored.
        ResultSet rs = fixture.dbm.select("SELECT v.info FROM CustomFieldView v JOIN CustomField f ON f.id = v.cfID"
                + " WHERE f.tableID = ? AND v.recordID = ? AND f.name = ?", tableID, recordID, name);
        String value = rs.next() ? rs.getString(1) : null;
        // Closing the statement also releases the result set.
        rs.getStatement().close();
        return value;
    }

    private static int newCustomer(String name, int parentID)
    {
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName(name);
        // A parent ID of 0 makes a top-level customer; any other value makes a job under that
        // customer.
        wizard.getCustomer().setParentID(parentID);
        wizard.onFinish();
        return wizard.getID();
    }

    private static int newVendor(String name)
    {
        NewVendorManager wizard = new NewVendorManager(fixture.client, null);
        wizard.getVendor().setName(name);
        // Ship terms are set because the vendor save rejects 0, as the name and ship-terms test
        // shows.
        wizard.getVendor().setDefaultShipTermsID(10);
        wizard.onFinish();
        return wizard.getID();
    }

    private static CustomerRecord customer(int customerID)
    {
        // The details reply holds the record core under "customer", which is wrapped in a fresh
        // CustomerRecord; the request key "customer ID" contains a space.
        return new CustomerRecord((RecordCore) ok(fixture.call("Customer", "getCustomerDetails", "customer ID", customerID)).getObject("customer"));
    }

    private static VendorRecord vendor(int vendorID)
    {
        return new VendorRecord((RecordCore) ok(fixture.call("Vendor", "getVendorDetails", "vendor ID", vendorID)).getObject("vendor"));
    }

    private static int groupID(String name)
    {
        // Matches the group list by display text; 0 means no such group, which the rename and
        // delete test relies on.
        for (Object item : (ArrayList<?>) ok(fixture.call("Customer", "getGroupList", "objectID", CustomerModule.SOURCE_GROUP_LIST)).getObject("repositoryData")) {
            if (item.toString().equals(name)) {
                return ((DefaultListItem) item).getID();
            }
        }
        return 0;
    }

    /** Sends a group request that answers nothing on success, then waits for a later reply. */
    private static void sendGroupRequest(String handler, Object value)
    {
        EVEvent request = fixture.client.createRequest("Customer", handler);
        request.addObject("account groups", value);
        // No reply is awaited here; the test learns the outcome only from a later call, such as
        // groupID, whose reply it does wait for.
        fixture.client.send(request);
    }

    private static RecordCore[] memo(String text)
    {
        MemoRecord memo = new MemoRecord();
        memo.setMemo(text);
        // A single memo, wrapped as the array of cores the update handlers take under
        // KeyConst.MEMOS.
        return new RecordCore[] {memo.getCore()};
    }

    // ------------------------------------------------------------------------------ customers

    @Test
    void wizardSavesNewCustomerWithGroupAddressContactAndCustomField() throws Exception
    {
        // ID 0 asks for a new group; groupID then finds the ID the server gave it.
        sendGroupRequest("accountGroupUpdate", new DefaultListItem(0, "Retail"));
        int retail = groupID("Retail");
        assertTrue(retail > 0);
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName("Avon Tools");
        ArrayList groups = new ArrayList();
        groups.add(new DefaultListItem(retail, "Retail"));
        wizard.setGroups(groups);
        wizard.setCustomFields(customFields(CustomerRecord.TABLE_ID, "Region", "North"));
        AddressInformation contact = new AddressInformation();
        contact.setName("Ann Avon");
        contact.setType(AddressInformationTypeConst.MAIN);
        contact.setDefaultFlag(true);
        // The contact goes into the default address's information list, flagged as the default
        // main contact.
        wizard.getDefaultAddress().getAddressInformationList().add(contact);
        wizard.getDefaultAddress().setCity("Leeds");
        // With a blank number and no parent, this throws only if the name is taken, as the
        // uniqueness test shows.
        wizard.checkNameUnique("Avon Tools", "", 0);
        wizard.onFinishInCustomer();

        int id = wizard.getID();
        assertTrue(id > 0);
        CustomerRecord saved = customer(id);
        // The number was left blank, so the saved number equals the account ID as text.
        assertEquals(String.valueOf(saved.getAccountID()), saved.getNumber(), "a blank number is the account ID");
        assertTrue(saved.isActiveFlag());
        assertEquals("admin", saved.getCore().getValue("lastChangedUser"));
        assertEquals(1, fixture.value("SELECT count(*) FROM AccountGroupRelation WHERE accountID = ? AND groupID = ?", saved.getAccountID(), retail));
        assertEquals("North", customValue(CustomerRecord.TABLE_ID, id, "Region"));
        assertEquals(1, fixture.value("SELECT count(*) FROM Address WHERE accountID = ? AND city = 'Leeds'", saved.getAccountID()));

        // A job of the new customer takes its parent's groups in the wizard.
        NewCustomerManager job = new NewCustomerManager(fixture.client);
        // A second wizard given only a parent ID: addParentGroups copies that parent's groups, so
        // its list is exactly the one group.
        job.getCustomer().setParentID(id);
        job.addParentGroups();
        assertEquals(List.of("Retail"), job.getGroups().stream().map(Object::toString).toList());
    }

    @Test
    void loadCustomerAddressesAndMainContact() throws Exception
    {
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName("Bede Bakery");
        AddressInformation contact = new AddressInformation();
        contact.setName("Bea Bede");
        contact.setType(AddressInformationTypeConst.MAIN);
        contact.setDefaultFlag(true);
        wizard.getDefaultAddress().getAddressInformationList().add(contact);
        wizard.onFinish();
        int id = wizard.getID();

        // Looked up by ID, the customer has one address, the default one made by the wizard.
        EVEvent byID = ok(fixture.call("Customer", "getCustomerDetails", "customer ID", id));
        assertEquals(1, ((ArrayList<?>) byID.getObject(KeyConst.ADDRESS)).size());
        EVEvent byName = ok(fixture.call("Customer", "getCustomerDetails", "name", "Bede Bakery"));
        assertEquals(id, ((RecordCore) byName.getObject("customer")).getID());
        // getCustomerObject returns a Customer object, not a record core.
        assertEquals("Bede Bakery", ((Customer) ok(fixture.call("Customer", "getCustomerObject", "customer ID", id)).getObject("customer")).getName());
        assertEquals(1, ((ArrayList<?>) ok(fixture.call("Customer", "getCustomerAddresses", "customer ID", id)).getObject(KeyConst.ADDRESS)).size());
        // This key gives Address objects, and the only one must carry the default flag.
        List<?> addresses = (List<?>) ok(fixture.call("Customer", "getCustomerAddressesObjects", "customer ID", id)).getObject(KeyConst.ADDRESS_LIST);
        assertTrue(((Address) addresses.get(0)).isDefaultFlag());
        assertEquals("Bea Bede", ok(fixture.call("Customer", "getMainContact", "customer ID", id)).getString("mainContact"));
        // An unknown name gives an error whose text contains "not found".
        assertTrue(error(fixture.call("Customer", "getCustomerDetails", "name", "Nobody")).contains("not found"));
    }

    @Test
    void editCustomerSavesMemoCustomFieldGroupRemovalAndInactivatesJobs() throws Exception
    {
        sendGroupRequest("accountGroupUpdate", new DefaultListItem(0, "Trade"));
        int trade = groupID("Trade");
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName("Cole Cars");
        ArrayList groups = new ArrayList();
        groups.add(new DefaultListItem(trade, "Trade"));
        wizard.setGroups(groups);
        wizard.onFinish();
        int id = wizard.getID();
        // A job under a top-level customer has job depth 2.
        int job = newCustomer("Cole Cars Service", id);
        assertEquals(2, customer(job).getJobDepth());

        EVEvent details = ok(fixture.call("Customer", "getCustomerDetails", "customer ID", id));
        CustomerRecord edited = new CustomerRecord((RecordCore) details.getObject("customer"));
        edited.setName("Cole Cars Ltd");
        edited.setActiveFlag(false);
        // The update sends back the details' own address list, the details' groups under the key
        // "group list", a memo and the Fleet custom field.
        EVEvent reply = ok(fixture.call("Customer", "updateCustomer", "customer", edited.getCore(),
                KeyConst.ADDRESS, details.getObject(KeyConst.ADDRESS), "group list", details.getObject("account groups"),
                KeyConst.MEMOS, memo("Called about brakes"), "customFields", customFields(CustomerRecord.TABLE_ID, "Fleet", "12")));

        assertEquals("Cole Cars Ltd", ((RecordCore) reply.getObject("customer")).getValue("name"));
        // After this update the customer has no group relations, which is the group removal this
        // test expects.
        assertEquals(0, fixture.value("SELECT count(*) FROM AccountGroupRelation WHERE accountID = ?", edited.getAccountID()));
        assertEquals(1, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ? AND memo = 'Called about brakes'", CustomerRecord.TABLE_ID, id));
        assertEquals("12", customValue(CustomerRecord.TABLE_ID, id, "Fleet"));
        // The job is reloaded after its parent was made inactive.
        assertFalse(customer(job).isActiveFlag(), "the jobs of an inactive customer are inactive");
    }

    @Test
    void searchCustomersAndTheCachedList() throws Exception
    {
        int parent = newCustomer("Dale Dairy", 0);
        int job = newCustomer("Dale Dairy North", parent);
        int other = newCustomer("Dale Depot", 0);
        // The third customer is made inactive directly in the table, bypassing the module.
        execute("UPDATE Customer SET activeFlag = 0 WHERE id = ?", other);

        // A lower-case part of the name matches both the parent and its job, so the name match
        // ignores case.
        EVEvent reply = ok(fixture.call("Customer", "getCustomerList", "name", "dale dairy", "Show Active", true,
                KeyConst.RECORD_COUNT, 50, KeyConst.START_INDEX, 0));
        assertEquals(2, reply.getInt(KeyConst.RESULT_COUNT));
        ArrayList<CustomerSearch> found = (ArrayList<CustomerSearch>) reply.getObject(KeyConst.SEARCH_RESULTS);
        // Each search result carries its parent's name, here the parent created first.
        assertEquals("Dale Dairy", found.stream().filter(c -> c.getId() == job).findFirst().get().getParentName());
        EVEvent inactive = ok(fixture.call("Customer", "getCustomerList", "name", "Dale", "Show Inactive", true,
                KeyConst.RECORD_COUNT, 50, KeyConst.START_INDEX, 0));
        // Show Inactive alone gives just the one inactive customer, out of every customer matching
        // "Dale".
        assertEquals(1, inactive.getInt(KeyConst.RESULT_COUNT));
        EVEvent related = ok(fixture.call("Customer", "getCustomerList", "name", "Dale Dairy", "Show Related", true,
                KeyConst.RECORD_COUNT, 1, KeyConst.START_INDEX, 0));
        // The page size is 1, yet the parent's job comes back as well.
        assertEquals(2, ((ArrayList<?>) related.getObject(KeyConst.SEARCH_RESULTS)).size(), "the first page and its customer's job");

        // The module's whole-list cache already holds the new job under its name.
        ArrayList<CustomerSearch> cached = (ArrayList<CustomerSearch>) ok(fixture.call("Customer", "getListCustomers")).getObject("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(c -> c.getId() == job && c.getName().equals("Dale Dairy North")));
        assertTrue(fixture.client.getLists().getFullList(CustomerModule.LIST_CUSTOMERS).stream()
                .anyMatch(c -> ((CustomerSearch) c).getId() == job), "the save's broadcast reached the client's lists");
    }

    @Test
    void customerNamesAndNumbersAreUnique() throws Exception
    {
        int id = newCustomer("Eden Electric", 0);
        String number = customer(id).getNumber();
        newVendor("Eden Supplies");
        EVEvent check = ok(fixture.call("Customer", "customerExists", "name", "Eden Electric", "customerNumber", number, "customerParent", 0));
        assertFalse(check.getBoolean("nameIsUnique"));
        assertFalse(check.getBoolean("numberIsUnique"));
        assertTrue(check.getBoolean("jobDepthUnderLimit"));
        // Customer names are checked against vendor names too.
        assertFalse(ok(fixture.call("Customer", "customerExists", "name", "Eden Supplies", "customerNumber", "", "customerParent", 0)).getBoolean("nameIsUnique"),
                "a vendor's name is taken");
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        // Both a taken name and a taken number make the wizard's check throw.
        assertThrows(Exception.class, () -> wizard.checkNameUnique("Eden Electric", "E-new", 0));
        assertThrows(Exception.class, () -> wizard.checkNameUnique("Eden New", number, 0));

        // The same name under another parent is free; a job may not lie deeper than five levels.
        assertTrue(newCustomer("Eden Electric", id) > 0);
        int parent = id;
        // id is at depth 1; each pass adds a level under the previous, so parent ends at depth 5
        // and a sixth level would exceed the limit.
        for (int depth = 2; depth <= 5; depth++) {
            parent = newCustomer("Eden Level " + depth, parent);
        }
        assertFalse(ok(fixture.call("Customer", "customerExists", "name", "Eden Level 6", "customerNumber", "", "customerParent", parent)).getBoolean("jobDepthUnderLimit"));

        CustomerRecord other = customer(newCustomer("Eden Other", 0));
        other.setName("Eden Electric");
        // The update handler applies the same rules as the wizard: taken name, taken number, then
        // blank name.
        assertTrue(error(fixture.call("Customer", "updateCustomer", "customer", other.getCore())).contains("unique"));
        other.setName("Eden Other");
        other.setNumber(number);
        assertTrue(error(fixture.call("Customer", "updateCustomer", "customer", other.getCore())).contains("Number must be unique"));
        other.setName("");
        // The number is still taken, yet only the blank-name message is returned, so the blank
        // name is reported ahead of the duplicate number.
        assertEquals("Name cannot be blank", error(fixture.call("Customer", "updateCustomer", "customer", other.getCore())));
    }

    @Test
    void customerDeleteVetoedBySalesOrderRollsBackThenDeletes() throws Exception
    {
        sendGroupRequest("accountGroupUpdate", new DefaultListItem(0, "Export"));
        ArrayList groups = new ArrayList();
        groups.add(new DefaultListItem(groupID("Export"), "Export"));
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName("Fern Foods");
        wizard.setGroups(groups);
        wizard.onFinish();
        int id = wizard.getID();
        int accountID = customer(id).getAccountID();
        CustomerRecord loaded = customer(id);
        // The memo is added through an update so the failed delete below has a memo row to keep.
        ok(fixture.call("Customer", "updateCustomer", "customer", loaded.getCore(), KeyConst.MEMOS, memo("Keep")));
        execute("INSERT INTO SO (num, customerID) VALUES (?, ?)", "CV-1", id);

        // The sales order row makes the delete fail with error code 12, and the customer, its memo
        // and its group relation all stay, so the delete's steps are rolled back together.
        assertEquals(12, fixture.call("Customer", "deleteCustomer", "customer ID", id).getInt("errorCode"));
        assertEquals(1, fixture.value("SELECT count(*) FROM Customer WHERE id = ?", id));
        assertEquals(1, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ?", CustomerRecord.TABLE_ID, id));
        assertEquals(1, fixture.value("SELECT count(*) FROM AccountGroupRelation WHERE accountID = ?", accountID));

        execute("DELETE FROM SO WHERE num = ?", "CV-1");
        // Once the order is gone the same delete succeeds and removes the customer, its account,
        // memos and group relations, and drops it from the cached list.
        ok(fixture.call("Customer", "deleteCustomer", "customer ID", id));
        assertEquals(0, fixture.value("SELECT count(*) FROM Customer WHERE id = ?", id));
        assertEquals(0, fixture.value("SELECT count(*) FROM Account WHERE id = ?", accountID));
        assertEquals(0, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ?", CustomerRecord.TABLE_ID, id));
        assertEquals(0, fixture.value("SELECT count(*) FROM AccountGroupRelation WHERE accountID = ?", accountID));
        ArrayList<CustomerSearch> cached = (ArrayList<CustomerSearch>) ok(fixture.call("Customer", "getListCustomers")).getObject("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(c -> c.getId() == id));
    }

    @Test
    void customerGroupRenameAndDelete() throws Exception
    {
        sendGroupRequest("accountGroupUpdate", new DefaultListItem(0, "Gold"));
        int gold = groupID("Gold");
        // An existing ID with a new name renames the group: the same ID is now found under the new
        // name and the old name is gone.
        sendGroupRequest("accountGroupUpdate", new DefaultListItem(gold, "Platinum"));
        assertEquals(gold, groupID("Platinum"));
        assertEquals(0, groupID("Gold"));
        ArrayList groups = new ArrayList();
        groups.add(new DefaultListItem(gold, "Platinum"));
        NewCustomerManager wizard = new NewCustomerManager(fixture.client);
        wizard.getCustomer().setName("Gale Garden");
        wizard.setGroups(groups);
        wizard.onFinish();

        // The delete takes the group's ID under the same "account groups" key and also removes the
        // relation of the customer just saved in it.
        sendGroupRequest("accountGroupDelete", Integer.valueOf(gold));
        assertEquals(0, groupID("Platinum"));
        assertEquals(0, fixture.value("SELECT count(*) FROM AccountGroupRelation WHERE groupID = ?", gold));
    }

    @Test
    void termsAndCarriersInUseByCustomersOrVendorsAreKept() throws Exception
    {
        CustomerRecord customer = customer(newCustomer("Hale Hardware", 0));
        VendorRecord vendor = vendor(newVendor("Hale Haulage"));
        // Terms and carriers are inserted directly; the two "Net" terms and both carriers are then
        // put into use, the third term is not.
        for (String name : new String[] {"Net 10", "Net 20", "Net 30"}) {
            execute("INSERT INTO PaymentTerms (name) VALUES (?)", name);
        }
        for (String name : new String[] {"Road", "Rail"}) {
            execute("INSERT INTO Carrier (name) VALUES (?)", name);
        }
        int net10 = fixture.value("SELECT id FROM PaymentTerms WHERE name = 'Net 10'");
        int net20 = fixture.value("SELECT id FROM PaymentTerms WHERE name = 'Net 20'");
        int road = fixture.value("SELECT id FROM Carrier WHERE name = 'Road'");
        int rail = fixture.value("SELECT id FROM Carrier WHERE name = 'Rail'");
        customer.setDefaultPaymentTermsID(net10);
        // The customer's default carrier is set through the core under the key "defaultCarrierID".
        customer.getCore().setValue("defaultCarrierID", road);
        ok(fixture.call("Customer", "updateCustomer", "customer", customer.getCore()));
        vendor.setDefaultPaymentTermsID(net20);
        vendor.setDefaultCarrierID(rail);
        ok(fixture.call("Vendor", "updateVendor", "vendor", vendor.getCore()));

        // Each term or carrier in use by either a customer or a vendor is refused.
        error(fixture.call("Payment Terms", "deleteTerms", "id", net10));
        error(fixture.call("Payment Terms", "deleteTerms", "id", net20));
        error(fixture.call("Carrier", "deleteCarrier", "ID", road));
        error(fixture.call("Carrier", "deleteCarrier", "ID", rail));
        // The unused third term deletes, leaving the two in use.
        ok(fixture.call("Payment Terms", "deleteTerms", "id", fixture.value("SELECT id FROM PaymentTerms WHERE name = 'Net 30'")));
        assertEquals(2, fixture.value("SELECT count(*) FROM PaymentTerms WHERE name LIKE 'Net %'"));
    }

    // ------------------------------------------------------------------------------ vendors

    @Test
    void wizardSavesNewVendorWithAddressAndCustomField() throws Exception
    {
        NewVendorManager wizard = new NewVendorManager(fixture.client, null);
        // Before the save the name is free; once saved, the same check answers false.
        assertTrue(wizard.isNameUnique("Iris Imports"));
        wizard.getVendor().setName("Iris Imports");
        wizard.getVendor().setDefaultShipTermsID(20);
        wizard.getAddress().setCity("York");
        wizard.setCustomFields(customFields(VendorRecord.TABLE_ID, "Rating", "A"));
        wizard.onFinishInVendor();

        int id = wizard.getID();
        assertTrue(id > 0);
        assertFalse(wizard.isNameUnique("Iris Imports"));
        VendorRecord saved = vendor(id);
        assertTrue(saved.isActiveFlag());
        assertEquals(20, saved.getDefaultShipTermsID());
        assertEquals("A", customValue(VendorRecord.TABLE_ID, id, "Rating"));
        assertEquals(1, fixture.value("SELECT count(*) FROM Address WHERE accountID = ? AND city = 'York'", saved.getAccountID()));
    }

    @Test
    void editVendorSavesPartsCostRulesMemoAndLoadsThemByIdOrName() throws Exception
    {
        int id = newVendor("Jade Joinery");
        EVEvent details = ok(fixture.call("Vendor", "getVendorDetails", "vendor ID", id));
        VendorPartsRecord part = new VendorPartsRecord();
        part.setPartID(501);
        part.setVendorPartNumber("JJ-501");
        part.setLastCost(new Money(4.5));
        part.setUOMID(1);
        part.setDefaultFlag(true);
        ArrayList<VendorPartHelper> parts = new ArrayList<VendorPartHelper>();
        parts.add(new VendorPartHelper(part));
        VendorCostRuleRecord rule = new VendorCostRuleRecord();
        rule.setName("Ten or more");
        rule.setPartID(501);
        rule.setQty(new Quantity(10));
        rule.setUnitCost(new Money(4));
        ArrayList<VendorCostRule> rules = new ArrayList<VendorCostRule>();
        rules.add(new VendorCostRule(rule));
        // Parts go in as VendorPartHelper objects and cost rules as VendorCostRule objects, beside
        // the vendor, its address list and a memo.
        EVEvent reply = ok(fixture.call("Vendor", "updateVendor", "vendor", details.getObject("vendor"),
                KeyConst.ADDRESS, details.getObject(KeyConst.ADDRESS), KeyConst.MEMOS, memo("Slow to ship"),
                "vendor part list", parts, "vendorCostRules", rules));
        assertEquals("JJ-501", ((ArrayList<VendorPartHelper>) reply.getObject("vendor part list")).get(0).getVendorPartNum());
        assertEquals(1, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ?", VendorRecord.TABLE_ID, id));

        // Loading by ID and by name must both return the part, the cost rule and the memo.
        for (EVEvent loaded : new EVEvent[] {fixture.call("Vendor", "getVendorDetails", "vendor ID", id),
                fixture.call("Vendor", "getVendorDetails", "name", "Jade Joinery")}) {
            ok(loaded);
            assertEquals(1, ((ArrayList<?>) loaded.getObject("vendor part list")).size());
            assertEquals("Ten or more", ((ArrayList<VendorCostRule>) loaded.getObject("vendorCostRules")).get(0).getName());
            assertEquals(1, ((ArrayList<?>) loaded.getObject(KeyConst.MEMO_LIST)).size());
        }
        assertEquals(1, ((ArrayList<?>) ok(fixture.call("Vendor", "getVendorAddresses", "vendor ID", id)).getObject(KeyConst.ADDRESS)).size());
        assertEquals(1, ((ArrayList<?>) ok(fixture.call("Vendor", "getVendorAddressesObjects", "vendor ID", id)).getObject(KeyConst.ADDRESS_LIST)).size());

        // The part marked for delete and the rule left out are removed.
        details = ok(fixture.call("Vendor", "getVendorDetails", "vendor ID", id));
        parts = (ArrayList<VendorPartHelper>) details.getObject("vendor part list");
        // A part is removed only when its helper is marked for deletion, while a cost rule is
        // removed by leaving it out of the list sent.
        parts.get(0).setShouldDelete(true);
        ok(fixture.call("Vendor", "updateVendor", "vendor", details.getObject("vendor"), "vendor part list", parts,
                "vendorCostRules", new ArrayList<VendorCostRule>()));
        assertEquals(0, fixture.value("SELECT count(*) FROM VendorParts WHERE vendorID = ?", id));
        assertEquals(0, fixture.value("SELECT count(*) FROM VendorCostRule WHERE vendorID = ?", id));
    }

    @Test
    void vendorSaveChecksNameShipTermsAndTheDateLastModified() throws Exception
    {
        newCustomer("Kite Kitchens", 0);
        newVendor("Kite Kilns");
        VendorRecord vendor = vendor(newVendor("Kite Keys"));
        // Vendor names are checked against customer names too.
        assertFalse(ok(fixture.call("Vendor", "vendorExists", "name", "Kite Kitchens")).getBoolean("isUnique"), "a customer's name is taken");
        vendor.setName("Kite Kilns");
        assertTrue(error(fixture.call("Vendor", "updateVendor", "vendor", vendor.getCore())).contains("unique"));
        vendor.setName("Kite Kitchens");
        assertTrue(error(fixture.call("Vendor", "updateVendor", "vendor", vendor.getCore())).contains("unique"));
        vendor.setName("Kite Keys");
        vendor.setDefaultShipTermsID(0);
        // Ship terms of 0 are refused with this exact message.
        assertEquals("You must select a default Shipping Term", error(fixture.call("Vendor", "updateVendor", "vendor", vendor.getCore())));
        vendor.setDefaultShipTermsID(10);

        // Changed elsewhere (as the accounting import does) after the client loaded it.
        execute("UPDATE Vendor SET dateLastModified = ? WHERE id = ?", Timestamp.valueOf("2024-05-01 10:00:00"), vendor.getID());
        vendor.setActiveFlag(false);
        // The stale save is refused and the active flag stays as it was; a freshly loaded copy
        // then saves.
        assertEquals("Record is out of Date, Please reload", error(fixture.call("Vendor", "updateVendor", "vendor", vendor.getCore())));
        assertTrue(vendor(vendor.getID()).isActiveFlag());
        VendorRecord reloaded = vendor(vendor.getID());
        reloaded.setActiveFlag(false);
        ok(fixture.call("Vendor", "updateVendor", "vendor", reloaded.getCore()));
        assertFalse(vendor(vendor.getID()).isActiveFlag());
    }

    @Test
    void searchVendorsAndTheCachedList() throws Exception
    {
        NewVendorManager wizard = new NewVendorManager(fixture.client, null);
        wizard.getVendor().setName("Lark Lumber");
        wizard.getVendor().setDefaultShipTermsID(10);
        // customFields defines Tier if needed and gives this vendor the value "Gold".
        wizard.setCustomFields(customFields(VendorRecord.TABLE_ID, "Tier", "Gold"));
        wizard.onFinish();
        int lark = wizard.getID();
        VendorRecord inactive = vendor(newVendor("Lark Lighting"));
        inactive.setActiveFlag(false);
        ok(fixture.call("Vendor", "updateVendor", "vendor", inactive.getCore()));

        EVEvent active = ok(fixture.call("Vendor", "getVendorList", "name", "lark", "Show Active", true,
                KeyConst.RECORD_COUNT, 50, KeyConst.START_INDEX, 0));
        assertEquals(1, active.getInt(KeyConst.RESULT_COUNT));
        assertEquals(lark, ((ArrayList<VendorSearch>) active.getObject(KeyConst.SEARCH_RESULTS)).get(0).getId());
        // The same helper builds a filter whose value is a lower-case part, "gol", which still
        // finds the first vendor.
        EVEvent gold = ok(fixture.call("Vendor", "getVendorList", "customFields", customFields(VendorRecord.TABLE_ID, "Tier", "gol"),
                KeyConst.RECORD_COUNT, 50, KeyConst.START_INDEX, 0));
        assertEquals(List.of(lark), ((ArrayList<VendorSearch>) gold.getObject(KeyConst.SEARCH_RESULTS)).stream().map(VendorSearch::getId).toList());
        // Without the active or inactive flags both vendors match, and the result count is 2 even
        // though the page holds only one.
        EVEvent all = ok(fixture.call("Vendor", "getVendorList", "name", "lark", KeyConst.RECORD_COUNT, 1, KeyConst.START_INDEX, 0));
        assertEquals(2, all.getInt(KeyConst.RESULT_COUNT), "a full page counts every match");
        ArrayList<VendorSearch> cached = (ArrayList<VendorSearch>) ok(fixture.call("Vendor", "getListVendors")).getObject("FBD_WholeList");
        // The cached whole list keeps inactive vendors, flagged as not active.
        assertTrue(cached.stream().anyMatch(v -> v.getId() == inactive.getID() && !v.isActive()));
        assertTrue(fixture.client.getLists().getFullList(VendorModule.LIST_VENDORS).stream()
                .anyMatch(v -> ((VendorSearch) v).getId() == lark), "the save's broadcast reached the client's lists");
    }

    @Test
    void vendorDeleteVetoedByHookRollsBackThenDeletes() throws Exception
    {
        int id = newVendor("Moss Metals");
        EVEvent details = ok(fixture.call("Vendor", "getVendorDetails", "vendor ID", id));
        VendorPartsRecord part = new VendorPartsRecord();
        part.setPartID(601);
        ArrayList<VendorPartHelper> parts = new ArrayList<VendorPartHelper>();
        parts.add(new VendorPartHelper(part));
        ok(fixture.call("Vendor", "updateVendor", "vendor", details.getObject("vendor"), KeyConst.MEMOS, memo("Note"),
                "vendor part list", parts));
        int accountID = vendor(id).getAccountID();

        VetoHook hook = new VetoHook();
        fixture.dbm.getBroadcaster().registerHook(VendorModule.TRIGGER_DELETE_PRE, hook, "refuse");
        try {
            // With the hook registered the delete fails with error code 12, and the vendor's memo
            // and part rows stay.
            assertEquals(12, fixture.call("Vendor", "deleteVendor", "vendor ID", id).getInt("errorCode"));
        }
        finally {
            // Unregistered in finally, so a failed assertion cannot leave the hook refusing the
            // retry below or deletes in later tests.
            fixture.dbm.getBroadcaster().unregisterHook(VendorModule.TRIGGER_DELETE_PRE, hook, "refuse");
        }
        assertEquals(1, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ?", VendorRecord.TABLE_ID, id));
        assertEquals(1, fixture.value("SELECT count(*) FROM VendorParts WHERE vendorID = ?", id));

        // With the hook gone, the delete removes the vendor, its account, memo and parts, and
        // drops it from the cached list.
        ok(fixture.call("Vendor", "deleteVendor", "vendor ID", id));
        assertEquals(0, fixture.value("SELECT count(*) FROM Vendor WHERE id = ?", id));
        assertEquals(0, fixture.value("SELECT count(*) FROM Account WHERE id = ?", accountID));
        assertEquals(0, fixture.value("SELECT count(*) FROM Memo WHERE tableID = ? AND recordID = ?", VendorRecord.TABLE_ID, id));
        assertEquals(0, fixture.value("SELECT count(*) FROM VendorParts WHERE vendorID = ?", id));
        ArrayList<VendorSearch> cached = (ArrayList<VendorSearch>) ok(fixture.call("Vendor", "getListVendors")).getObject("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(v -> v.getId() == id));
    }

    @Test
    void saveOneVendorEntryOfAPart() throws Exception
    {
        int id = newVendor("Nash Nails");
        VendorPartsRecord part = new VendorPartsRecord();
        part.setVendorID(id);
        part.setVendorPartNumber("NN-7");
        part.setLastCost(new Money(2));
        part.setUOMID(1);
        // The part ID goes as its own key, while the vendor entry travels as a VendorPartHelper.
        ok(fixture.call("Vendor", "saveVendorPart", "partID", 701, "vendor", new VendorPartHelper(part)));
        assertEquals(1, fixture.value("SELECT count(*) FROM VendorParts WHERE vendorID = ? AND partID = 701 AND vendorPartNumber = 'NN-7'", id));

        // Saving an entry that was deleted meanwhile is reported as a failure.
        part.setID(fixture.value("SELECT id FROM VendorParts WHERE vendorID = ?", id));
        VendorPartHelper deletion = new VendorPartHelper(part);
        deletion.setShouldDelete(true);
        ok(fixture.call("Vendor", "saveVendorPart", "partID", 701, "vendor", deletion));
        // Once the row is deleted, saving it again by its old ID is answered with 201.
        assertEquals(201, fixture.call("Vendor", "saveVendorPart", "partID", 701, "vendor", new VendorPartHelper(part)).getMessageType());
    }

    @Test
    void issuedPurchaseOrderUpdatesTheVendorPartPrice() throws Exception
    {
        int id = newVendor("Oak Oils");
        // The order and its two lines are inserted directly; only the first line's part, 801, is
        // checked afterwards.
        execute("INSERT INTO PO (num, vendorID, statusID) VALUES (?, ?, 20)", "CV-PO-1", id);
        int poID = fixture.value("SELECT id FROM PO WHERE num = 'CV-PO-1'");
        execute("INSERT INTO POItem (POID, partID, vendorPartNum, unitCost, UOMID, statusID) VALUES (?, 801, 'OO-1', 7.25, 1, 10)", poID);
        execute("INSERT INTO POItem (POID, partID, vendorPartNum, unitCost, UOMID, statusID) VALUES (?, 802, 'OO-2', 1, 1, 10)", poID);
        int second = fixture.value("SELECT id FROM POItem WHERE partID = 802");

        // Deleting a line saves the order, whose change reaches the vendor module.
        ok(fixture.call("Purchase Order", "deletePOItem", "poItemID", second));
        ResultSet rs = fixture.dbm.select("SELECT lastCost, vendorPartNumber FROM VendorParts WHERE vendorID = ? AND partID = 801", id);
        assertTrue(rs.next());
        // compareTo ignores scale, so a stored 7.2500 still equals 7.25.
        assertEquals(0, new java.math.BigDecimal("7.25").compareTo(rs.getBigDecimal(1)));
        assertEquals("OO-1", rs.getString(2));
        // Closing the statement releases the result set.
        rs.getStatement().close();
    }
}
