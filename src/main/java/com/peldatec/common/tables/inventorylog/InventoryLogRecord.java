/*
 * Builds one InventoryLog row for writing. Every accessor is a setter that stores a value under
 * its column name, boxing int values through Integer.valueOf first. There are no getters, so this
 * class only fills a record and never reads one back.
 */
package com.peldatec.common.tables.inventorylog;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import java.util.Date;

/**
 * A row of the InventoryLog table.
 */
public class InventoryLogRecord extends BaseRecord
{
    /**
     * Table number 260, which the no-argument constructor passes to BaseRecord with the name
     * InventoryLog; the RecordCore constructor wraps existing row data instead.
     */
    public static final int TABLE_ID = 260;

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
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
    /**
     * The Quantity and Money objects go to setValue unchanged; only the int and Date setters
     * differ in what they pass.
     */
    public void setChangeQty(Quantity v) { setValue("changeQty", v); }
    public void setCost(Money v) { setValue("cost", v); }
    public void setBegLocationID(int v) { setValue("begLocationID", Integer.valueOf(v)); }
    public void setEndLocationID(int v) { setValue("endLocationID", Integer.valueOf(v)); }
    public void setBegTagNum(int v) { setValue("begTagNum", Integer.valueOf(v)); }
    public void setEndTagNum(int v) { setValue("endTagNum", Integer.valueOf(v)); }
    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }
    public void setInfo(String v) { setValue("info", v); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
}
