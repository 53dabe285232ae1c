/*
 * Holds one Location row, mostly as setters for filling a location. Only the group, name, type and
 * sortOrder can be read back; the group, type and sortOrder are the columns LocationManager
 * filters and orders on.
 */
package com.peldatec.common.tables.location;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Location table.
 */
public class LocationRecord extends BaseRecord
{
    /**
     * Table number 300, passed to BaseRecord with the name Location by the no-argument
     * constructor.
     */
    public static final int TABLE_ID = 300;

    public LocationRecord()
    {
        super("Location", TABLE_ID);
    }

    public LocationRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * activeFlag and defaultFlag are the two flags findDefaultLocationByType requires to equal 1.
     */
    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }
    /**
     * countedAsAvailable, pickable and receivable are independent boolean columns, each boxed with
     * Boolean.valueOf.
     */
    public void setCountedAsAvailable(boolean v) { setValue("countedAsAvailable", Boolean.valueOf(v)); }
    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }
    public void setDescription(String v) { setValue("description", v); }
    public int getLocationGroupID() { return getInt("locationGroupID"); }
    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }
    public String getName() { return getString("name"); }
    public void setName(String v) { setValue("name", v); }
    /**
     * parentID is written as a plain int, and this class has no getter for it.
     */
    public void setParentID(int v) { setValue("parentID", Integer.valueOf(v)); }
    public void setPickable(boolean v) { setValue("pickable", Boolean.valueOf(v)); }
    public void setReceivable(boolean v) { setValue("receivable", Boolean.valueOf(v)); }
    public void setSortOrder(int v) { setValue("sortOrder", Integer.valueOf(v)); }
    public int getTypeID() { return getInt("typeID"); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public int getSortOrder() { return getInt("sortOrder"); }
}
