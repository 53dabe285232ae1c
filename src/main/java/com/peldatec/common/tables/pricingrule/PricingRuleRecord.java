/*
 * Maps one PricingRule row to typed accessors. Each setter stores its value under the column name,
 * boxed where it is a primitive. Each getter reads the value back through the BaseRecord helpers
 * as a String, int, boolean, Quantity, Date, BigDecimal or Money. PricingRuleManager filters on
 * the activeFlag and productID columns that these accessors use.
 */
package com.peldatec.common.tables.pricingrule;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of the PricingRule table.
 */
public class PricingRuleRecord extends BaseRecord
{
    public static final int TABLE_ID = 540;

    public PricingRuleRecord()
    {
        super("PricingRule", TABLE_ID);
    }

    public PricingRuleRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    /**
     * A productID of 0 marks a rule that PricingRuleManager returns for every product.
     */
    public int getProductID() { return getInt("productID"); }

    public void setProductID(int v) { setValue("productID", Integer.valueOf(v)); }

    public int getCustomerID() { return getInt("customerID"); }

    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }

    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }

    public Quantity getMinQty() { return getQuantity("minQty"); }

    public void setMinQty(Quantity v) { setValue("minQty", v); }

    public Date getDateBegin() { return getDate("dateBegin"); }

    public void setDateBegin(Date v) { setValue("dateBegin", v); }

    public Date getDateEnd() { return getDate("dateEnd"); }

    public void setDateEnd(Date v) { setValue("dateEnd", v); }

    public int getTypeID() { return getInt("typeID"); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public int getCostBasisID() { return getInt("costBasisID"); }

    public void setCostBasisID(int v) { setValue("costBasisID", Integer.valueOf(v)); }

    /**
     * A missing percentage reads as BigDecimal.ZERO, so callers can compute with it directly; a
     * rule stored with no percentage gives 0 here rather than null.
     */
    public BigDecimal getPercentage() { BigDecimal v = getDecimal("percentage"); return v == null ? BigDecimal.ZERO : v; }

    public void setPercentage(BigDecimal v) { setValue("percentage", v); }

    public Money getAmount() { return getMoney("amount"); }

    public void setAmount(Money v) { setValue("amount", v); }
}
