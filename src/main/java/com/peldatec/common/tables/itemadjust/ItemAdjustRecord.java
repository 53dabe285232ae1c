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
    public static final int TABLE_ID = 270;
    public static final int RECORD_TYPE = TABLE_ID;

    public ItemAdjustRecord()
    {
        super("ItemAdjust", TABLE_ID);
    }

    public ItemAdjustRecord(RecordCore core)
    {
        super(core);
    }

    public Money getAmount() { return getMoney("amount"); }
    public String getDescription() { return getString("description"); }
    public int getExpenseAsAccountID() { return getInt("expenseAsAccountID"); }
    public int getIncomeAsAccountID() { return getInt("incomeAsAccountID"); }
    public String getName() { return getString("name"); }
    public Quantity getPercentage() { return getQuantity("percentage"); }
    public int getTypeID() { return getInt("typeID"); }
    public boolean isTaxableFlag() { return getBoolean("taxableFlag"); }
}
