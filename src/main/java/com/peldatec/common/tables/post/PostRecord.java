/*
 * Holds one Post row: its type, status, the order and record it refers to, customer, quantity and
 * amount, creation and posting dates, and the txnID, txnLineID and editSequence strings. New posts
 * get the current time as their creation date through setDefaultValues.
 */
package com.peldatec.common.tables.post;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the Post table.
 */
public class PostRecord extends BaseRecord
{
    /**
     * Table number passed to BaseRecord with the name Post.
     */
    public static final int TABLE_ID = 450;
    /**
     * Same value as TABLE_ID, under a second name.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public PostRecord()
    {
        super("Post", TABLE_ID);
    }

    public PostRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * The defaults of schema.sql, and the creation date of a new post: now.
     */
    @Override
    public void setDefaultValues()
    {
        // The superclass defaults are applied first, so the date set next cannot be overwritten by
        // them.
        super.setDefaultValues();
        // The creation time is the moment this method runs; calling it again replaces that time.
        setDateCreated(new Date());
    }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public int getOrderTypeID() { return getInt("orderTypeID"); }
    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }
    public int getOrderID() { return getInt("orderID"); }
    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }
    /**
     * refID is the record the post is about; PostManager matches it together with typeID, and for
     * type 50 against a part ID.
     */
    public int getRefID() { return getInt("refID"); }
    public void setRefID(int v) { setValue("refID", Integer.valueOf(v)); }
    public int getRefItemID() { return getInt("refItemID"); }
    public void setRefItemID(int v) { setValue("refItemID", Integer.valueOf(v)); }
    public int getCustomerID() { return getInt("customerID"); }
    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }
    /**
     * quantity, serialNum and refNumber can be written but have no getters here.
     */
    public void setQuantity(Quantity v) { setValue("quantity", v); }
    public Money getAmount() { return getMoney("amount"); }
    public void setAmount(Money v) { setValue("amount", v); }
    public void setSerialNum(String v) { setValue("serialNum", v); }
    public Date getDateCreated() { return getDate("dateCreated"); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    /**
     * datePosted is separate from dateCreated; PostManager's date range looks only at dateCreated.
     */
    public Date getDatePosted() { return getDate("datePosted"); }
    public void setDatePosted(Date v) { setValue("datePosted", v); }
    /**
     * txnID, txnLineID and editSequence are kept as strings, exactly as set.
     */
    public String getTxnID() { return getString("txnID"); }
    public void setTxnID(String v) { setValue("txnID", v); }
    public String getTxnLineID() { return getString("txnLineID"); }
    public void setTxnLineID(String v) { setValue("txnLineID", v); }
    public String getEditSequence() { return getString("editSequence"); }
    public void setEditSequence(String v) { setValue("editSequence", v); }
    public void setRefNumber(String v) { setValue("refNumber", v); }
}
