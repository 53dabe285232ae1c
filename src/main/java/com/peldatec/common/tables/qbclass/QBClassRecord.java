/*
 * Maps one QBClass row with its name, parentID and active flag, each set through setValue under
 * its column name. QBClassManager finds children and named classes through the same parentID and
 * name columns.
 */
package com.peldatec.common.tables.qbclass;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the QBClass table.
 */
public class QBClassRecord extends BaseRecord
{
    public static final int TABLE_ID = 580;

    public QBClassRecord()
    {
        super("QBClass", TABLE_ID);
    }

    public QBClassRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public int getParentID() { return getInt("parentID"); }

    public void setParentID(int v) { setValue("parentID", Integer.valueOf(v)); }

    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }
}
