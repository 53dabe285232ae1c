/*
 * Maps one CustomInteger row: an int info value held for one custom field (customFieldID) on one
 * record (recordID).
 */
package com.peldatec.common.tables.custominteger;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomInteger table.
 */
public class CustomIntegerRecord extends BaseRecord
{
    public static final int TABLE_ID = 150;

    public CustomIntegerRecord()
    {
        super("CustomInteger", TABLE_ID);
    }

    public CustomIntegerRecord(RecordCore core)
    {
        super(core);
    }

    public int getInfo() { return getInt("info"); }
    /**
     * The int is boxed with Integer.valueOf because setValue takes an object.
     */
    public void setInfo(int v) { setValue("info", Integer.valueOf(v)); }
    public void setCustomFieldID(int v) { setValue("customFieldID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
