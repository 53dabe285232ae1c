/*
 * Typed column access for a BOM row: number, type ID, description, note, auto-create type and
 * pick-from-location flag. The no-argument constructor starts a new BOM row; the other wraps
 * existing row data.
 */
package com.peldatec.common.tables.bom;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the BOM table.
 */
public class BOMRecord extends BaseRecord
{
    public static final int TABLE_ID = 80;

    public BOMRecord()
    {
        super("BOM", TABLE_ID);
    }

    public BOMRecord(RecordCore core)
    {
        super(core);
    }

    public String getNum() { return getString("num"); }
    public int getTypeID() { return getInt("typeID"); }
    public String getDescription() { return getString("description"); }
    public String getNote() { return getString("note"); }
    public String getAutoCreateType() { return getString("autoCreateType"); }
    /**
     * pickFromLocation has a getter but no setter here, so it cannot be changed through this
     * class.
     */
    public boolean getPickFromLocation() { return getBoolean("pickFromLocation"); }
    public void setNum(String v) { setValue("num", v); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public void setDescription(String v) { setValue("description", v); }
    public void setNote(String v) { setValue("note", v); }
    public void setAutoCreateType(String v) { setValue("autoCreateType", v); }
}
