/*
 * Wraps one row of the ShipCarton table with typed getters and setters over named columns; the
 * freight amount and weight go through Money and Quantity rather than plain numbers, and shipID
 * ties each carton to its Ship row.
 */
package com.peldatec.common.tables.shipcarton;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the ShipCarton table.
 */
public class ShipCartonRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Passed with the "ShipCarton" table name to BaseRecord by the no-argument constructor.
     */
    public static final int TABLE_ID = 690;

    public ShipCartonRecord()
    {
        super("ShipCarton", TABLE_ID);
    }

    public ShipCartonRecord(RecordCore core)
    {
        super(core);
    }

    public int getCartonNum() { return getInt("cartonNum"); }

    public Date getDateCreated() { return getDate("dateCreated"); }

    public Money getFreightAmount() { return getMoney("freightAmount"); }

    public Quantity getFreightWeight() { return getQuantity("freightWeight"); }

    /**
     * ShipCartonManager.findAllByShipID selects on this column.
     */
    public int getShipID() { return getInt("shipID"); }

    public String getSscc() { return getString("sscc"); }

    public String getTrackingNum() { return getString("trackingNum"); }

    /**
     * The carrier, order and order type columns can be written here but have no getter in this
     * class.
     */
    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }

    public void setCartonNum(int v) { setValue("cartonNum", Integer.valueOf(v)); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setFreightAmount(Money v) { setValue("freightAmount", v); }

    public void setFreightWeight(Quantity v) { setValue("freightWeight", v); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setShipID(int v) { setValue("shipID", Integer.valueOf(v)); }

    public void setSscc(String v) { setValue("sscc", v); }

    public void setTrackingNum(String v) { setValue("trackingNum", v); }
}
