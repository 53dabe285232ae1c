/*
 * Gives typed access to one XO row. Each getter reads its column by name through BaseRecord's
 * getInt, getDate, getString or getBoolean, and the two setters write statusID and carrierID back
 * by name. The no-argument constructor starts a new row of table "XO" under TABLE_ID; the
 * RecordCore constructor wraps an existing core, such as one that EVEvent.getRecordList rebuilds.
 */
package com.peldatec.common.tables.xo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the XO table.
 */
public class XORecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Handed to BaseRecord, together with the table name, by the no-argument constructor.
     */
    public static final int TABLE_ID = 850;

    public XORecord()
    {
        super("XO", TABLE_ID);
    }

    public XORecord(RecordCore core)
    {
        super(core);
    }

    public int getCarrierID() { return getInt("carrierID"); }

    public Date getDateScheduled() { return getDate("dateScheduled"); }

    public int getFromLGID() { return getInt("fromLGID"); }

    public String getNote() { return getString("note"); }

    public String getNum() { return getString("num"); }

    public String getShipToAddress() { return getString("shipToAddress"); }

    public String getShipToAttn() { return getString("shipToAttn"); }

    public String getShipToCity() { return getString("shipToCity"); }

    public int getShipToCountryID() { return getInt("shipToCountryID"); }

    public int getShipToLGID() { return getInt("shipToLGID"); }

    public int getShipToStateID() { return getInt("shipToStateID"); }

    public String getShipToZip() { return getString("shipToZip"); }

    public int getStatusID() { return getInt("statusID"); }

    public int getTypeID() { return getInt("typeID"); }

    public boolean isOwnerIsFrom() { return getBoolean("ownerIsFrom"); }

    /**
     * The int is boxed before it reaches setValue.
     */
    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
}
