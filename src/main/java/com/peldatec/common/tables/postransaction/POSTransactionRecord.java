/*
 * Maps one point-of-sale payment row onto typed accessors by column name: its sales order, method,
 * amount, time, deposit account, reference and confirmation.
 */
package com.peldatec.common.tables.postransaction;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the POSTransaction table.
 */
public class POSTransactionRecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 380;

    public POSTransactionRecord()
    {
        super("POSTransaction", TABLE_ID);
    }

    public POSTransactionRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * findAllBySOID filters on soID and sorts by dateTime, so these column names must match its
     * SQL.
     */
    public int getSoID() { return getInt("soID"); }
    public void setSoID(int v) { setValue("soID", Integer.valueOf(v)); }
    public int getPaymentMethodID() { return getInt("paymentMethodID"); }
    public Money getAmount() { return getMoney("amount"); }
    public Date getDateTime() { return getDate("dateTime"); }
    public int getDepositToAccountID() { return getInt("depositToAccountID"); }
    public String getReference() { return getString("reference"); }
    public void setReference(String v) { setValue("reference", v); }
    public Date getExpDate() { return getDate("expDate"); }
    public void setConfirmation(String v) { setValue("confirmation", v); }
    public int getUserID() { return getInt("userID"); }
    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }
}
