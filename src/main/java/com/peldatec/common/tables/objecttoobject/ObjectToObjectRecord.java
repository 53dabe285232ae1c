/*
 * Holds one ObjectToObject link row. Setters fill both ends and the type, and only recordID2 can
 * be read back.
 */
package com.peldatec.common.tables.objecttoobject;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the ObjectToObject table.
 */
public class ObjectToObjectRecord extends BaseRecord
{
    /**
     * Table number 350, passed to BaseRecord with the name ObjectToObject by the no-argument
     * constructor.
     */
    public static final int TABLE_ID = 350;

    public ObjectToObjectRecord()
    {
        super("ObjectToObject", TABLE_ID);
    }

    public ObjectToObjectRecord(RecordCore core)
    {
        super(core);
    }

    public void setTableID1(int v) { setValue("tableID1", Integer.valueOf(v)); }

    public void setRecordID1(int v) { setValue("recordID1", Integer.valueOf(v)); }

    public void setTableID2(int v) { setValue("tableID2", Integer.valueOf(v)); }

    /**
     * The only getter, which reads the side-2 record ID as an int.
     */
    public int getRecordID2() { return getInt("recordID2"); }

    public void setRecordID2(int v) { setValue("recordID2", Integer.valueOf(v)); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
}
