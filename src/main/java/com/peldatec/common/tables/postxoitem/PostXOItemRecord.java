/*
 * Maps one PostXOItem row: recordID and postedTotalCost can be read, with the cost returned as
 * Money, and extTxnLineID can be written. Records are created for "PostXOItem" with TABLE_ID or
 * wrapped from a loaded RecordCore.
 */
package com.peldatec.common.tables.postxoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

/**
 * A row of the PostXOItem table.
 */
public class PostXOItemRecord extends BaseRecord
{
    public static final int TABLE_ID = 530;

    public PostXOItemRecord()
    {
        super("PostXOItem", TABLE_ID);
    }

    public PostXOItemRecord(RecordCore core)
    {
        super(core);
    }

    public int getRecordID() { return getInt("recordID"); }
    public Money getPostedTotalCost() { return getMoney("postedTotalCost"); }
    public void setExtTxnLineID(String v) { setValue("extTxnLineID", v); }
}
