/*
 * Maps one purchase order posting item row onto typed getters and setters by column name. The
 * columns cover its posting (postPOID), its purchase order item, the receipt or ship item it
 * records, and the external transaction line it was exported on.
 */
package com.peldatec.common.tables.postpoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the PostPOItem table.
 */
public class PostPOItemRecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 470;

    public PostPOItemRecord()
    {
        super("PostPOItem", TABLE_ID);
    }

    public PostPOItemRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * PostPOManager.addItem reads and rewrites postPOID to place the item; a value of 0 or less
     * means the item is on no posting.
     */
    public int getPostPOID() { return getInt("postPOID"); }
    public void setPostPOID(int v) { setValue("postPOID", Integer.valueOf(v)); }
    public int getPOItemID() { return getInt("POItemID"); }
    public void setPOItemID(int v) { setValue("POItemID", Integer.valueOf(v)); }
    public int getRecordID() { return getInt("recordID"); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
    /**
     * Quantity and Money columns go through the base record's typed getters; doCommonStuff sets
     * qty and postedTotalCost together.
     */
    public Quantity getQty() { return getQuantity("qty"); }
    public void setQty(Quantity v) { setValue("qty", v); }
    public Money getPostedTotalCost() { return getMoney("postedTotalCost"); }
    public void setPostedTotalCost(Money v) { setValue("postedTotalCost", v); }
    public Money getStdCost() { return getMoney("stdCost"); }
    public void setStdCost(Money v) { setValue("stdCost", v); }
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public String getExtTxnLineID() { return getString("extTxnLineID"); }
    public void setExtTxnLineID(String v) { setValue("extTxnLineID", v); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
