/*
 * Wraps one row of the SOItemToMOItem table, holding an SOItemID and an MOItemID, with table
 * number 670, setters for both IDs and a getter only for MOItemID.
 */
package com.peldatec.common.tables.soitemtomoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the SOItemToMOItem table.
 */
public class SOItemToMOItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 670;

    public SOItemToMOItemRecord()
    {
        super("SOItemToMOItem", TABLE_ID);
    }

    public SOItemToMOItemRecord(RecordCore core)
    {
        super(core);
    }

    public int getMOItemID() { return getInt("MOItemID"); }

    public void setMOItemID(int v) { setValue("MOItemID", Integer.valueOf(v)); }

    public void setSOItemID(int v) { setValue("SOItemID", Integer.valueOf(v)); }
}
