/*
 * Maps one Contact row to typed access: the account and address it belongs to, its type, name,
 * datus value and default flag. Ints and booleans are boxed before setValue.
 */
package com.peldatec.common.tables.contact;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Contact table.
 */
public class ContactRecord extends BaseRecord
{
    public static final int TABLE_ID = 110;

    public ContactRecord()
    {
        super("Contact", TABLE_ID);
    }

    public ContactRecord(RecordCore core)
    {
        super(core);
    }

    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public void setAddressID(int v) { setValue("addressID", Integer.valueOf(v)); }

    public int getTypeID() { return getInt("typeID"); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public String getContactName() { return getString("contactName"); }

    public void setContactName(String v) { setValue("contactName", v); }

    public String getDatus() { return getString("datus"); }

    public void setDatus(String v) { setValue("datus", v); }

    /**
     * ContactManager.findDefaultByType matches rows where this flag equals 1. When several
     * contacts of one type are flagged, only the one with the lowest ID is found.
     */
    public boolean isDefaultFlag() { return getBoolean("defaultFlag"); }

    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }
}
