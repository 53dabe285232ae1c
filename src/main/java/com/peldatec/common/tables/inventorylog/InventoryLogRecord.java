package com.peldatec.common.tables.inventorylog;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import java.util.Date;

/**
 * A row of the InventoryLog table.
 */
public class InventoryLogRecord extends BaseRecord
{
    public static final int TABLE_ID = 260;
    public static final int RECORD_TYPE = TABLE_ID;

    public InventoryLogRecord()
    {
        super("InventoryLog", TABLE_ID);
    }

    public InventoryLogRecord(RecordCore core)
    {
        super(core);
    }

    public void setEventDate(Date v) { setValue("eventDate", v); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
    public void setTableID(int v) { setValue("tableID", Integer.valueOf(v)); }
}
