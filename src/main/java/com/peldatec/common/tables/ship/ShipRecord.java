/*
 * Wraps one row of the Ship table as a typed record: each accessor reads or writes one named
 * column through the BaseRecord value store, and int and boolean values are boxed with valueOf on
 * the way in. The no-argument constructor starts a record bound to the "Ship" table name and
 * TABLE_ID, while the RecordCore constructor wraps values already loaded. Nothing here applies
 * defaults, so a new record holds only what the base class and the setters give it.
 */
package com.peldatec.common.tables.ship;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the Ship table.
 */
public class ShipRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Table number the no-argument constructor hands to BaseRecord; RECORD_TYPE below is the same
     * value, 680.
     */
    public static final int TABLE_ID = 680;
    public static final int RECORD_TYPE = TABLE_ID;

    public ShipRecord()
    {
        super("Ship", TABLE_ID);
    }

    public ShipRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * Column names are literal strings and must match the table's columns exactly, case included,
     * as in "billofLading" and "FOBPointID".
     */
    public String getBillofLading() { return getString("billofLading"); }

    public int getCarrierID() { return getInt("carrierID"); }

    public Date getDateCreated() { return getDate("dateCreated"); }

    public Date getDateLastModified() { return getDate("dateLastModified"); }

    public Date getDateShipped() { return getDate("dateShipped"); }

    public int getFOBPointID() { return getInt("FOBPointID"); }

    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public String getNote() { return getString("note"); }

    public int getOrderID() { return getInt("orderID"); }

    public int getOrderTypeID() { return getInt("orderTypeID"); }

    public int getShipToID() { return getInt("shipToID"); }

    public int getStatusID() { return getInt("statusID"); }

    public void setBillofLading(String v) { setValue("billofLading", v); }

    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }

    public void setCartonCount(int v) { setValue("cartonCount", Integer.valueOf(v)); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }

    public void setDateShipped(Date v) { setValue("dateShipped", v); }

    public void setFOBPointID(int v) { setValue("FOBPointID", Integer.valueOf(v)); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    public void setNote(String v) { setValue("note", v); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setOwnerIsFrom(boolean v) { setValue("ownerIsFrom", Boolean.valueOf(v)); }

    public void setShipToID(int v) { setValue("shipToID", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
}
