/*
 * Maps one CustomListItem row: a name and description plus listID, the column that
 * CustomListItemManager.findAllByListID filters on to gather one list's items.
 */
package com.peldatec.common.tables.customlistitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the CustomListItem table.
 */
public class CustomListItemRecord extends BaseRecord
{
    public static final int TABLE_ID = 170;

    public CustomListItemRecord()
    {
        super("CustomListItem", TABLE_ID);
    }

    public CustomListItemRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
    public void setName(String v) { setValue("name", v); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
    public int getListID() { return getInt("listID"); }
    /**
     * listID is boxed with Integer.valueOf before setValue, like every int column in these
     * records.
     */
    public void setListID(int v) { setValue("listID", Integer.valueOf(v)); }
}
