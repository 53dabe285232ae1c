/*
 * Describes one bill-of-materials line by part ID, part type ID, unit cost and quantity, and
 * derives its total cost from these. It can be built empty, from field values, or from a
 * NonInventoryBOMItemView whose values it copies through the same setters.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

public class BOMItemView implements Serializable {
    private int partID;
    private int partTypeID;
    /**
     * Cost starts at zero, but qty has no default, so getTotalCost needs a quantity set first.
     */
    private Money unitCost = new Money(0L);
    private Quantity qty;

    public BOMItemView() {
    }

    public BOMItemView(NonInventoryBOMItemView view) {
        this(view.getPartID(), view.getTypeID(), view.getUnitCost(), view.getQty());
    }

    public BOMItemView(int partID, int typeID, Money unitCost, Quantity qty) {
        setPartTypeID(typeID);
        setPartID(partID);
        setUnitCost(unitCost);
        setQty(qty);
    }

    public int getPartID() {
        return partID;
    }

    public void setPartID(int partID) {
        this.partID = partID;
    }

    public int getPartTypeID() {
        return partTypeID;
    }

    public void setPartTypeID(int partTypeID) {
        this.partTypeID = partTypeID;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    /**
     * The result is unit cost times quantity, computed through Money.multiply.
     */
    public Money getTotalCost() {
        return unitCost.multiply(qty);
    }

}
