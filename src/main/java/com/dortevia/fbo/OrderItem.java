/*
 * Holds one order item: which part, in which unit, how much is still to fulfill and by when, plus
 * its pick type. Order reads getID and getParentItemID to arrange its items into levels.
 */
package com.dortevia.fbo;

import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An item of an order: a quantity of a part to fulfill, in a unit, by a date. An item may belong
 * to another item of the same order (its parent), which makes the order's items a tree.
 */
public class OrderItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Order.getItems(int) indexes only items whose ID is above 0 as possible parents.
     */
    private int id = 0;
    private int parentItemID = 0;
    private Part part = null;
    /**
     * Null until set; qtyToFulfill is counted in this unit.
     */
    private UOM uom = null;
    /**
     * Starts at zero rather than null, so a new item reads as nothing to fulfill.
     */
    private Quantity qtyToFulfill = Quantity.quantityZero;
    private Date dateScheduled = null;
    private PickItemTypeConst pickItemType = PickItemTypeConst.NORMAL;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * The ID of the item this one belongs to; 0 for an item of the order itself.
     */
    public int getParentItemID()
    {
        return parentItemID;
    }

    public void setParentItemID(int parentItemID)
    {
        this.parentItemID = parentItemID;
    }

    public Part getPart()
    {
        return part;
    }

    public void setPart(Part part)
    {
        this.part = part;
    }

    public UOM getUOM()
    {
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    public Quantity getQtyToFulfill()
    {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill)
    {
        this.qtyToFulfill = qtyToFulfill;
    }

    public Date getDateScheduled()
    {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }

    /**
     * How the item is picked: NORMAL from stock, BTO once built to order, NONE not at all.
     */
    public PickItemTypeConst getPickItemType()
    {
        return pickItemType;
    }
}
