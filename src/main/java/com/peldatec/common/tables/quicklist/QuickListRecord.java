/*
 * Maps one QuickList row with write access to its customerID and name. The no-argument constructor
 * starts a "QuickList" record with TABLE_ID, and the other wraps a loaded RecordCore.
 */
package com.peldatec.common.tables.quicklist;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the QuickList table.
 */
public class QuickListRecord extends BaseRecord
{
    public static final int TABLE_ID = 590;

    public QuickListRecord()
    {
        super("QuickList", TABLE_ID);
    }

    public QuickListRecord(RecordCore core)
    {
        super(core);
    }

    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }

    public void setName(String v) { setValue("name", v); }
}
