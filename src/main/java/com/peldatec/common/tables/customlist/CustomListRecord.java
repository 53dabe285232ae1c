/*
 * Maps one CustomList row, a name and a description, read and written through BaseRecord by column
 * name.
 */
package com.peldatec.common.tables.customlist;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomList table.
 */
public class CustomListRecord extends BaseRecord
{
    public static final int TABLE_ID = 160;

    public CustomListRecord()
    {
        super("CustomList", TABLE_ID);
    }

    public CustomListRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * CustomListManager.findByName matches on this column.
     */
    public String getName() { return getString("name"); }
    public void setName(String v) { setValue("name", v); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
}
