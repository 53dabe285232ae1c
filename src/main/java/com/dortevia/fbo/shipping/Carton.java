/*
 * Holds one carton's values and the live list of ShippingItem objects packed in it. isNew reads
 * the ID to tell a carton still to be stored from a stored one. The money and quantity values
 * start at zero and the list starts empty, so a carton built by hand is usable before any setter
 * runs.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbo.UOM;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A carton of a shipment (a ShipCarton row) with the items packed in it. A carton the client adds
 * has ID 0 until it is saved.
 */
public class Carton implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private int shipID = 0;
    /**
     * 0 until set, and nothing here checks that it is unique within the shipment.
     */
    private int cartonNumber = 0;
    private Money freightAmount = Money.moneyZero;
    private Quantity freightWeight = Quantity.quantityZero;
    private UOM freightWeightUOM = null;
    private String trackingNum = "";
    private String sscc = "";
    private Date dateCreated = null;
    private ArrayList<ShippingItem> shippingItems = new ArrayList<ShippingItem>();

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Whether the carton is not stored yet.
     */
    public boolean isNew()
    {
        // Counts any ID of 0 or below as new. For example, ID 0 gives true and ID 15 gives false.
        return id <= 0;
    }

    public void setShipID(int shipID)
    {
        this.shipID = shipID;
    }

    /**
     * The number of the carton within its shipment.
     */
    public int getCartonNumber()
    {
        return cartonNumber;
    }

    public void setCartonNumber(int cartonNumber)
    {
        this.cartonNumber = cartonNumber;
    }

    public Money getFreightAmount()
    {
        return freightAmount;
    }

    public void setFreightAmount(Money freightAmount)
    {
        this.freightAmount = freightAmount;
    }

    public Quantity getFreightWeight()
    {
        return freightWeight;
    }

    public void setFreightWeight(Quantity freightWeight)
    {
        this.freightWeight = freightWeight;
    }

    public void setFreightWeightUOM(UOM freightWeightUOM)
    {
        this.freightWeightUOM = freightWeightUOM;
    }

    public String getTrackingNum()
    {
        return trackingNum;
    }

    public void setTrackingNum(String trackingNum)
    {
        this.trackingNum = trackingNum;
    }

    public void setSSCC(String sscc)
    {
        this.sscc = sscc;
    }

    public void setDateCreated(Date dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public ArrayList<ShippingItem> getShippingItems()
    {
        // Returns the live list. Shipping.getShipItemList reads it, so items added here show up in
        // the shipment's item list.
        return shippingItems;
    }

    public void setShippingItems(ArrayList<ShippingItem> shippingItems)
    {
        // Stores the caller's list itself. A null list would make Shipping.getShipItemList throw
        // NullPointerException.
        this.shippingItems = shippingItems;
    }
}
