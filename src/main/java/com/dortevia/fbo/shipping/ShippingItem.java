/*
 * Holds one shipped line as plain mutable state, with each value set apart by its own setter and
 * no checks between them. The item points to its carton by cartonID and cartonName, and to the
 * order line by orderItemID and orderLineItem; all four are ints that start at 0. Weight is kept
 * twice, as weight and displayWeight, each with its own UOM, and nothing here converts one to the
 * other. isNew reads the ID to tell an unsaved item from a stored one.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.Tracking;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * An item of a shipment's carton (a ShipItem row): the quantity of an order's item shipped, the
 * product it is, its weight and tracking. An item the client adds has ID 0 until it is saved.
 */
public class ShippingItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private int cartonID = 0;
    /**
     * An int code set apart from cartonID, and nothing here keeps the two in step.
     */
    private int cartonName = 0;
    private int orderItemID = 0;
    private int orderLineItem = 0;
    private String productNumber = "";
    private String productDesc = "";
    private String sku = "";
    private String upc = "";
    /**
     * Starts at zero, so a new item has a quantity before setQuantityShipped is called.
     */
    private Quantity quantityShipped = Quantity.quantityZero;
    private UOM uom = null;
    private Money cost = Money.moneyZero;
    /**
     * Starts null while the other strings start empty, so a test for an untagged item must check
     * for null rather than an empty string.
     */
    private String tagNum = null;
    /**
     * Starts null, unlike PickItem's tracking, and setTracking stores null as given, so
     * getTracking may return null.
     */
    private Tracking tracking = null;
    /**
     * Each weight starts at zero with a null UOM beside it, and setting one weight leaves the
     * other unchanged.
     */
    private Quantity weight = Quantity.quantityZero;
    private UOM weightUOM = null;
    private Quantity displayWeight = Quantity.quantityZero;
    private UOM displayWeightUOM = null;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Whether the item is not stored yet.
     */
    public boolean isNew()
    {
        // Any ID of 0 or below counts as new. An item read with ID 42 gives false, and one built
        // by hand gives true until setID is called.
        return id <= 0;
    }

    public void setCartonID(int cartonID)
    {
        this.cartonID = cartonID;
    }

    public void setCartonName(int cartonName)
    {
        this.cartonName = cartonName;
    }

    public int getOrderItemID()
    {
        return orderItemID;
    }

    public void setOrderItemID(int orderItemID)
    {
        this.orderItemID = orderItemID;
    }

    public void setOrderLineItem(int orderLineItem)
    {
        this.orderLineItem = orderLineItem;
    }

    public String getProductNumber()
    {
        return productNumber;
    }

    public void setProductNumber(String productNumber)
    {
        this.productNumber = productNumber;
    }

    public void setProductDesc(String productDesc)
    {
        this.productDesc = productDesc;
    }

    public void setSKU(String sku)
    {
        this.sku = sku;
    }

    public void setUPC(String upc)
    {
        this.upc = upc;
    }

    public Quantity getQuantityShipped()
    {
        return quantityShipped;
    }

    public void setQuantityShipped(Quantity quantityShipped)
    {
        this.quantityShipped = quantityShipped;
    }

    public UOM getUOM()
    {
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    public void setCost(Money cost)
    {
        this.cost = cost;
    }

    /**
     * The number of the tag the item was shipped from, or null for an untagged item.
     */
    public String getTagNum()
    {
        return tagNum;
    }

    public void setTagNum(String tagNum)
    {
        this.tagNum = tagNum;
    }

    public Tracking getTracking()
    {
        return tracking;
    }

    public void setTracking(Tracking tracking)
    {
        this.tracking = tracking;
    }

    public void setWeight(Quantity weight)
    {
        this.weight = weight;
    }

    public UOM getWeightUOM()
    {
        return weightUOM;
    }

    public void setWeightUOM(UOM weightUOM)
    {
        this.weightUOM = weightUOM;
    }

    public void setDisplayWeight(Quantity displayWeight)
    {
        this.displayWeight = displayWeight;
    }

    public void setDisplayWeightUOM(UOM displayWeightUOM)
    {
        this.displayWeightUOM = displayWeightUOM;
    }
}
