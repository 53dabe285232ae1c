/*
 * Maps one row of the WO table onto named column values held by BaseRecord. The columns are cost,
 * customer, scheduled and finished dates, location group, MO item, number, qbClassID and status.
 * Only the scheduled date and qbClassID can be set through this class.
 */
package com.peldatec.common.tables.wo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the WO table.
 */
public class WORecord extends BaseRecord
{
    /**
     * Java serialization checks this id when a WORecord is read back.
     */
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 830;

    public WORecord()
    {
        super("WO", TABLE_ID);
    }

    public WORecord(RecordCore core)
    {
        super(core);
    }

    public Money getCost() { return getMoney("cost"); }

    public int getCustomerID() { return getInt("customerID"); }

    public Date getDateFinished() { return getDate("dateFinished"); }

    public Date getDateScheduled() { return getDate("dateScheduled"); }

    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public int getMoItemID() { return getInt("moItemID"); }

    /**
     * The work order number is read as text, unlike the int tag number in TagRecord.
     */
    public String getNum() { return getString("num"); }

    public int getQbClassID() { return getInt("qbClassID"); }

    public int getStatusID() { return getInt("statusID"); }
    public void setDateScheduled(Date v) { setValue("dateScheduled", v); }
    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }
}
