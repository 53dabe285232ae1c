/*
 * Wraps one row of the SOItem table, a sales order line, and keeps its total price in step with
 * unit price and quantity to fulfil. setUnitPrice and setQtyToFulfill store the new value and then
 * call updateTotalPrice, which rewrites totalPrice except on line types whose total the order
 * sets; setUnitPrice then tells registered listeners. The record also holds the product and part
 * records given to setData, a transient DBManager link set by connect, and a PropertyChangeSupport
 * made on first use. A line built with new starts from the table defaults, unlike one built from a
 * RecordCore.
 */
package com.peldatec.common.tables.soitem;

import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of the SOItem table.
 */
public class SOItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Passed with the "SOItem" table name by the no-argument constructor; RECORD_TYPE repeats it,
     * and SOItemManager uses it for both table IDs of kit links.
     */
    public static final int TABLE_ID = 660;
    public static final int RECORD_TYPE = TABLE_ID;

    /** The database manager the record was connected to; it does not travel with the record. */
    private transient DBManager dbManager;
    /** Told of unit price changes; the listeners do not travel with the record. */
    private transient PropertyChangeSupport changes;
    /**
     * Set by setData or the setters below; unlike dbManager and changes these fields are not
     * marked transient, and loadValues leaves them as they are.
     */
    private ProductRecord productRecord;
    private PartRecord partRecord;

    public SOItemRecord()
    {
        super("SOItem", TABLE_ID);
        // Lines are made with new as well as through the manager, so each starts with the defaults
        // and a scheduled date (the SO line compares it before changing it).
        setDefaultValues();
        // Set after setDefaultValues, so a new line starts with the current date and time here.
        setValue("dateScheduledFulfillment", new Date());
    }

    /**
     * No defaults are applied and no scheduled date is set; the values come from the core as they
     * are.
     */
    public SOItemRecord(RecordCore core)
    {
        super(core);
    }

    public Money getAdjustAmount() { return getMoney("adjustAmount"); }

    public Percent getAdjustPercentage()
    {
        // A null column reads as a zero Percent; otherwise toPlainString keeps exponent notation
        // out of the string, so a stored 1E+1 becomes "10" and 0.15 stays "0.15".
        BigDecimal value = getDecimal("adjustPercentage");
        return new Percent(value == null ? "0" : value.toPlainString());
    }

    public String getCustomerPartNum() { return getString("customerPartNum"); }

    public Date getDateLastFulfillment() { return getDate("dateLastFulfillment"); }

    public Date getDateScheduledFulfillment() { return getDate("dateScheduledFulfillment"); }

    public String getDescription() { return getString("description"); }

    public int getExchangeSOLineItem() { return getInt("exchangeSOLineItem"); }

    public int getItemAdjustID() { return getInt("itemAdjustID"); }

    public String getNote() { return getString("note"); }

    /** The price of one unit: the unit price. */
    public Money getPriceEach() { return getMoney("unitPrice"); }

    public int getProductID() { return getInt("productID"); }

    public String getProductNum() { return getString("productNum"); }

    public int getQbClassID() { return getInt("qbClassID"); }

    public Quantity getQtyFulfilled() { return getQuantity("qtyFulfilled"); }

    public Quantity getQtyPicked() { return getQuantity("qtyPicked"); }

    public Quantity getQtyToFulfill() { return getQuantity("qtyToFulfill"); }

    public int getSOID() { return getInt("SOID"); }

    public int getSOLineItem() { return getInt("SOLineItem"); }

    public int getStatusID() { return getInt("statusID"); }

    public int getTaxID() { return getInt("taxID"); }

    public boolean getTaxableFlag() { return getBoolean("taxableFlag"); }

    public Money getTotalCost() { return getMoney("totalCost"); }

    public Money getTotalPrice() { return getMoney("totalPrice"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUOMID() { return getInt("UOMID"); }

    public Money getUnitCost() { return getMoney("unitCost"); }

    public Money getUnitPrice() { return getMoney("unitPrice"); }

    public boolean isShowItemFlag() { return getBoolean("showItemFlag"); }

    public boolean isTaxableFlag() { return getBoolean("taxableFlag"); }

    public void setAdjustAmount(Money v) { setValue("adjustAmount", v); }

    /**
     * Takes a Percent, or a Quantity holding the same fraction.
     */
    public void setAdjustPercentage(Quantity v) { setValue("adjustPercentage", v); }

    public void setDateLastFulfillment(Date v) { setValue("dateLastFulfillment", v); }

    public void setDateScheduledFulfillment(Date v) { setValue("dateScheduledFulfillment", v); }

    public void setDescription(String v) { setValue("description", v); }

    public void setExchangeSOLineItem(int v) { setValue("exchangeSOLineItem", Integer.valueOf(v)); }

    public void setItemAdjustID(int v) { setValue("itemAdjustID", Integer.valueOf(v)); }

    public void setProductID(int v) { setValue("productID", Integer.valueOf(v)); }

    public void setProductNum(String v) { setValue("productNum", v); }

    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }

    public void setQtyFulfilled(Quantity v) { setValue("qtyFulfilled", v); }

    public void setQtyPicked(Quantity v) { setValue("qtyPicked", v); }

    public void setQtyToFulfill(Quantity v)
    {
        setValue("qtyToFulfill", v);
        // The total is worked out after the new quantity is stored, since updateTotalPrice reads
        // it back; 4 units at a unit price of 2.50 give a total of 10.00.
        updateTotalPrice();
    }

    public void setRevLevel(String v) { setValue("revLevel", v); }

    public void setSOID(int v) { setValue("SOID", Integer.valueOf(v)); }

    public void setSOLineItem(int v) { setValue("SOLineItem", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTaxID(int v) { setValue("taxID", Integer.valueOf(v)); }

    public void setTaxRate(float v) { setValue("taxRate", Double.valueOf(v)); }

    public void setTaxableFlag(boolean v) { setValue("taxableFlag", Boolean.valueOf(v)); }

    public void setTotalCost(Money v) { setValue("totalCost", v); }

    public void setTotalPrice(Money v) { setValue("totalPrice", v); }

    /**
     * Changing the type does not recompute the total; only the quantity and unit price setters do.
     */
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }

    /**
     * Tells the listeners (the order holding this line) of the new unit price, after the line's
     * total follows it.
     */
    public void setUnitPrice(Money v)
    {
        // The old price is read before it is overwritten, so listeners get both values.
        Money old = getUnitPrice();
        setValue("unitPrice", v);
        // The total changes before listeners hear of it, so one that reads getTotalPrice sees the
        // new total.
        updateTotalPrice();
        // changes is null until the first listener is added, and again after the record is read
        // back from a stream, as it is transient.
        if (changes != null) {
            // PropertyChangeSupport fires nothing when old and new are both non-null and equal, so
            // setting the same price again tells no one.
            changes.firePropertyChange("unitPrice", old, v);
        }
    }

    /**
     * A line's total is its unit price times the quantity to fulfil, to the cent. The order works
     * out the totals of subtotal, percentage discount, percentage tax and associated price lines
     * itself, so those keep what it sets.
     */
    private void updateTotalPrice()
    {
        int type = getTypeID();
        // A tax line with a zero adjust percentage still gets unit price times quantity, 3.00
        // times 1 giving 3.00; a tax line with a non-zero percentage keeps its total, like the
        // subtotal, percentage discount and associated price lines.
        if (type != SOItemTypeConst.SUBTOTAL.getId() && type != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                && type != SOItemTypeConst.ASSOC_PRICE.getId()
                && !(type == SOItemTypeConst.TAX.getId() && !getAdjustPercentage().isZero())) {
            // Both values are read from the stored columns, so the caller must store the new price
            // or quantity before calling this.
            setTotalPrice(getUnitPrice().multiply(getQtyToFulfill()).round());
        }
    }

    /**
     * Takes the values of a stored or travelled row.
     */
    public void loadValues(RecordCore recordCore)
    {
        // Unlike SORecord.load, this never connects a manager, and it does not recompute the
        // total.
        core = recordCore.clone();
    }

    /**
     * Connects the record to a database manager.
     */
    public void connect(DBManager dbm)
    {
        dbManager = dbm;
    }

    /**
     * Whether the record is connected to a database manager.
     */
    @Override
    public boolean isConnected()
    {
        // False for a new line and for one read back from a stream, since dbManager is transient.
        return dbManager != null;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (changes == null) {
            changes = new PropertyChangeSupport(this);
        }
        changes.addPropertyChangeListener(listener);
    }

    /**
     * The line takes its product's ID, number, description and unit of measure, and keeps both
     * records. The columns are set directly: the line subclasses look products up in their
     * setters.
     */
    public void setData(ProductRecord product, PartRecord part)
    {
        // product must not be null, as its getters are called; part may be null, in which case
        // isServiceItem returns false.
        productRecord = product;
        partRecord = part;
        setValue("productID", Integer.valueOf(product.getID()));
        setValue("productNum", product.getNum());
        setValue("description", product.getDescription());
        setValue("UOMID", Integer.valueOf(product.getUOMID()));
    }

    public ProductRecord getProductRecord()
    {
        return productRecord;
    }

    public void setProductRecord(ProductRecord productRecord)
    {
        this.productRecord = productRecord;
    }

    public PartRecord getPartRecord()
    {
        return partRecord;
    }

    public void setPartRecord(PartRecord partRecord)
    {
        this.partRecord = partRecord;
    }

    /**
     * Whether the line's part is a service part.
     */
    public boolean isServiceItem()
    {
        // False when no part is held, so a line whose part was never set counts as not a service.
        return partRecord != null && partRecord.getTypeID() == PartTypeConst.SERVICE.getId();
    }

    /**
     * Adds the cost of qty more units at unitCost to the line's total cost.
     */
    public void addCost(Money unitCost, Quantity qty)
    {
        // With a total cost of 10.00, a unit cost of 1.25 and a quantity of 3, the total cost
        // becomes 13.75; the old total is added to, not replaced.
        setTotalCost(getTotalCost().add(unitCost.multiply(qty)));
    }
}
