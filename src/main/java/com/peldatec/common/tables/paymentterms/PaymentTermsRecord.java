/*
 * Holds one PaymentTerms row: its name, its active, default and read-only flags, and the type, day
 * counts, next-month value and discount that describe the terms, each read and written by column
 * name.
 */
package com.peldatec.common.tables.paymentterms;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.math.BigDecimal;

/**
 * A row of the PaymentTerms table.
 */
public class PaymentTermsRecord extends BaseRecord
{
    /**
     * Table number passed to BaseRecord with the name PaymentTerms.
     */
    public static final int TABLE_ID = 420;

    public PaymentTermsRecord()
    {
        super("PaymentTerms", TABLE_ID);
    }

    public PaymentTermsRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    /**
     * The flag is stored as a Boolean object, while PaymentTermsManager binds it as 1 or 0 when
     * searching.
     */
    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }

    public boolean isDefaultTerm() { return getBoolean("defaultTerm"); }

    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setDefaultTerm(boolean v) { setValue("defaultTerm", Boolean.valueOf(v)); }

    public int getTypeID() { return getInt("typeID"); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    /**
     * netDays, discountDays and nextMonth are plain ints, and nothing here checks their range.
     */
    public int getNetDays() { return getInt("netDays"); }

    public void setNetDays(int v) { setValue("netDays", Integer.valueOf(v)); }

    public int getDiscountDays() { return getInt("discountDays"); }

    public void setDiscountDays(int v) { setValue("discountDays", Integer.valueOf(v)); }

    /**
     * A missing discount is read as zero, so callers can do arithmetic without a null check; a
     * stored 2.5 comes back as 2.5 and an empty column as 0.
     */
    public BigDecimal getDiscount() { BigDecimal v = getDecimal("discount"); return v == null ? BigDecimal.ZERO : v; }

    public void setDiscount(BigDecimal v) { setValue("discount", v); }

    public int getNextMonth() { return getInt("nextMonth"); }

    public void setNextMonth(int v) { setValue("nextMonth", Integer.valueOf(v)); }

    public boolean isReadOnly() { return getBoolean("readOnly"); }

    public void setReadOnly(boolean v) { setValue("readOnly", Boolean.valueOf(v)); }
}
