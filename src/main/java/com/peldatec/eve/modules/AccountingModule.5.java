package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customdecimal.CustomDecimalManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalRecord;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.custominteger.CustomIntegerManager;
import com.peldatec.common.tables.custominteger.CustomIntegerRecord;
import com.peldatec.common.tables.customtimestamp.CustomTimestampManager;
import com.peldatec.common.tables.customtimestamp.CustomTimestampRecord;
import com.peldatec.common.tables.customvarchar.CustomVarCharManager;
import com.peldatec.common.tables.customvarchar.CustomVarCharRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects to the accounting driver, converts old account keys in the system properties, and
 * imports kits with their kit items and custom fields.
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
    private Log logger = LogFactory.getLog(getClass());

    // Custom fields already imported, keyed by name
    private HashMap<String, CustomFieldRecord> customFieldHistory = null;

    // Counters for import statistics
    private static int[][] importCounters;

    // Cached values read from the system properties on connect
    private String taxableSalesTaxCodeRef = "Tax";
    private String nonTaxableSalesTaxCodeRef = "Non";
    private boolean trackingSalesTax = false;
    private boolean trackingClasses = false;

    // The interface to the third party accounting software
    private static IAccountingDriver accountingDriver = null;

    private SysPropertiesManager sysPropertiesManager = null;
    private ProductManager productManager = null;
    private KitItemManager kitItemManager = null;
    private TaxRateManager taxRateManager = null;
    private ItemAdjustManager itemAdjustManager = null;

    private ASAccountManager asAccountManager = null;
    private CustomFieldManager customFieldManager = null;
    private CustomVarCharManager customVarCharManager = null;
    private CustomIntegerManager customIntegerManager = null;
    private CustomDecimalManager customDecimalManager = null;
    private CustomTimestampManager customTimestampManager = null;

    /**
     * Static, so the count is shared by every instance. The driver is opened only when the count
     * is zero or below, and closeConnection shuts it only when the count returns to exactly zero.
     * Every successful connect must therefore be paired with one closeConnection.
     */
    private static int numCurrentlyConnected = 0;

    /**
     * Moves one name-based account property to an id-based key. If the old key or the named
     * account is missing, nothing is written and the old key stays. The new record is saved before
     * the old one is deleted, and both are committed together. On an SQL or type error they are
     * rolled back, so the old key survives.
     */
    private void convertKeyTo2_2(String oldKey, String newKey) {
        try {
            SysPropertiesRecord oldSysPropertiesRecord = sysPropertiesManager.findByKey(oldKey);
            if (oldSysPropertiesRecord == null) {
                logger.error("Converting sysProperty but no original systemp property record was found: \n"
                        + "\toldKey = " + oldKey);
                return;
            }
            ASAccountRecord asAccountRecord = asAccountManager.findByName(oldSysPropertiesRecord.getSYSValue());
            if (asAccountRecord == null) {
                logger.error("Converting sysProperty but no account found: \n"
                        + "\toldKey = " + oldKey + "\n"
                            + "\toldValue = " + oldSysPropertiesRecord.getSYSValue());
                return;
            }

            SysPropertiesRecord sysPropertiesRecord = sysPropertiesManager.getNewRecord();
            sysPropertiesRecord.setSYSKey(newKey);
            // The account id is stored as a decimal string, e.g. id 42 becomes "42".
            sysPropertiesRecord.setSYSValue(Integer.toString(asAccountRecord.getID()));
            sysPropertiesRecord.setWriteAllowed(false);
            sysPropertiesRecord.setReadAllowed(false);
            save(sysPropertiesRecord);

            delete(oldSysPropertiesRecord);
            commit();
        }
        catch(SQLException sqlex) {
            rollback();
            logger.error("Could not convert old sysProperty: oldKey = " + oldKey + "\n"
                    + sqlex.getMessage());
        }
        catch(InvalidTypeException itex) {
            rollback();
            logger.error("Could not convert old sysProperty: oldKey = " + oldKey + "\n"
                    + itex.getMessage());
        }
    }

    /**
     * Connects to the accounting driver if no connection is open yet and
     * reads the cached accounting settings; nested calls only count up.
     *
     * @return true if a connection is available
     */
    private synchronized boolean connect() {
        logger.trace("Entering connect()");

        if (accountingDriver == null) {
                setErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
            return false;
        }
        else if (numCurrentlyConnected <= 0) {
            // Try to connect to the specified accounting driver
            if (accountingDriver.connect()) {
            /*
             * An inventory asset key in the old format means the account references
             * in the system properties are still stored by name; sync the accounts
             * and convert the old keys to the id based format.
             */
                if (sysPropertiesManager.getSysProperties("Acct inventoryAsset") != null) {
                    // Sync the accounting accounts for the sake of being
                    // able to store the ref_num
                    SyncManager _syncManager = new SyncManager(
                        AccountingModule.this,
                        accountingDriver
                    );
                    // On a failed sync, connect returns before the counter is incremented, so the
                    // next call tries the whole sequence again.
                    if (!_syncManager.syncAccounts(false)) {
                        setErrorMessage(
                            _syncManager.getErrorMessage()
                        );
                        return false;
                    }
                    // Update the account references
                    updateAccounts();
                    // Conversion runs only after a successful sync, because convertKeyTo2_2 looks
                    // each account up by name in the asAccount table. A converted inventory asset
                    // key removes "Acct inventoryAsset" and writes "Acct ID inventoryAsset", so
                    // this branch and the next one are skipped on later connects.
                    convertSysPropertiesTo2_2();
                }

            /*
             * If the inventory asset account is not properly set up, then we need to go ahead and
             * sync the accounts using the current accounting driver and update the refs.
             */

                if (sysPropertiesManager.getSysProperties("Acct ID inventoryAsset") == null) {
                    // Sync the accounting accounts for the sake of being
                    // able to store the ref_num
                    SyncManager _syncManager = new SyncManager(
                        AccountingModule.this,
                        accountingDriver
                    );
                    // Reached on a first integration, or when the conversion above found no
                    // matching inventory asset account.
                    if (!_syncManager.syncAccounts(false)) {
                        setErrorMessage(
                            _syncManager.getErrorMessage()
                        );
                        return false;
                    }
                    // Update the account references
                    updateAccounts();
                }
                /*
                 * Read in some cached values that should prove to be useful throughout
                 * the rest of the import process.
                 */
                    if (sysPropertiesManager.getSysProperties("Acct TaxableSalesTaxCodeRef") != null) {
                        // If the property is absent, the defaults "Tax" and "Non" stay in place.
                        taxableSalesTaxCodeRef = sysPropertiesManager.getSysProperties("Acct TaxableSalesTaxCodeRef");
                    }
                    if (sysPropertiesManager.getSysProperties("Acct NonTaxableSalesTaxCodeRef") != null) {
                        nonTaxableSalesTaxCodeRef = sysPropertiesManager.getSysProperties("Acct NonTaxableSalesTaxCodeRef");
                    }
                    // Reset before reading so a value from an earlier connection does not linger.
                    // A missing property, or anything other than "true" in any case, leaves the
                    // flag false.
                    trackingSalesTax = false;
                    String _salesTax = sysPropertiesManager.getSysProperties("Acct TrackingSalesTax");
                    if (_salesTax != null) {
                        trackingSalesTax = _salesTax.equalsIgnoreCase("true");
                    }
                    trackingClasses = false;
                    _salesTax = sysPropertiesManager.getSysProperties("Acct TrackingClasses");
                    if (_salesTax != null) {
                        trackingClasses = _salesTax.equalsIgnoreCase("true");
                    }
             } else {
                // Failed driver connect. The counter is not incremented, so the next call tries to
                // connect again.
                setErrorMessage(accountingDriver.getErrorMessage());
                return false;
            }
        }

        // Increment the number of likely connections to the accounting driver
        numCurrentlyConnected++;

        logger.trace("Leaving connect()");
        return true;
    }

    /*
     * Close the connection to the accounting driver so that someone else
     * can use the accounting package and we can go on our way.
     */
    private void closeConnection() {
        logger.trace("Entering closeConnection()");

        if (accountingDriver != null) {
            numCurrentlyConnected--;
            if (numCurrentlyConnected == 0) accountingDriver.closeConnection();
        }

        logger.trace("Leaving closeConnection()");
    }

    /*
     * Closes all of the connections to the accounting software no matter
     * whether they completed successfully or not.
     */
    private void closeAllConnection() {
        logger.trace("Entering closeAllConnection()");

        if (accountingDriver != null) {
            // Forces the count to zero regardless of outstanding connects, so the next connect
            // reopens the driver.
            numCurrentlyConnected = 0;
            accountingDriver.closeConnection();
        }

        logger.trace("Leaving closeAllConnection()");
    }

    /**
     * Copies the account references from the old name based keys to the
     * id based format of a 2.2 system
     */
    private void convertSysPropertiesTo2_2() {
        logger.trace("Entering convertSysPropertiesTo2_2()");

        // Each key is converted and committed on its own, so a missing account for one key does
        // not stop the others. The discount key also gains "Income" in its new name.
        convertKeyTo2_2("Acct accountsPayable", "Acct ID accountsPayable");
        convertKeyTo2_2("Acct accountsReceivable", "Acct ID accountsReceivable");
        convertKeyTo2_2("Acct Capital Equipment", "Acct ID Capital Equipment");
        convertKeyTo2_2("Acct Internal Use", "Acct ID Internal Use");
        convertKeyTo2_2("Acct Non-Inventory", "Acct ID Non-Inventory");
        convertKeyTo2_2("Acct Service", "Acct ID Service");
        convertKeyTo2_2("Acct Labor", "Acct ID Labor");
        convertKeyTo2_2("Acct Overhead", "Acct ID Overhead");
        convertKeyTo2_2("Acct salesRetail", "Acct ID salesRetail");
        convertKeyTo2_2("Acct Discount", "Acct ID Discount Income");
        convertKeyTo2_2("Acct ShippingExpense", "Acct ID ShippingExpense");
        convertKeyTo2_2("Acct ShippingIncome", "Acct ID ShippingIncome");
        // Once this key converts, the old inventory asset key is gone and connect never runs this
        // conversion again, even if other keys above failed and kept their old form.
        convertKeyTo2_2("Acct inventoryAsset", "Acct ID inventoryAsset");
        convertKeyTo2_2("Acct cogsAccount", "Acct ID cogsAccount");
        convertKeyTo2_2("Acct Inventory Adjustment", "Acct ID Inventory Adjustment");
        convertKeyTo2_2("Acct Scrapped Inventory", "Acct ID Scrapped Inventory");

        logger.trace("Leavign convertSysPropertiesTo2_2()");
    }

    /**
     * Saves the imported kits with their custom fields, then their kit items.
     *
     * @param itemGroups
     * @return boolean
     * @throws IOException
     */
    private boolean saveItemGroups(Collection itemGroups) throws IOException {
        logger.trace("Entering saveItemGroups()");

        ProductRecord kit = null;

        // There is a case in which a kit item will reference a product
        // that was created during the kit import sequence, so we need to
        // have the kit items be processed at the end
        HashMap pendingKitItemRecords = new HashMap();
        // Row 5 of the counters tracks kits. Index 1 is increased by the whole batch up front, and
        // index 0 only when a kit and its custom fields are stored without an SQLException.
        importCounters[5][1] += itemGroups.size();

        Iterator iter = itemGroups.iterator();
        while (iter.hasNext()) {
            // The try covers one kit, so an SQLException skips only that kit. Its pending kit
            // items are then never saved.
            try {
                // Get the next object from the iterator
                OneToManyWrapper objectWrapper = (OneToManyWrapper)iter.next();

                // Get the parent object, the kit
                kit = (ProductRecord)objectWrapper.getObject();

                // The array list of kit items
                ArrayList kitItems = null;

                // The array list of custom fields
                ArrayList customFields = null;

                // Get all the children of the parent
                Iterator associations = objectWrapper.getAssociations().iterator();
                while (associations.hasNext()) {

                    // Get the child object
                    Object association = associations.next();

                    // Is the association another array list?
                    if (association instanceof ArrayList) {
                        ArrayList array = (ArrayList)association;
                        // Empty lists are ignored, and a list's kind is decided by its first
                        // element alone. If two lists of one kind are present, the last one wins.
                        if (array.size() > 0) {
                           // Store the array list until all of the parts have been imported
                            if (array.get(0) instanceof KitItemRecord) {
                                kitItems = (ArrayList)association;
                            }
                            // This must be a list of custom field objects
                            else if (array.get(0) instanceof CustomField) {
                                customFields = (ArrayList)association;
                            }
                        }
                    }
                }

                // Try to save the new kit to the database
                kit = (ProductRecord)productManager.connect(kit);
                save(kit);

                // Add this to our pending list for now
                if (kitItems != null) {
                    // Items are held by kit id until every kit is saved. The HashMap gives no
                    // fixed order for the second pass.
                    pendingKitItemRecords.put(kit.getID(), kitItems);
                }

                // Import the custom fields for this kit
                if (customFields != null) importCustomFields(customFields, PartRecord.RECORD_TYPE, kit.getID());

                // Increment the success counter
                importCounters[5][0]++;
            }
            catch (SQLException e) {
                if (kit != null) logger.warn("There was a problem trying to save the following part: " + kit.getNum());
            }
        }

        Iterator keys = pendingKitItemRecords.keySet().iterator();
        while (keys.hasNext()) {
            Integer kitID = (Integer)keys.next();
            ArrayList kitItems = (ArrayList)pendingKitItemRecords.get(kitID);

            Iterator kitItemIter = kitItems.iterator();
            while (kitItemIter.hasNext()) {
                KitItemRecord kitItemRecord = (KitItemRecord)kitItemIter.next();

                // The try covers one kit item, so an SQL error skips only that item.
                try {
                    // Actual Product
                    if (kitItemRecord.getProductID() > 0) {
                        ProductRecord kitProduct = productManager.findByNumber(kitItemRecord.getDescription());
                        // An item whose product, tax rate or discount is not found is dropped
                        // without a log entry.
                        if (kitProduct != null) {
                            kitItemRecord.setDescription(kitProduct.getNum() + " - " + kitProduct.getDescription());
                            kitItemRecord.setProductID(kitProduct.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            kitItemRecord = (KitItemRecord)kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    // Tax rate
                    else if (kitItemRecord.getTaxRateID() > 0) {
                        // Tax rate items carry the tax rate name in the description, and discounts
                        // carry the adjustment name.
                        TaxRateRecord taxRate = taxRateManager.findByName(kitItemRecord.getDescription());
                        if (taxRate != null) {
                            kitItemRecord.setDescription(taxRate.getName() + " - " + taxRate.getDescription());
                            kitItemRecord.setTaxRateID(taxRate.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            kitItemRecord.setSoItemTypeID(SOItemTypeConst.TAX.getId());
                            kitItemRecord = (KitItemRecord)kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    // Discount
                    else if (kitItemRecord.getDiscountID() > 0) {
                        ItemAdjustRecord discount = itemAdjustManager.findByName(kitItemRecord.getDescription());
                        if (discount != null) {
                            kitItemRecord.setDescription(discount.getName() + " - " + discount.getDescription());
                            kitItemRecord.setDiscountID(discount.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            // Type 20 is a percentage discount
                            if (discount.getTypeID() == 20) {
                                kitItemRecord.setSoItemTypeID(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());
                            }
                            else {
                                kitItemRecord.setSoItemTypeID(SOItemTypeConst.DISCOUNT_AMOUNT.getId());
                            }
                            kitItemRecord = (KitItemRecord)kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    else {
                        logger.warn("Unknown Kit Item Type... (" + kitItemRecord.getDescription() + ")");
                    }
                } catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
            }
        }

        logger.trace("Leaving saveItemGroups()");
        // Always returns true. Failures for single kits or items are only logged.
        return true;
    }

    /**
     * Creates any missing custom field definitions and stores the values of
     * the given custom fields for one record.
     *
     * @param customFields
     * @param customFieldTableID
     * @param customFieldRecordID
     * @throws SQLException
     */
    private void importCustomFields(ArrayList<CustomField> customFields, int customFieldTableID, int customFieldRecordID) throws SQLException {
        logger.trace("Entering importCustomFields()");

        Iterator iter = customFields.iterator();
        while (iter.hasNext()) {
            CustomField cfield = (CustomField)iter.next();

            // Have we imported this custom field yet?
            CustomFieldRecord customFieldRecord = null;
            // The cache is keyed by name alone, so within one import each name resolves to the
            // first definition found or created for it, whatever table id is passed later.
            if (customFieldHistory.containsKey(cfield.getName())) customFieldRecord = customFieldHistory.get(cfield.getName());
            else {
                // An SQLException from this lookup or from saving a new definition is not caught
                // here and ends the whole call for the caller.
                customFieldRecord = customFieldManager.findByNameTableID(cfield.getName(), customFieldTableID);
                if (customFieldRecord == null) {
                    customFieldRecord = customFieldManager.getNewRecord();
                    customFieldRecord.setActiveFlag(true);
                    customFieldRecord.setCustomFieldTypeID(cfield.getTypeID());
                    customFieldRecord.setDescription("Imported From QuickBooks");
                    customFieldRecord.setName(cfield.getName());
                    customFieldRecord.setRequired(false);
                    // New definitions are appended after the existing fields of the table, e.g.
                    // three existing fields give sort order 4.
                    customFieldRecord.setSortOrder(customFieldManager.findByTableID(customFieldTableID).size() + 1);
                    customFieldRecord.setTableID(customFieldTableID);
                    save(customFieldRecord);
                }
                customFieldHistory.put(cfield.getName(), customFieldRecord);
            }

            // List and radio group values are not stored. For every other type, an existing value
            // record for this field and record is reused, so a repeated import updates a value
            // rather than adding a second one.
            switch (cfield.getType()) {
                case CFT_LIST :
                    break;
                case CFT_DATE :
                    try {
                        CustomTimestampRecord customTimestampRecord = customTimestampManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customTimestampRecord == null) {
                            customTimestampRecord = customTimestampManager.getNewRecord();
                            customTimestampRecord.setCustomFieldID(customFieldRecord.getID());
                            customTimestampRecord.setRecordID(customFieldRecordID);
                        }
                        Date customDate = new Date();
                        customTimestampRecord.setInfo(customDate);
                        save(customTimestampRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
                case CFT_CHECKBOX :
                    try {
                        // Only "true" in any case or "1" counts as checked. A checked box is
                        // stored as an integer record for the field and record, while other values
                        // write nothing and leave any existing record as it is.
                        if (cfield.getInfo().equalsIgnoreCase("true") ||
                            cfield.getInfo().equals("1")) {
                            CustomIntegerRecord customIntegerRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                            if (customIntegerRecord == null) {
                                customIntegerRecord = customIntegerManager.getNewRecord();
                                customIntegerRecord.setCustomFieldID(customFieldRecord.getID());
                                customIntegerRecord.setRecordID(customFieldRecordID);
                                save(customIntegerRecord);
                            }
                        }
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
                case CFT_MONEY :
                    try {
                        CustomDecimalRecord customDecimalRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customDecimalRecord == null) {
                            customDecimalRecord = customDecimalManager.getNewRecord();
                            customDecimalRecord.setCustomFieldID(customFieldRecord.getID());
                            customDecimalRecord.setRecordID(customFieldRecordID);
                        }
                        // A value that cannot be parsed logs an error and skips only this field.
                        // The remaining custom fields are still imported.
                        customDecimalRecord.setInfo(new Money(cfield.getInfo()).doubleValue());
                        save(customDecimalRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                case CFT_RADIO_GROUP :
                    break;
                case CFT_COUNT :
                    try {
                        CustomIntegerRecord customIntegerRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customIntegerRecord == null) {
                            customIntegerRecord = customIntegerManager.getNewRecord();
                            customIntegerRecord.setCustomFieldID(customFieldRecord.getID());
                            customIntegerRecord.setRecordID(customFieldRecordID);
                        }
                        // Must be a whole number, e.g. "12" is stored as 12, while "12.5" throws
                        // and is skipped.
                        customIntegerRecord.setInfo(Integer.parseInt(cfield.getInfo()));
                        save(customIntegerRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                case CFT_QUANTITY :
                    try {
                        CustomDecimalRecord customDecimalRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customDecimalRecord == null) {
                            customDecimalRecord = customDecimalManager.getNewRecord();
                            customDecimalRecord.setCustomFieldID(customFieldRecord.getID());
                            customDecimalRecord.setRecordID(customFieldRecordID);
                        }
                        customDecimalRecord.setInfo(new Quantity(cfield.getInfo()).doubleValue());
                        save(customDecimalRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                // Any type not listed above is stored as its raw text.
                default :
                    try {
                        CustomVarCharRecord customVarCharRecord = customVarCharManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customVarCharRecord == null) {
                            customVarCharRecord = customVarCharManager.getNewRecord();
                            customVarCharRecord.setCustomFieldID(customFieldRecord.getID());
                            customVarCharRecord.setRecordID(customFieldRecordID);
                        }
                        customVarCharRecord.setInfo(cfield.getInfo());
                        save(customVarCharRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
            }
        }

        logger.trace("Leaving importCustomFields()");
    }
}
