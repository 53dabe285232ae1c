/*
 * Maps one row of the Tag table onto named column values held by BaseRecord. These are the tag's
 * number, type, location and part, its quantity and committed quantity as Quantity values, its
 * creation date and its WO item. The int setters box their values as Integer before storing them.
 */
package com.peldatec.common.tables.tag;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the Tag table.
 */
public class TagRecord extends BaseRecord
{
    public static final int TABLE_ID = 740;
    /**
     * Same value as TABLE_ID; it is passed as recordType to TrackingInfoManager.findAllByRecord to
     * find a tag's tracking rows.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public TagRecord()
    {
        super("Tag", TABLE_ID);
    }

    public TagRecord(RecordCore core)
    {
        super(core);
    }

    public int getLocationID() { return getInt("locationID"); }
    /**
     * This is the number that TagManager.findByNum looks up and that getNextTagNum hands out, one
     * past the current maximum.
     */
    public int getNum() { return getInt("num"); }
    public int getTypeID() { return getInt("typeID"); }
    public int getPartID() { return getInt("partID"); }
    public Quantity getQty() { return getQuantity("qty"); }
    public Quantity getQtyCommitted() { return getQuantity("qtyCommitted"); }
    public Date getDateCreated() { return getDate("dateCreated"); }
    public int getWoItemID() { return getInt("woItemID"); }
    public void setLocationID(int v) { setValue("locationID", Integer.valueOf(v)); }
    public void setNum(int v) { setValue("num", Integer.valueOf(v)); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
    public void setQty(Quantity v) { setValue("qty", v); }
    public void setQtyCommitted(Quantity v) { setValue("qtyCommitted", v); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    public void setWoItemID(int v) { setValue("woItemID", Integer.valueOf(v)); }
}
