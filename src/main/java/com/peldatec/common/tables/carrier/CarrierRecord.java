/*
 * Maps one Carrier row to typed access, reading and writing its name column through BaseRecord's
 * generic getString and setValue under the column's name.
 */
package com.peldatec.common.tables.carrier;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Carrier table.
 */
public class CarrierRecord extends BaseRecord
{
    public static final int TABLE_ID = 90;

    public CarrierRecord()
    {
        super("Carrier", TABLE_ID);
    }

    public CarrierRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
    public void setName(String v) { setValue("name", v); }
}
