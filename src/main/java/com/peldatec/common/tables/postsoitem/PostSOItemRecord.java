/*
 * Maps one sales order posting item row onto typed accessors by column name: its posting, sales
 * order item, recorded ship or receipt item, quantity, posted cost and export details.
 */
package com.peldatec.common.tables.postsoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the PostSOItem table.
 */
public class PostSOItemRecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 490;

    public PostSOItemRecord()
    {
        super("PostSOItem", TABLE_ID);
    }

    public PostSOItemRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * PostSOManager.addItem treats a postSOID of 0 as no posting yet, and sets it then.
     */
    public int getPostSOID() { return getInt("postSOID"); }
    public void setPostSOID(int v) { setValue("postSOID", Integer.valueOf(v)); }
    public int getSOItemID() { return getInt("SOItemID"); }
    public void setSOItemID(int v) { setValue("SOItemID", Integer.valueOf(v)); }
    /**
     * recordID is compared in SQL with ShipItem, ReceiptItem or SOItem IDs, depending on the item
     * type and the kind of order.
     */
    public int getRecordID() { return getInt("recordID"); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
    public Quantity getQty() { return getQuantity("qty"); }
    public void setQty(Quantity v) { setValue("qty", v); }
    /**
     * The cost finders compare postedTotalCost with the current cost, so setting it to the current
     * cost takes the item out of their results.
     */
    public Money getPostedTotalCost() { return getMoney("postedTotalCost"); }
    public void setPostedTotalCost(Money v) { setValue("postedTotalCost", v); }
    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public String getExtTxnLineID() { return getString("extTxnLineID"); }
    public void setExtTxnLineID(String v) { setValue("extTxnLineID", v); }
    public String getExtTxnHash() { return getString("extTxnHash"); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
