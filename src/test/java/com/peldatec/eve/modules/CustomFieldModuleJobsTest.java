/*
 * Runs the Custom Field module's jobs through the shared server fixture as a client would, and
 * checks the replies and the rows in the database. Definitions are saved through the update job by
 * the define helper, which returns every definition of the table so that named can pick one out.
 * One fixture serves all tests, so its database keeps each test's rows. Each test therefore works
 * on its own table ID and its own names. Customer values are written through the module bean, then
 * read back and searched through the Customer module.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.CustomList;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the Custom Field module, as a client runs them on the started server: definitions,
 * values of every type, the searches on them, and custom lists.
 */
class CustomFieldModuleJobsTest
{
    private static final String MODULE = CustomFieldModule.MODULE_NAME;

    /**
     * Started once before all tests and closed after them, so rows from one test are still there
     * for the next.
     */
    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("customfieldjobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }


    /** Saves a new definition through the update handler and gives the table's definitions. */
    @SuppressWarnings("unchecked")
    private static List<CustomFieldRecord> define(int tableID, String name, CustomFieldTypeConst type, int listID)
    {
        CustomFieldRecord field = new CustomFieldRecord();
        field.setDefaultValues();
        field.setName(name);
        field.setTableID(tableID);
        field.setCustomFieldTypeID(type.getId());
        // The list ID has no typed setter and is set through the core by column name; it is 0 for
        // every type except the list type.
        field.getCore().setValue("listID", listID);
        EVEvent reply = fixture.call(MODULE, "update", CustomFieldModule.KEY_RECORD, field.getCore(),
                CustomFieldModule.KEY_TABLE_ID, tableID);
        // The test expects 105 as the update job's reply, whether the definition is new or
        // changed.
        assertEquals(105, reply.getMessageType());
        // The reply holds all of the table's definitions, not only the saved one.
        return (List<CustomFieldRecord>) reply.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS);
    }

    /**
     * Finds the definition by the name stored in its core, one by one, and fails the calling test
     * when there is none.
     */
    private static CustomFieldRecord named(List<CustomFieldRecord> fields, String name)
    {
        for (CustomFieldRecord field : fields) {
            if (name.equals(field.getCore().getValue("name"))) {
                return field;
            }
        }
        throw new AssertionError("No definition " + name);
    }

    @Test
    @SuppressWarnings("unchecked")
    void definitionsAreListedAndFoundByName()
    {
        define(390, "Shelf", CustomFieldTypeConst.CFT_TEXT, 0);
        List<CustomFieldRecord> fields = define(390, "Bin", CustomFieldTypeConst.CFT_COUNT, 0);
        CustomFieldRecord bin = named(fields, "Bin");
        // Bin is made inactive so that the list jobs below give different counts: both definitions
        // without the filter, and only Shelf with the active-only flag.
        bin.setActiveFlag(false);
        assertEquals(105, fixture.call(MODULE, "update", CustomFieldModule.KEY_RECORD, bin.getCore(),
                CustomFieldModule.KEY_TABLE_ID, 390).getMessageType());

        EVEvent records = fixture.call(MODULE, "getCustomFieldsDTO", CustomFieldModule.KEY_TABLE_ID, 390);
        assertEquals(2, ((List<?>) records.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS)).size());
        EVEvent active = fixture.call(MODULE, "getCustomFieldDTOs", CustomFieldModule.KEY_TABLE_ID, 390,
                CustomFieldModule.KEY_ACTIVE_ONLY_FLAG, true);
        List<CustomFieldDTO> dtos = (List<CustomFieldDTO>) active.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS);
        assertEquals(1, dtos.size());
        assertEquals("Shelf", dtos.get(0).getName());
        EVEvent sapi = fixture.call(MODULE, "getCustomFields", CustomFieldModule.KEY_TABLE_ID, 390,
                CustomFieldModule.KEY_ACTIVE_ONLY_FLAG, false);
        // With the active-only flag false, this job also gives both definitions, as CustomField
        // objects under a different key.
        assertEquals(2, ((List<CustomField>) sapi.getObject(CustomFieldModule.KEY_CUSTOM_FIELDS)).size());

        EVEvent one = fixture.call(MODULE, "getCustomField", CustomFieldModule.KEY_CUSTOM_FIELD_NAME, "Bin",
                CustomFieldModule.KEY_TABLE_ID, 390);
        assertEquals(bin.getID(), ((CustomFieldRecord) one.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS)).getID());
        // An unknown name gets reply 201 instead of a definition.
        assertEquals(201, fixture.call(MODULE, "getCustomField", CustomFieldModule.KEY_CUSTOM_FIELD_NAME, "None",
                CustomFieldModule.KEY_TABLE_ID, 390).getMessageType());
    }

    @Test
    void theTypeChangesOnlyWhileNoValueUsesIt() throws Exception
    {
        CustomFieldRecord field = named(define(680, "Seal", CustomFieldTypeConst.CFT_TEXT, 0), "Seal");
        // This first change of type is accepted because no value row refers to the field yet.
        field.setCustomFieldTypeID(CustomFieldTypeConst.CFT_COUNT.getId());
        assertEquals(105, fixture.call(MODULE, "update", CustomFieldModule.KEY_RECORD, field.getCore(),
                CustomFieldModule.KEY_TABLE_ID, 680).getMessageType());

        // The value row is written with SQL, not through the module. The commit lets the next
        // update's check see it.
        fixture.dbm.execute("INSERT INTO CustomInteger (customFieldID, recordID, info) VALUES (?, ?, ?)",
                field.getID(), 1, 7);
        fixture.dbm.commit();
        field.setCustomFieldTypeID(CustomFieldTypeConst.CFT_TEXT.getId());
        assertEquals(201, fixture.call(MODULE, "update", CustomFieldModule.KEY_RECORD, field.getCore(),
                CustomFieldModule.KEY_TABLE_ID, 680).getMessageType());
        // The refused change leaves the stored type as COUNT.
        assertEquals(CustomFieldTypeConst.CFT_COUNT.getId(),
                fixture.value("SELECT customFieldTypeID FROM CustomField WHERE id = ?", field.getID()));
    }

    @Test
    void reorderingAndDeletingKeepTheSortOrdersClosed() throws Exception
    {
        define(550, "First", CustomFieldTypeConst.CFT_TEXT, 0);
        define(550, "Second", CustomFieldTypeConst.CFT_TEXT, 0);
        List<CustomFieldRecord> fields = define(550, "Third", CustomFieldTypeConst.CFT_TEXT, 0);
        // Moving Third up by one swaps it with Second: Third goes from 3 to 2 and Second from 2 to
        // 3.
        assertEquals(105, fixture.call(MODULE, "adjustSortOrder", CustomFieldModule.KEY_RECORD,
                named(fields, "Third").getCore(), CustomFieldModule.KEY_ADJUST_AMOUNT, -1).getMessageType());
        // These queries look up by name alone, so the names must not occur in any other test's
        // rows.
        assertEquals(2, fixture.value("SELECT sortOrder FROM CustomField WHERE name = 'Third'"));
        assertEquals(3, fixture.value("SELECT sortOrder FROM CustomField WHERE name = 'Second'"));

        EVEvent reply = fixture.call(MODULE, "delete", CustomFieldModule.KEY_RECORD, named(fields, "First").getCore(),
                CustomFieldModule.KEY_TABLE_ID, 550);
        assertEquals(105, reply.getMessageType());
        assertNull(fixture.value(Integer.class, "SELECT id FROM CustomField WHERE name = 'First'"));
        // Deleting First frees place 1, and both remaining fields move down by one, to 1 and 2.
        assertEquals(1, fixture.value("SELECT sortOrder FROM CustomField WHERE name = 'Third'"));
        assertEquals(2, fixture.value("SELECT sortOrder FROM CustomField WHERE name = 'Second'"));
    }

    /** The customers whose ids the search for the one filter gives. */
    @SuppressWarnings("unchecked")
    private static List<Integer> search(CustomFieldDTO filter)
    {
        ArrayList<CustomFieldDTO> filters = new ArrayList<CustomFieldDTO>();
        filters.add(filter);
        // Asks for at most 50 customers, starting at the first. On failure the reply's message is
        // shown.
        EVEvent reply = fixture.call(CustomerModule.MODULE_NAME, "getCustomerList", "customFields", filters,
                KeyConst.RECORD_COUNT, 50, KeyConst.START_INDEX, 0);
        assertEquals(102, reply.getMessageType(), reply.getString(KeyConst.MESSAGE));
        List<Integer> ids = new ArrayList<Integer>();
        for (Object found : (List<Object>) reply.getObject(KeyConst.SEARCH_RESULTS)) {
            ids.add(((com.dortevia.fbdata.sales.CustomerSearch) found).getId());
        }
        return ids;
    }

    @Test
    @SuppressWarnings("unchecked")
    void valuesOfEveryTypeAreSavedSearchedAndReadBack() throws Exception
    {
        int table = CustomerRecord.RECORD_TYPE;
        CustomList colours = new CustomList();
        colours.setName("Colours");
        for (String colour : new String[] {"Red", "Blue"}) {
            CustomListItemRecord item = new CustomListItemRecord();
            item.setName(colour);
            colours.add(item);
        }
        // The list must be saved first, because the list-type field needs the ID that the saved
        // list carries back.
        colours = (CustomList) fixture.call(MODULE, "saveCustomList", CustomFieldModule.KEY_CUSTOM_LIST, colours)
                .getObject(CustomFieldModule.KEY_CUSTOM_LIST);
        // Each row gives a field name, the first customer's value, the search filter and the
        // second customer's value. Row i goes with the i-th constant of CustomFieldTypeConst, so
        // the rows must follow the constants' order, with at least one row for each constant.
        String[][] values = {
            {"Note", "Prefers mornings", "MORNING", "Evening"},
            {"History", "Customer since the fair", "since THE", "Fair weather"},
            {"Since", "2024-03-15", "2024-03", "2023-01-02"},
            {"Vip", "1", "1", "0"},
            {"Visits", "12", "12", "3"},
            {"Budget", "250.50", "250.50", "99"},
            {"Pallets", "4.5", "4.5", "2"},
            {"Colour", "Red", "Red", "Blue"},
            {"Size", "Large", "Large", "Small"},
        };
        CustomFieldTypeConst[] types = CustomFieldTypeConst.values();
        for (int i = 0; i < types.length; i++) {
            // Only the list type gets the colours list's ID.
            define(table, values[i][0], types[i], types[i] == CustomFieldTypeConst.CFT_LIST ? colours.getID() : 0);
        }
        CustomFieldModule service = fixture.context.getBean(CustomFieldModule.class);
        int[] customers = new int[2];
        for (int c = 0; c < 2; c++) {
            fixture.dbm.execute("INSERT INTO Customer (name, number) VALUES (?, ?)", "Customer " + c, "C" + c);
            // The highest ID is taken to be the customer just inserted.
            customers[c] = fixture.value("SELECT MAX(id) FROM Customer");
            // The client sends the definitions it was given, each with its value, as the
            // Customer module's save hands them on.
            ArrayList<CustomFieldDTO> fields = (ArrayList<CustomFieldDTO>) fixture.call(MODULE, "getCustomFieldDTOs",
                    CustomFieldModule.KEY_TABLE_ID, table).getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS);
            // Pairing by index assumes that the definitions come back in the order they were
            // defined.
            for (int i = 0; i < types.length; i++) {
                // The first customer takes column 1 and the second takes column 3.
                fields.get(i).setInfo(values[i][c == 0 ? 1 : 3]);
            }
            // Saves through the module bean, the same way the Customer module's save hands the
            // fields on, then commits before the next customer.
            service.saveCustomFields(fields, customers[c]);
            fixture.dbm.commit();
        }
        // A checkbox that is off is no row at all.
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM CustomInteger WHERE recordID = ? AND info = 0",
                customers[1]));

        EVEvent details = fixture.call(CustomerModule.MODULE_NAME, "getCustomerDetails",
                CustomerModule.KEY_CUSTOMER_ID, customers[0]);
        assertEquals(102, details.getMessageType(), details.getString(KeyConst.MESSAGE));
        List<CustomFieldDTO> readBack = (List<CustomFieldDTO>) details.getObject("customFields");
        assertEquals(types.length, readBack.size());
        for (int i = 0; i < types.length; i++) {
            String info = readBack.get(i).getInfo();
            if (types[i] == CustomFieldTypeConst.CFT_DATE) {
                // Dates come back in the default locale's short date format, so the expected text
                // is formatted the same way.
                assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
                        .format(java.sql.Date.valueOf(values[i][1])), info);
            } else if (types[i] == CustomFieldTypeConst.CFT_MONEY || types[i] == CustomFieldTypeConst.CFT_QUANTITY) {
                // Money and quantity are compared as numbers, so text such as "250.5" and "250.50"
                // both count as 250.5.
                assertEquals(Double.parseDouble(values[i][1]), Double.parseDouble(info), values[i][0]);
            } else {
                assertEquals(values[i][1], info, values[i][0]);
            }
        }

        // Each filter alone finds the first customer only: text and dates by a part in any case.
        for (int i = 0; i < types.length; i++) {
            CustomFieldDTO filter = readBack.get(i);
            filter.setInfo(values[i][2]);
            // The second customer's values are chosen not to match. For example, "MORNING" is
            // found in "Prefers mornings" but not in "Evening".
            assertEquals(List.of(customers[0]), search(filter), values[i][0]);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void customListsAreSavedReadAndDeleted() throws Exception
    {
        CustomList reasons = new CustomList();
        reasons.setName("Reasons");
        for (String reason : new String[] {"Damaged", "Late", "Wrong"}) {
            CustomListItemRecord item = new CustomListItemRecord();
            item.setName(reason);
            reasons.add(item);
        }
        EVEvent saved = fixture.call(MODULE, "saveCustomList", CustomFieldModule.KEY_CUSTOM_LIST, reasons);
        assertEquals(102, saved.getMessageType());
        int listID = ((CustomList) saved.getObject(CustomFieldModule.KEY_CUSTOM_LIST)).getID();

        CustomList byName = (CustomList) fixture.call(MODULE, "getCustomList", CustomFieldModule.KEY_CUSTOM_LIST_NAME,
                "Reasons").getObject(CustomFieldModule.KEY_CUSTOM_LIST);
        assertEquals(listID, byName.getID());
        assertEquals(3, byName.getItems().size());
        List<CustomList> all = (List<CustomList>) fixture.call(MODULE, "getCustomLists")
                .getObject(CustomFieldModule.KEY_CUSTOM_LISTS);
        // The saved list also appears among all the custom lists.
        assertTrue(all.stream().anyMatch(list -> list.getID() == listID));

        // An item an RMA uses stays: the save that drops it is refused and keeps nothing of it.
        CustomListItemRecord damaged = byName.getItems().get(0);
        // An RMA row now refers to the first item, Damaged.
        fixture.dbm.execute("INSERT INTO RMAItem (reasonID) VALUES (?)", damaged.getID());
        fixture.dbm.commit();
        byName.setName("Return reasons");
        // Index 2 is removed before index 0 so that the indexes do not shift between the two
        // removals; only Late is left.
        byName.getItems().remove(2);
        byName.getItems().remove(0);
        EVEvent refused = fixture.call(MODULE, "saveCustomList", CustomFieldModule.KEY_CUSTOM_LIST, byName);
        assertEquals(201, refused.getMessageType());
        // The refused save keeps neither the new name nor the dropped items: all three items
        // remain.
        assertEquals("Reasons", fixture.value(String.class, "SELECT name FROM CustomList WHERE id = ?", listID));
        assertEquals(3, fixture.value("SELECT COUNT(*) FROM CustomListItem WHERE listID = ?", listID));

        // Deleting the list removes the list and all of its items.
        assertEquals(102, fixture.call(MODULE, "deleteCustomList", CustomFieldModule.KEY_CUSTOM_LIST_ID, listID)
                .getMessageType());
        assertNull(fixture.value(Integer.class, "SELECT id FROM CustomList WHERE id = ?", listID));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM CustomListItem WHERE listID = ?", listID));

        // Saving the BOM types' list gives the BOM module its types by name.
        CustomList bomTypes = new CustomList();
        bomTypes.setName(BOMModule.BOM_TYPE_LIST);
        CustomListItemRecord assembly = new CustomListItemRecord();
        assembly.setName("Assembly");
        bomTypes.add(assembly);
        assertEquals(102, fixture.call(MODULE, "saveCustomList", CustomFieldModule.KEY_CUSTOM_LIST, bomTypes)
                .getMessageType());
        // The BOM module reads its types from the list saved under this name, so Assembly comes
        // first.
        assertEquals("Assembly", fixture.context.getBean(BOMModule.class).getListBOMTypes().get(0).getName());
    }
}
