/*
 * Maps one Company row to typed getters and setters keyed by column name, boxing int and boolean
 * values before they reach setValue.
 */
package com.peldatec.common.tables.company;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Company table.
 */
public class CompanyRecord extends BaseRecord
{
    public static final int TABLE_ID = 100;
    /**
     * RECORD_TYPE is the same number as TABLE_ID, so either constant gives the same value.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    /**
     * The no-argument form starts a record for the Company table; the RecordCore form wraps a core
     * that already exists.
     */
    public CompanyRecord()
    {
        super("Company", TABLE_ID);
    }

    public CompanyRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public int getAccountID() { return getInt("accountID"); }

    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public int getDefaultCarrierID() { return getInt("defaultCarrierID"); }

    public String getEANUCCPrefix() { return getString("EANUCCPrefix"); }

    /**
     * CompanyManager.getDefaultCompany selects the company whose column for this flag equals 1.
     */
    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }
}
