/*
 * Holds one shipment as mutable state on top of CustomFields. It overrides getID and getTableID to
 * give the base class this shipment's ID and the Ship table's type. Status is an int code, FOB a
 * FOBPointConst and the ship-to an Address. The cartons and item locations are lists held by
 * reference. getCartonCount and getShipItemList read the carton list at the time of the call, so
 * they reflect cartons added or removed since.
 */
package com.dortevia.fbo.shipping;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbo.CustomFields;
import com.dortevia.fbo.Location;
import com.dortevia.sdk.constants.FOBPointConst;
import com.peldatec.common.tables.ship.ShipRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * A shipment (a Ship row) of an order: where it goes, how, its cartons with their items, the
 * locations its tagged items come from, and its custom fields.
 */
public class Shipping extends CustomFields
{
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, and getID hands this value to CustomFields.
     */
    private int id = 0;
    private int status = 0;
    private String locGroupName = "";
    private String carrier = "";
    private int carrierID = 0;
    private Date createDate = null;
    private Date dateShipped = null;
    private Date dateLastModified = null;
    private FOBPointConst fob = null;
    private String note = "";
    private String orderType = "";
    private int orderID = 0;
    private String orderNumber = "";
    private Address shipTo = null;
    /**
     * Both lists start empty, never null, until a setter replaces them.
     */
    private ArrayList<Carton> cartons = new ArrayList<Carton>();
    private ArrayList<Location> itemLocations = new ArrayList<Location>();

    @Override
    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * The Ship table's RECORD_TYPE, which the shipment's custom fields are defined for.
     */
    @Override
    public int getTableID()
    {
        return ShipRecord.RECORD_TYPE;
    }

    /**
     * The ID of the shipment's status (ShipStatusConst).
     */
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setLocGroupName(String locGroupName)
    {
        this.locGroupName = locGroupName;
    }

    /**
     * The name of the carrier.
     */
    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public void setCarrierID(int carrierID)
    {
        this.carrierID = carrierID;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    public void setDateShipped(Date dateShipped)
    {
        this.dateShipped = dateShipped;
    }

    /**
     * When the shipment was last stored: an edit must carry the time it was read with.
     */
    public Date getDateLastModified()
    {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified)
    {
        this.dateLastModified = dateLastModified;
    }

    public void setFOB(FOBPointConst fob)
    {
        this.fob = fob;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setOrderType(String orderType)
    {
        this.orderType = orderType;
    }

    public void setOrderID(int orderID)
    {
        this.orderID = orderID;
    }

    public String getOrderNumber()
    {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber)
    {
        this.orderNumber = orderNumber;
    }

    public void setShipTo(Address shipTo)
    {
        this.shipTo = shipTo;
    }

    public ArrayList<Carton> getCartons()
    {
        return cartons;
    }

    public void setCartons(ArrayList<Carton> cartons)
    {
        // Stores the list itself. A null list makes getCartonCount and getShipItemList throw
        // NullPointerException.
        this.cartons = cartons;
    }

    public int getCartonCount()
    {
        // Counts cartons, not items: two cartons holding three items each give 2.
        return cartons.size();
    }

    /**
     * The items of every carton, carton by carton.
     */
    public ArrayList<ShippingItem> getShipItemList()
    {
        // A fresh list on each call, so changing it does not change any carton. The items in it
        // are the same objects the cartons hold.
        ArrayList<ShippingItem> items = new ArrayList<ShippingItem>();
        for (Carton carton : cartons) {
            // Keeps carton order, then item order within each carton. For example, cartons [A1,
            // A2] and [B1] give [A1, A2, B1].
            items.addAll(carton.getShippingItems());
        }
        return items;
    }

    public void setItemLocations(ArrayList<Location> itemLocations)
    {
        this.itemLocations = itemLocations;
    }
}
