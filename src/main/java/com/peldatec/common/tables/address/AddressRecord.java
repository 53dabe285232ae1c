/*
 * Typed get and set pairs over the columns of an Address row. Name and address lines are strings;
 * state, country, type and location group are int IDs; the default and residential flags are
 * booleans. The no-argument constructor starts a new Address row; the other wraps existing row
 * data.
 */
package com.peldatec.common.tables.address;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Address table.
 */
public class AddressRecord extends BaseRecord
{
    public static final int TABLE_ID = 50;

    public AddressRecord()
    {
        super("Address", TABLE_ID);
    }

    public AddressRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * accountID can be set but has no getter here; AddressManager filters on it in SQL instead.
     */
    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public String getAddressName() { return getString("addressName"); }

    public void setAddressName(String v) { setValue("addressName", v); }

    public String getAddress() { return getString("address"); }

    public void setAddress(String v) { setValue("address", v); }

    public String getCity() { return getString("city"); }

    public void setCity(String v) { setValue("city", v); }

    public int getStateID() { return getInt("stateID"); }

    public void setStateID(int v) { setValue("stateID", Integer.valueOf(v)); }

    public int getCountryID() { return getInt("countryID"); }

    public void setCountryID(int v) { setValue("countryID", Integer.valueOf(v)); }

    public String getZip() { return getString("zip"); }

    public void setZip(String v) { setValue("zip", v); }

    public int getTypeID() { return getInt("typeID"); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    /**
     * Named getDefaultFlag rather than isDefaultFlag, unlike isResidentialFlag. AddressManager
     * finds defaults by defaultFlag = 1.
     */
    public boolean getDefaultFlag() { return getBoolean("defaultFlag"); }

    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }

    /**
     * Rows with a value above 0 are the ones findAllWithLocationGroups returns.
     */
    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    public boolean isResidentialFlag() { return getBoolean("residentialFlag"); }

    public void setResidentialFlag(boolean v) { setValue("residentialFlag", Boolean.valueOf(v)); }
}
