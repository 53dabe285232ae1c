/*
 * Maps one CustomSet row: info kept as a String for one custom field (customFieldID) on one record
 * (recordID).
 */
package com.peldatec.common.tables.customset;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomSet table.
 */
public class CustomSetRecord extends BaseRecord
{
    public static final int TABLE_ID = 180;

    public CustomSetRecord()
    {
        super("CustomSet", TABLE_ID);
    }

    public CustomSetRecord(RecordCore core)
    {
        super(core);
    }

    public String getInfo() { return getString("info"); }
    /**
     * The string goes to setValue as given; this class does no parsing or splitting.
     */
    public void setInfo(String v) { setValue("info", v); }
    public void setCustomFieldID(int v) { setValue("customFieldID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
