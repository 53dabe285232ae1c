/*
 * Reads a shipment through the shipping module and writes a sales order's heading as an SO record,
 * using the SapiManager's module and database. saveSalesOrder first fetches the stored record by
 * ID or starts a new one. It then turns each named reference (carrier, location group, payment
 * terms, class, shipping terms, tax rate) into an ID through findID or the tax rate manager, and
 * only then saves. Every failure leaves as a SapiException carrying OBJECT_NOT_FOUND or
 * DATABASE_ERROR. Unless commit is set, the save stays in the module's open transaction, for the
 * caller to commit or undo through SapiManager.rollback.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.shipping.Shipping;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ShipModule;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.jdbm.DBManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Loads and saves the orders and shipments, in the module's transaction.
 */
public class OrderManager
{
    /**
     * Records the cause of each database failure before it is wrapped in a SapiException.
     */
    private static final Log logger = LogFactory.getLog(OrderManager.class);

    /** Status code of a request for an object that does not exist. */
    private static final int OBJECT_NOT_FOUND = 1013;
    /** Status code of a failure to read or write the database. */
    private static final int DATABASE_ERROR = 1014;

    /** The SO status of a new order: Estimate. */
    private static final int SO_STATUS_ESTIMATE = 10;
    /** The SO type of a new order: Standard. */
    private static final int SO_TYPE_STANDARD = 10;
    /** The setting that numbers new sales orders. */
    private static final String AUTO_SO_NUMBER = "Auto SO Number";
    /** The tax rate name of an order that is not taxed. */
    private static final String NO_TAX = "None";

    /**
     * Source of the module and database for every call; each SapiManager.createOrderManager call
     * builds a new OrderManager around it.
     */
    private final SapiManager sapi;

    /**
     * Package-private, so instances are built only inside com.dortevia.sapi, for example by
     * SapiManager.createOrderManager.
     */
    OrderManager(SapiManager sapi)
    {
        this.sapi = sapi;
    }

    /**
     * The shipment with that ID, with its ship-to address, cartons, items and custom fields, as
     * the shipping module builds it.
     */
    public Shipping getShipDetails(int shipID) throws SapiException
    {
        try {
            return EVEModule.getInstance(ShipModule.class).getShipDetails(shipID);
        }
        catch (SapiException e) {
            throw e;
        }
        catch (Exception e) {
            logger.error("Cannot read shipment " + shipID, e);
            throw new SapiException(DATABASE_ERROR, "Cannot read shipment " + shipID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores the order's heading: an order with ID 0 becomes a new Estimate, numbered by the
     * "Auto SO Number" setting unless it has a number. The names it holds are looked up (an
     * empty name stores none; an unknown one is refused). With commit, the module's transaction
     * is committed. The order gets its ID and number.
     */
    public SalesOrder saveSalesOrder(SalesOrder salesOrder, boolean commit) throws SapiException
    {
        EVEModule module = sapi.getModule();
        DBManager dbm = sapi.getDBManager();
        try {
            SOManager soManager = SOManager.getInstance(dbm);
            SORecord record;
            // Only an ID above 0 means a stored order, so 0 and negative IDs both create a new
            // record.
            if (salesOrder.getID() > 0) {
                record = soManager.findByID(salesOrder.getID());
                if (record == null) {
                    throw new SapiException(OBJECT_NOT_FOUND, "Sales order " + salesOrder.getID() + " does not exist");
                }
            }
            else {
                record = soManager.getNewRecord();
                String number = salesOrder.getNumber();
                // A number given by the caller is kept as it is; only a null or empty number takes
                // the next value of the Auto SO Number setting.
                if (number == null || number.length() == 0) {
                    number = LogicSysPropertiesImpl.getIncPropertyNotNull(module, AUTO_SO_NUMBER, false);
                }
                record.setNum(number);
                // Status, type and creation date are set only on a new order, so saving a stored
                // order again keeps its stored values.
                record.setStatusID(SO_STATUS_ESTIMATE);
                record.setTypeID(SO_TYPE_STANDARD);
                record.setDateCreated(new Date());
            }
            // The fields from here on are written on every save, so a null or empty name on a
            // stored order clears that reference to 0.
            record.setCustomerID(salesOrder.getCustomerID());
            record.setCustomerContact(salesOrder.getCustomerContact());
            // An unknown name throws before module.save is reached, so nothing from this call is
            // stored.
            record.setCarrierID(findID(dbm, "SELECT id FROM Carrier WHERE name = ?", "Carrier", salesOrder.getCarrier()));
            record.setLocationGroupID(findID(dbm, "SELECT id FROM LocationGroup WHERE name = ?", "Location group",
                    salesOrder.getLocationGroup()));
            record.setPaymentTermsID(findID(dbm, "SELECT id FROM PaymentTerms WHERE name = ?", "Payment terms",
                    salesOrder.getPaymentTerms()));
            record.setQbClassID(findID(dbm, "SELECT id FROM QBClass WHERE name = ?", "Class", salesOrder.getQBClass()));
            record.setShipTermsID(findID(dbm, "SELECT id FROM ShipTerms WHERE name = ?", "Shipping terms",
                    salesOrder.getShippingTerms()));
            record.setSalesman(salesOrder.getSalesman());
            String taxRateName = salesOrder.getTaxRateName();
            // A null name, an empty name and "None" all store the untaxed state: ID 0, name
            // "None", rate 0.
            if (taxRateName == null || taxRateName.length() == 0 || taxRateName.equals(NO_TAX)) {
                record.setTaxRateID(0);
                record.setTaxRateName(NO_TAX);
                record.setTaxRate(0f);
            }
            else {
                TaxRateRecord taxRate = TaxRateManager.getInstance(dbm).findByName(taxRateName);
                if (taxRate == null) {
                    throw new SapiException(OBJECT_NOT_FOUND, "Tax rate " + taxRateName + " does not exist");
                }
                record.setTaxRateID(taxRate.getID());
                // The stored name comes from the record that was found, not from the caller's
                // string.
                record.setTaxRateName(taxRate.getName());
                record.setTaxRate((float) taxRate.getRate());
            }
            module.save(record);
            // Without commit the record stays uncommitted in the module's transaction until the
            // caller commits it or calls SapiManager.rollback.
            if (commit) {
                module.commit();
            }
            // The ID and number are copied back after the save, so a new order's generated ID and
            // automatic number reach the caller on the same object that was passed in.
            salesOrder.setID(record.getID());
            salesOrder.setNumber(record.getNum());
            return salesOrder;
        }
        catch (SQLException | InvalidTypeException e) {
            logger.error("Cannot save sales order " + salesOrder.getNumber(), e);
            throw new SapiException(DATABASE_ERROR, "Cannot save sales order: " + e.getMessage(), e);
        }
    }

    /**
     * The ID of the row the query finds by the name; 0 for an empty name.
     */
    private static int findID(DBManager dbm, String sql, String what, String name) throws SQLException, SapiException
    {
        // 0 stands for "no reference", which is why an empty name skips the query.
        if (name == null || name.length() == 0) {
            return 0;
        }
        ResultSet rs = dbm.select(sql, name);
        try {
            // Only the first column of the first row is read, so when several rows match, the one
            // the database returns first wins.
            if (!rs.next()) {
                throw new SapiException(OBJECT_NOT_FOUND, what + " " + name + " does not exist");
            }
            return rs.getInt(1);
        }
        finally {
            // Closing in finally frees the statement on the not-found throw as well as on success.
            rs.getStatement().close();
        }
    }
}
