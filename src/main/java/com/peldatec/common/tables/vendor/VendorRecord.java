/*
 * Maps one row of the Vendor table onto named column values held by BaseRecord. The columns cover
 * the name, account and accounting fields, active flag and minimum order amount. They also cover
 * entry and change dates, default carrier, payment and ship terms, note, status and the last user
 * to change the row. Ints and booleans are boxed before storing, while Money and Date values are
 * stored as given. minOrderAmount, note and statusID can only be read here.
 */
package com.peldatec.common.tables.vendor;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the Vendor table.
 */
public class VendorRecord extends BaseRecord
{
    public static final int TABLE_ID = 800;
    /**
     * Same value as TABLE_ID; it is the recordType that TrackingInfoManager.findAllByRecord takes
     * for a vendor row.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public VendorRecord()
    {
        super("Vendor", TABLE_ID);
    }

    public VendorRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public int getAccountID() { return getInt("accountID"); }

    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public String getAccountingHash() { return getString("accountingHash"); }

    public void setAccountingHash(String v) { setValue("accountingHash", v); }

    public String getAccountingID() { return getString("accountingID"); }

    public void setAccountingID(String v) { setValue("accountingID", v); }

    /**
     * This is the flag that VendorPartsManager.findDefaultForPartID tests with activeFlag = 1 when
     * only active vendors may count.
     */
    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }

    public String getAccountNum() { return getString("accountNum"); }

    public void setAccountNum(String v) { setValue("accountNum", v); }

    public Money getMinOrderAmount() { return getMoney("minOrderAmount"); }

    public Date getDateEntered() { return getDate("dateEntered"); }

    public void setDateEntered(Date v) { setValue("dateEntered", v); }

    public Date getDateLastModified() { return getDate("dateLastModified"); }

    /**
     * Only this setter changes dateLastModified; no other setter here updates it, so callers set
     * it themselves along with setLastChangedUser.
     */
    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }

    public int getDefaultCarrierID() { return getInt("defaultCarrierID"); }

    public void setDefaultCarrierID(int v) { setValue("defaultCarrierID", Integer.valueOf(v)); }

    public int getDefaultPaymentTermsID() { return getInt("defaultPaymentTermsID"); }

    public void setDefaultPaymentTermsID(int v) { setValue("defaultPaymentTermsID", Integer.valueOf(v)); }

    public int getDefaultShipTermsID() { return getInt("defaultShipTermsID"); }

    public void setDefaultShipTermsID(int v) { setValue("defaultShipTermsID", Integer.valueOf(v)); }

    public String getNote() { return getString("note"); }

    public int getStatusID() { return getInt("statusID"); }

    public void setLastChangedUser(String v) { setValue("lastChangedUser", v); }
}
