/*
 * Maps one Customer row to typed getters and setters keyed by column name. Money is read as Money
 * and timestamps as Date, and ints and booleans are boxed before setValue. Rows form a tree
 * through parentID, which CustomerManager uses to list children and to scope name uniqueness.
 */
package com.peldatec.common.tables.customer;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the Customer table.
 */
public class CustomerRecord extends BaseRecord
{
    public static final int TABLE_ID = 220;
    /**
     * RECORD_TYPE equals TABLE_ID, so either constant gives the same number.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public CustomerRecord()
    {
        super("Customer", TABLE_ID);
    }

    public CustomerRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public String getNumber() { return getString("number"); }

    public void setNumber(String v) { setValue("number", v); }

    public int getAccountID() { return getInt("accountID"); }

    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public String getAccountingHash() { return getString("accountingHash"); }

    public void setAccountingHash(String v) { setValue("accountingHash", v); }

    /**
     * accountingID is the key that CustomerManager.findByAccountingID looks up, returning the
     * lowest-ID row when there are duplicates.
     */
    public String getAccountingID() { return getString("accountingID"); }

    public void setAccountingID(String v) { setValue("accountingID", v); }

    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }

    /**
     * The credit limit is kept in the Money type rather than as a double.
     */
    public Money getCreditLimit() { return getMoney("creditLimit"); }

    public void setCreditLimit(Money v) { setValue("creditLimit", v); }

    public Date getDateCreated() { return getDate("dateCreated"); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public Date getDateLastModified() { return getDate("dateLastModified"); }

    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }

    public int getDefaultCarrierID() { return getInt("defaultCarrierID"); }

    public int getDefaultPaymentTermsID() { return getInt("defaultPaymentTermsID"); }

    public void setDefaultPaymentTermsID(int v) { setValue("defaultPaymentTermsID", Integer.valueOf(v)); }

    public int getDefaultSalesmanID() { return getInt("defaultSalesmanID"); }

    public void setDefaultSalesmanID(int v) { setValue("defaultSalesmanID", Integer.valueOf(v)); }

    public int getDefaultShipTermsID() { return getInt("defaultShipTermsID"); }

    public void setDefaultShipTermsID(int v) { setValue("defaultShipTermsID", Integer.valueOf(v)); }

    /**
     * jobDepth is stored as given; this class does not work it out from parentID.
     */
    public int getJobDepth() { return getInt("jobDepth"); }

    public void setJobDepth(int v) { setValue("jobDepth", Integer.valueOf(v)); }

    public String getNote() { return getString("note"); }

    public void setNote(String v) { setValue("note", v); }

    /**
     * parentID links a row to its parent customer. CustomerManager.findAllByParentID lists rows by
     * this column, sorted by name.
     */
    public int getParentID() { return getInt("parentID"); }

    public void setParentID(int v) { setValue("parentID", Integer.valueOf(v)); }

    /**
     * statusID has only a getter here, so it is read through this class but not written.
     */
    public int getStatusID() { return getInt("statusID"); }

    /**
     * getTaxExempt and isTaxExempt read the same taxExempt column and always agree.
     */
    public boolean getTaxExempt() { return getBoolean("taxExempt"); }

    public boolean isTaxExempt() { return getBoolean("taxExempt"); }

    public void setTaxExempt(boolean v) { setValue("taxExempt", Boolean.valueOf(v)); }

    public String getTaxExemptNumber() { return getString("taxExemptNumber"); }

    public void setTaxExemptNumber(String v) { setValue("taxExemptNumber", v); }

    public int getTaxRateID() { return getInt("taxRateID"); }

    public void setTaxRateID(int v) { setValue("taxRateID", Integer.valueOf(v)); }

    public void setLastChangedUser(String v) { setValue("lastChangedUser", v); }
}
