/*
 * Maps one CustomField row: the definition of a custom field for one table (tableID), with its
 * type, position (sortOrder), name, description, and active and required flags.
 */
package com.peldatec.common.tables.customfield;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomField table.
 */
public class CustomFieldRecord extends BaseRecord
{
    public static final int TABLE_ID = 140;

    public CustomFieldRecord()
    {
        super("CustomField", TABLE_ID);
    }

    public CustomFieldRecord(RecordCore core)
    {
        super(core);
    }

    public int getCustomFieldTypeID() { return getInt("customFieldTypeID"); }
    public void setCustomFieldTypeID(int v) { setValue("customFieldTypeID", Integer.valueOf(v)); }
    public int getSortOrder() { return getInt("sortOrder"); }
    /**
     * CustomFieldManager.getMaxSortOrder returns one past the highest value of this column for a
     * table, and findByTableID sorts on it before ID.
     */
    public void setSortOrder(int v) { setValue("sortOrder", Integer.valueOf(v)); }
    public int getTableID() { return getInt("tableID"); }
    public void setTableID(int v) { setValue("tableID", Integer.valueOf(v)); }
    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }
    public void setDescription(String v) { setValue("description", v); }
    public void setName(String v) { setValue("name", v); }
    public void setRequired(boolean v) { setValue("required", Boolean.valueOf(v)); }
}
