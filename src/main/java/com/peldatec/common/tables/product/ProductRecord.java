/*
 * Maps one Product row to typed accessors. Each setter stores its value under a column name, boxed
 * where it is a primitive, and each getter reads that column back as a String, int, boolean,
 * Quantity, Money or Date. The column names match those in ProductManager's SQL, such as num,
 * partID and kitFlag. The no-argument constructor starts a "Product" record with TABLE_ID; the
 * other wraps a RecordCore already loaded.
 */
package com.peldatec.common.tables.product;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import java.util.Date;

/**
 * A row of the Product table.
 */
public class ProductRecord extends BaseRecord
{
    public static final int TABLE_ID = 550;
    /**
     * RECORD_TYPE holds the same value as TABLE_ID.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public ProductRecord()
    {
        super("Product", TABLE_ID);
    }

    public ProductRecord(RecordCore core)
    {
        super(core);
    }

    public void setAccountingHash(String v) { setValue("accountingHash", v); }
    public void setAccountingID(String v) { setValue("accountingID", v); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }
    public int getDefaultSOItemType() { return getInt("defaultSOItemType"); }
    public void setDefaultSOItemType(int v) { setValue("defaultSOItemType", Integer.valueOf(v)); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
    public int getIncomeAccountID() { return getInt("incomeAccountID"); }
    public void setIncomeAccountID(int v) { setValue("incomeAccountID", Integer.valueOf(v)); }
    public String getNum() { return getString("num"); }
    public void setNum(String v) { setValue("num", v); }
    public int getPartID() { return getInt("partID"); }
    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
    public String getSKU() { return getString("SKU"); }
    public int getUOMID() { return getInt("UOMID"); }
    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }
    public String getUPC() { return getString("UPC"); }
    public Quantity getWeight() { return getQuantity("weight"); }
    public int getWeightUOMID() { return getInt("weightUOMID"); }
    public boolean isActiveFlag() { return getBoolean("activeFlag"); }
    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }
    /**
     * kitFlag decides which queries see the product: ProductManager lists only kitFlag = 0 rows as
     * core products and keeps only kitFlag = 1 rows as sub-kits.
     */
    public boolean isKitFlag() { return getBoolean("kitFlag"); }
    public void setKitFlag(boolean v) { setValue("kitFlag", Boolean.valueOf(v)); }
    public boolean isTaxableFlag() { return getBoolean("taxableFlag"); }
    public void setTaxableFlag(boolean v) { setValue("taxableFlag", Boolean.valueOf(v)); }
    public boolean isUsePriceFlag() { return getBoolean("usePriceFlag"); }

    public Money getPrice() { return getMoney("price"); }
    public void setPrice(Money v) { setValue("price", v); }
}
