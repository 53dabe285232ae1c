/*
 * Holds one ItemAdjust row as pairs of typed getters and setters over named columns. Each pair
 * reads and writes the same column name: ints and booleans are boxed on write and read back
 * through getInt and getBoolean, while Money, Quantity and String values are stored as given.
 */
package com.peldatec.common.tables.itemadjust;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the ItemAdjust table.
 */
public class ItemAdjustRecord extends BaseRecord
{
    /**
     * Table number 270, passed to BaseRecord with the name ItemAdjust by the no-argument
     * constructor.
     */
    public static final int TABLE_ID = 270;

    public ItemAdjustRecord()
    {
        super("ItemAdjust", TABLE_ID);
    }

    public ItemAdjustRecord(RecordCore core)
    {
        super(core);
    }

    public Money getAmount() { return getMoney("amount"); }
    public void setAmount(Money v) { setValue("amount", v); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
    /**
     * The expense and income columns hold account IDs as plain ints, not account records.
     */
    public int getExpenseAsAccountID() { return getInt("expenseAsAccountID"); }
    public void setExpenseAsAccountID(int v) { setValue("expenseAsAccountID", Integer.valueOf(v)); }
    public int getIncomeAsAccountID() { return getInt("incomeAsAccountID"); }
    public void setIncomeAsAccountID(int v) { setValue("incomeAsAccountID", Integer.valueOf(v)); }
    /**
     * name is the column ItemAdjustManager matches in findByName and isUnique.
     */
    public String getName() { return getString("name"); }
    public void setName(String v) { setValue("name", v); }
    public Quantity getPercentage() { return getQuantity("percentage"); }
    public void setPercentage(Quantity v) { setValue("percentage", v); }
    public int getTypeID() { return getInt("typeID"); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    /**
     * A boolean column, boxed with Boolean.valueOf on write and read back through getBoolean.
     */
    public boolean isTaxableFlag() { return getBoolean("taxableFlag"); }
    public void setTaxableFlag(boolean v) { setValue("taxableFlag", Boolean.valueOf(v)); }
}
