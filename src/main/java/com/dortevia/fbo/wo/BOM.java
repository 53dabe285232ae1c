/*
 * Holds a bill of materials as plain settable fields plus its list of BOMItem entries; nothing is
 * checked or derived, and every field starts at an empty, zero or null value until set.
 */
package com.dortevia.fbo.wo;

import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bill of materials: what a build of its finished good uses and makes, item by item.
 */
public class BOM implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String num = "";
    private String description = "";
    private String note = "";
    private int typeID = 0;
    private BOMAutoCreateTypeConst autoCreateType = null;
    /**
     * getItems returns this very list, so changes made through it reach the BOM directly.
     */
    private ArrayList<BOMItem> items = new ArrayList<BOMItem>();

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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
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
     * How orders for the finished good create builds of it (BUILD_TO_ORDER); null when they do
     * not.
     */
    public BOMAutoCreateTypeConst getAutoCreateType()
    {
        return autoCreateType;
    }

    public void setAutoCreateType(BOMAutoCreateTypeConst autoCreateType)
    {
        this.autoCreateType = autoCreateType;
    }

    public ArrayList<BOMItem> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<BOMItem> items)
    {
        // No copy and no null check: the list passed in, null included, is what getItems returns
        // afterwards.
        this.items = items;
    }
}
