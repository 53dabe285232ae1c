/*
 * Holds a part as a mutable bean: its number, type, unit and weight, its default locations and the
 * trackings it carries. The tracking list drives isSerialized and getPartTrackingSize, and getType
 * maps the stored type ID through PartTypeConst.
 */
package com.dortevia.fbo.part;

import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A part, as built from its Part row, with its unit, default locations and trackings.
 */
public class Part implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String num = "";
    private String description = "";
    /**
     * Starts as the ID of the INVENTORY type, so a new part counts as an inventory part until
     * setTypeID changes it.
     */
    private int typeID = PartTypeConst.INVENTORY.getId();
    private UOM uom = null;
    private Quantity weight = Quantity.quantityZero;
    /**
     * The unit of the weight as a bare ID, kept apart from uom.
     */
    private int weightUOMID = 0;
    private ArrayList<PartDefaultLocation> defaultLocations = new ArrayList<PartDefaultLocation>();
    /**
     * Both lists start empty, not null. The setters store the given list as it is, so passing null
     * makes getPartTrackingSize and isSerialized throw NullPointerException.
     */
    private ArrayList<PartTracking> partTrackingList = new ArrayList<PartTracking>();

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getNum()
    {
        return num;
    }

    public void setNum(String num)
    {
        this.num = num;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getTypeID()
    {
        return typeID;
    }

    public void setTypeID(int typeID)
    {
        this.typeID = typeID;
    }

    /**
     * The part's type; null for an ID no type has.
     */
    public PartTypeConst getType()
    {
        return PartTypeConst.getConstant(typeID);
    }

    public UOM getUOM()
    {
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    /**
     * The ID of the part's unit; 0 when it has none.
     */
    public int getUomID()
    {
        return uom == null ? 0 : uom.getUOMID();
    }

    public Quantity getWeight()
    {
        return weight;
    }

    public void setWeight(Quantity weight)
    {
        this.weight = weight;
    }

    public int getWeightUOMID()
    {
        return weightUOMID;
    }

    public void setWeightUOMID(int weightUOMID)
    {
        this.weightUOMID = weightUOMID;
    }

    public ArrayList<PartDefaultLocation> getDefaultLocations()
    {
        return defaultLocations;
    }

    public void setDefaultLocations(ArrayList<PartDefaultLocation> defaultLocations)
    {
        this.defaultLocations = defaultLocations;
    }

    public ArrayList<PartTracking> getPartTrackingList()
    {
        return partTrackingList;
    }

    public void setPartTrackingList(ArrayList<PartTracking> partTrackingList)
    {
        this.partTrackingList = partTrackingList;
    }

    /**
     * The number of trackings the part carries.
     */
    public int getPartTrackingSize()
    {
        // Counts the entries, so 0 means the part carries no tracking.
        return partTrackingList.size();
    }

    /**
     * Whether the part carries serial tracking.
     */
    public boolean isSerialized()
    {
        // Returns true at the first serial tracking; an empty list gives false.
        for (PartTracking tracking : partTrackingList) {
            if (tracking.isSerial()) {
                return true;
            }
        }
        return false;
    }
}
