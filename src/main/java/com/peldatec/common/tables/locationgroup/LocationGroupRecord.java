/*
 * Holds one LocationGroup row and exposes only its name and qbClassID, the second of which
 * LocationGroupManager.findAllByQBClassID filters on.
 */
package com.peldatec.common.tables.locationgroup;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the LocationGroup table.
 */
public class LocationGroupRecord extends BaseRecord
{
    public static final int TABLE_ID = 310;

    public LocationGroupRecord()
    {
        super("LocationGroup", TABLE_ID);
    }

    public LocationGroupRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
    /**
     * qbClassID is read through getInt and written boxed.
     */
    public int getQbClassID() { return getInt("qbClassID"); }
    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }
}
