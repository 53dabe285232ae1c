/*
 * Maps one CustomTimestamp row: a java.util.Date info value kept for one custom field
 * (customFieldID) on one record (recordID).
 */
package com.peldatec.common.tables.customtimestamp;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the CustomTimestamp table.
 */
public class CustomTimestampRecord extends BaseRecord
{
    public static final int TABLE_ID = 190;

    public CustomTimestampRecord()
    {
        super("CustomTimestamp", TABLE_ID);
    }

    public CustomTimestampRecord(RecordCore core)
    {
        super(core);
    }

    public Date getInfo() { return getDate("info"); }
    /**
     * The Date is passed to setValue without any conversion in this class.
     */
    public void setInfo(Date v) { setValue("info", v); }
    public void setCustomFieldID(int v) { setValue("customFieldID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
