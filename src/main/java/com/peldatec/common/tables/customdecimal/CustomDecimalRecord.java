/*
 * Maps one CustomDecimal row: a double info value stored for one custom field (customFieldID) on
 * one record (recordID).
 */
package com.peldatec.common.tables.customdecimal;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomDecimal table.
 */
public class CustomDecimalRecord extends BaseRecord
{
    public static final int TABLE_ID = 130;

    public CustomDecimalRecord()
    {
        super("CustomDecimal", TABLE_ID);
    }

    public CustomDecimalRecord(RecordCore core)
    {
        super(core);
    }

    public double getInfo() { return getDouble("info"); }
    /**
     * The double is boxed with Double.valueOf because setValue takes an object; no rounding
     * happens in this class.
     */
    public void setInfo(double v) { setValue("info", Double.valueOf(v)); }
    public void setCustomFieldID(int v) { setValue("customFieldID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
