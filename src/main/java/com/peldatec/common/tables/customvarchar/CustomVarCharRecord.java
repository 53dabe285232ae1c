/*
 * Maps one CustomVarChar row: a String info value kept for one custom field (customFieldID) on one
 * record (recordID).
 */
package com.peldatec.common.tables.customvarchar;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomVarChar table.
 */
public class CustomVarCharRecord extends BaseRecord
{
    public static final int TABLE_ID = 200;

    public CustomVarCharRecord()
    {
        super("CustomVarChar", TABLE_ID);
    }

    public CustomVarCharRecord(RecordCore core)
    {
        super(core);
    }

    public String getInfo() { return getString("info"); }
    /**
     * The string goes to setValue as given; this class does no trimming or length check.
     */
    public void setInfo(String v) { setValue("info", v); }
    public void setCustomFieldID(int v) { setValue("customFieldID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
