/*
 * Maps one CustomVarCharLong row with the same columns as CustomVarCharRecord but in its own
 * table: a String info value for one custom field on one record.
 */
package com.peldatec.common.tables.customvarcharlong;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomVarCharLong table.
 */
public class CustomVarCharLongRecord extends BaseRecord
{
    public static final int TABLE_ID = 210;

    public CustomVarCharLongRecord()
    {
        super("CustomVarCharLong", TABLE_ID);
    }

    public CustomVarCharLongRecord(RecordCore core)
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
