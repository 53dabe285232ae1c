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
    public static final int RECORD_TYPE = TABLE_ID;

    public PartRecord()
    {
        super("Part", TABLE_ID);
    }

    public PartRecord(RecordCore core)
    {
        super(core);
    }

    public int getAdjustmentAccountID() { return getInt("adjustmentAccountID"); }
    public int getCogsAccountID() { return getInt("cogsAccountID"); }
    public Quantity getCycleCountTol() { return getQuantity("cycleCountTol"); }
    public void setCycleCountTol(Quantity v) { setValue("cycleCountTol", v); }
    public int getDefaultBOMID() { return getInt("defaultBOMID"); }
    public void setDefaultProductID(int v) { setValue("defaultProductID", Integer.valueOf(v)); }
    public String getDescription() { return getString("description"); }
    public int getInventoryAccountID() { return getInt("inventoryAccountID"); }
    public String getNum() { return getString("num"); }
    public int getScrapAccountID() { return getInt("scrapAccountID"); }
    public Money getStdCost() { return getMoney("stdCost"); }
    public int getTypeID() { return getInt("typeID"); }
    public String getUPC() { return getString("UPC"); }
    public int getUomID() { return getInt("uomID"); }
    public int getVarianceAccountID() { return getInt("varianceAccountID"); }
    public Quantity getWeight() { return getQuantity("weight"); }
    public int getWeightUOMID() { return getInt("weightUOMID"); }
    public boolean isConfigureable() { return getBoolean("configureable"); }
    public boolean isPickInUOMofPart() { return getBoolean("pickInUOMofPart"); }
}
