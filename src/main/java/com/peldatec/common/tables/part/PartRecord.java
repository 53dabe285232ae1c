/*
 * Holds one Part row as typed accessors for its number, description, type, units, costs, weight,
 * account IDs and flags. Getters read through getInt, getString, getMoney, getQuantity and
 * getBoolean. Setters box ints and store Money, Quantity and String objects as given. Several
 * columns can only be read, and defaultProductID can only be written.
 */
package com.peldatec.common.tables.part;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the Part table.
 */
public class PartRecord extends BaseRecord
{
    public static final int TABLE_ID = 390;
    /**
     * RECORD_TYPE equals TABLE_ID, so code using either constant gets 390.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public PartRecord()
    {
        super("Part", TABLE_ID);
    }

    public PartRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * The account columns (adjustment, COGS, inventory, scrap and variance) are int IDs, and only
     * COGS and inventory have setters.
     */
    public int getAdjustmentAccountID() { return getInt("adjustmentAccountID"); }
    public int getCogsAccountID() { return getInt("cogsAccountID"); }
    public void setCogsAccountID(int v) { setValue("cogsAccountID", Integer.valueOf(v)); }
    public Quantity getCycleCountTol() { return getQuantity("cycleCountTol"); }
    public void setCycleCountTol(Quantity v) { setValue("cycleCountTol", v); }
    public int getDefaultBOMID() { return getInt("defaultBOMID"); }
    /**
     * Write-only here; PartManager.getAllByDefaultProduct filters on this column.
     */
    public void setDefaultProductID(int v) { setValue("defaultProductID", Integer.valueOf(v)); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
    public int getInventoryAccountID() { return getInt("inventoryAccountID"); }
    public void setInventoryAccountID(int v) { setValue("inventoryAccountID", Integer.valueOf(v)); }
    public String getNum() { return getString("num"); }
    public void setNum(String v) { setValue("num", v); }
    public int getScrapAccountID() { return getInt("scrapAccountID"); }
    public Money getStdCost() { return getMoney("stdCost"); }
    public void setStdCost(Money v) { setValue("stdCost", v); }
    public int getTypeID() { return getInt("typeID"); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    /**
     * Read under the upper-case column name UPC, unlike the camelCase names of the other columns.
     */
    public String getUPC() { return getString("UPC"); }
    public int getUomID() { return getInt("uomID"); }
    public void setUomID(int v) { setValue("uomID", Integer.valueOf(v)); }
    public int getVarianceAccountID() { return getInt("varianceAccountID"); }
    /**
     * weight and weightUOMID are read-only here and separate from uomID, which has both a getter
     * and a setter.
     */
    public Quantity getWeight() { return getQuantity("weight"); }
    public int getWeightUOMID() { return getInt("weightUOMID"); }
    /**
     * Both boolean getters have no setters, so these flags are only read through this class.
     */
    public boolean isConfigureable() { return getBoolean("configureable"); }
    public boolean isPickInUOMofPart() { return getBoolean("pickInUOMofPart"); }
}
