/*
 * Holds one manufacture order line as settable fields on top of OrderItem: its MO, its BOM, its
 * role in the build, its status, its price adjustment and its description. No field is checked or
 * derived from another, and every setter stores exactly what it is given.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbo.OrderItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.peldatec.util.Money;

/**
 * An item of a manufacture order: a build of a BOM (type BOM) or one of the finished and raw
 * goods of such a build, which belong to it as its children.
 */
public class MOItem extends OrderItem
{
    private static final long serialVersionUID = 1L;

    private int moID = 0;
    /**
     * Null by default; setBom stores whatever is passed, null included.
     */
    private BOM bom = null;
    /**
     * A new item is a BOM build until setType marks it as one of the build's goods.
     */
    private BOMItemTypeConst type = BOMItemTypeConst.BOM;
    /**
     * Starts ENTERED, with no MO.
     */
    private MOItemStatusConst status = MOItemStatusConst.ENTERED;
    /**
     * Money.moneyZero rather than null, so a new item reads as having no adjustment.
     */
    private Money priceAdjustment = Money.moneyZero;
    private int qbClassID = 0;
    private String description = "";

    /**
     * The ID of the MO the item is on; 0 while it is on none.
     */
    public int getMOId()
    {
        return moID;
    }

    public void setMOId(int moID)
    {
        this.moID = moID;
    }

    /**
     * The BOM the item builds or belongs to; null when it was not loaded.
     */
    public BOM getBom()
    {
        return bom;
    }

    public void setBom(BOM bom)
    {
        this.bom = bom;
    }

    public BOMItemTypeConst getType()
    {
        return type;
    }

    public void setType(BOMItemTypeConst type)
    {
        this.type = type;
    }

    public MOItemStatusConst getStatus()
    {
        return status;
    }

    public void setStatus(MOItemStatusConst status)
    {
        this.status = status;
    }

    public Money getPriceAdjustment()
    {
        return priceAdjustment;
    }

    public void setPriceAdjustment(Money priceAdjustment)
    {
        this.priceAdjustment = priceAdjustment;
    }

    public int getQbClassID()
    {
        return qbClassID;
    }

    public void setQbClassID(int qbClassID)
    {
        this.qbClassID = qbClassID;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
