/*
 * Wraps one row of the SO table, a sales order, with typed accessors over named columns, and adds
 * a link to a DBManager so the record can commit that manager's transaction. The link lives in a
 * transient field: connect, or load with a non-null manager, sets it, isConnected reports it, and
 * commit needs it. Because the field is transient, a record that has been serialized and read back
 * is disconnected until connect is called again. Rows taken in through load are cloned, so the
 * record does not hold the caller's RecordCore object.
 */
package com.peldatec.common.tables.so;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.sql.SQLException;
import java.util.Date;

/**
 * A row of the SO table.
 */
public class SORecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Passed with the "SO" table name by the no-argument constructor; RECORD_TYPE is the same 650.
     */
    public static final int TABLE_ID = 650;
    public static final int RECORD_TYPE = TABLE_ID;

    /** The database manager the record was connected to; it does not travel with the record. */
    private transient DBManager dbManager;

    public SORecord()
    {
        super("SO", TABLE_ID);
    }

    /**
     * Wraps a RecordCore that already holds values; the manager link stays null until connect or
     * load sets it.
     */
    public SORecord(RecordCore core)
    {
        super(core);
    }

    public String getBillToAddress() { return getString("billToAddress"); }

    public String getBillToCity() { return getString("billToCity"); }

    public int getBillToCountryID() { return getInt("billToCountryID"); }

    public String getBillToName() { return getString("billToName"); }

    public int getBillToStateID() { return getInt("billToStateID"); }

    public String getBillToZip() { return getString("billToZip"); }

    public int getCarrierID() { return getInt("carrierID"); }

    public String getCustomerContact() { return getString("customerContact"); }

    public void setCustomerContact(String v) { setValue("customerContact", v); }

    public int getCustomerID() { return getInt("customerID"); }

    public String getCustomerPO() { return getString("customerPO"); }

    public Date getDateCreated() { return getDate("dateCreated"); }

    public Date getDateFirstShip() { return getDate("dateFirstShip"); }

    public Date getDateLastModified() { return getDate("dateLastModified"); }

    public int getFOBPointID() { return getInt("FOBPointID"); }

    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public String getNote() { return getString("note"); }

    public String getNum() { return getString("num"); }

    public int getPaymentTermsID() { return getInt("paymentTermsID"); }

    public int getQbClassID() { return getInt("qbClassID"); }

    /**
     * residentialFlag is read as a boolean and boxed with Boolean.valueOf in its setter.
     */
    public boolean getResidentialFlag() { return getBoolean("residentialFlag"); }

    public int getRevisionNum() { return getInt("revisionNum"); }

    public String getSalesman() { return getString("salesman"); }

    public String getSalesmanInitials() { return getString("salesmanInitials"); }

    public int getShipTermsID() { return getInt("shipTermsID"); }

    public void setShipTermsID(int v) { setValue("shipTermsID", Integer.valueOf(v)); }

    public String getShipToAddress() { return getString("shipToAddress"); }

    public String getShipToCity() { return getString("shipToCity"); }

    public int getShipToCountryID() { return getInt("shipToCountryID"); }

    public String getShipToName() { return getString("shipToName"); }

    public int getShipToStateID() { return getInt("shipToStateID"); }

    public String getShipToZip() { return getString("shipToZip"); }

    public int getStatusID() { return getInt("statusID"); }

    /**
     * taxRate is stored as a double and narrowed to float here; setTaxRate widens the float back,
     * and that round trip returns the same float, though the stored double need not equal the
     * decimal that was typed, as with 0.0825f.
     */
    public float getTaxRate() { return (float) getDouble("taxRate"); }

    public int getTaxRateID() { return getInt("taxRateID"); }

    public String getTaxRateName() { return getString("taxRateName"); }

    public Money getTotalTax() { return getMoney("totalTax"); }

    public int getTypeID() { return getInt("typeID"); }

    public String getUsername() { return getString("username"); }

    public String getVendorPO() { return getString("vendorPO"); }

    public void setBillToAddress(String v) { setValue("billToAddress", v); }

    public void setBillToCity(String v) { setValue("billToCity", v); }

    public void setBillToCountryID(int v) { setValue("billToCountryID", Integer.valueOf(v)); }

    public void setBillToName(String v) { setValue("billToName", v); }

    public void setBillToStateID(int v) { setValue("billToStateID", Integer.valueOf(v)); }

    public void setBillToZip(String v) { setValue("billToZip", v); }

    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }

    /**
     * Some columns, such as cost, dateCompleted, dateIssued and dateRevision, have a setter but no
     * getter in this class.
     */
    public void setCost(Money v) { setValue("cost", v); }

    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }

    public void setCustomerPO(String v) { setValue("customerPO", v); }

    public void setDateCompleted(Date v) { setValue("dateCompleted", v); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setDateFirstShip(Date v) { setValue("dateFirstShip", v); }

    public void setDateIssued(Date v) { setValue("dateIssued", v); }

    public void setDateRevision(Date v) { setValue("dateRevision", v); }

    public void setFOBPointID(int v) { setValue("FOBPointID", Integer.valueOf(v)); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    /**
     * num is the column SOManager's findByNum and isSONumUnique search on, and commit's error
     * message quotes it.
     */
    public void setNum(String v) { setValue("num", v); }

    public void setPaymentTermsID(int v) { setValue("paymentTermsID", Integer.valueOf(v)); }

    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }

    public void setResidentialFlag(boolean v) { setValue("residentialFlag", Boolean.valueOf(v)); }

    public void setRevisionNum(int v) { setValue("revisionNum", Integer.valueOf(v)); }

    public void setSalesman(String v) { setValue("salesman", v); }

    public void setSalesmanInitials(String v) { setValue("salesmanInitials", v); }

    public void setShipToAddress(String v) { setValue("shipToAddress", v); }

    public void setShipToCity(String v) { setValue("shipToCity", v); }

    public void setShipToCountryID(int v) { setValue("shipToCountryID", Integer.valueOf(v)); }

    public void setShipToName(String v) { setValue("shipToName", v); }

    public void setShipToStateID(int v) { setValue("shipToStateID", Integer.valueOf(v)); }

    public void setShipToZip(String v) { setValue("shipToZip", v); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    /**
     * Widens the float to a Double for storage; getTaxRate narrows it back.
     */
    public void setTaxRate(float v) { setValue("taxRate", Double.valueOf(v)); }

    public void setTaxRateID(int v) { setValue("taxRateID", Integer.valueOf(v)); }

    public void setTaxRateName(String v) { setValue("taxRateName", v); }

    public void setTotalTax(Money v) { setValue("totalTax", v); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUsername(String v) { setValue("username", v); }

    public void setVendorPO(String v) { setValue("vendorPO", v); }

    /**
     * Starts the record over with the defaults of schema.sql (the ID included).
     */
    public void init()
    {
        // setDefaultValues belongs to the base class and cannot reach the private dbManager field,
        // so a connected record stays connected after init.
        setDefaultValues();
    }

    /**
     * Takes the values of a stored or travelled row, and connects to the database manager when
     * one is given.
     */
    public void load(RecordCore recordCore, DBManager dbm)
    {
        // The core is replaced outright, so values set on this record before load are gone
        // afterwards.
        core = recordCore.clone();
        // A null manager leaves any earlier connection as it was rather than clearing it, so
        // load(core, null) on a connected record keeps it connected.
        if (dbm != null) {
            connect(dbm);
        }
    }

    /**
     * Connects the record to a database manager, which commit() then commits.
     */
    public void connect(DBManager dbm)
    {
        // Replaces any earlier manager; this is the only assignment to the field, so passing null
        // here is the only way to disconnect.
        dbManager = dbm;
    }

    /**
     * Whether the record is connected to a database manager.
     */
    @Override
    public boolean isConnected()
    {
        // True after connect or load with a non-null manager; false for a new record or one just
        // read back from a stream, since the field is transient.
        return dbManager != null;
    }

    /**
     * Commits the transaction of the database manager the record is connected to.
     */
    public void commit() throws SQLException
    {
        // Fails with an SQLException naming the order number rather than a NullPointerException,
        // so callers handle it with their other database errors.
        if (dbManager == null) {
            throw new SQLException("SO " + getNum() + " is not connected to a database manager");
        }
        // Nothing here writes the record's values first; commit only calls the manager.
        dbManager.commit();
    }
}
