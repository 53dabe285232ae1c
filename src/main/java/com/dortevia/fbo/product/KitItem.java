/*
 * Holds one kit line as mutable state. It is normally filled from its KitItemRecord by setItem and
 * then given its KitOption objects one at a time through addKitOption. getKitItemType maps the int
 * item type to KitItemTypeConst, using the three codes kept as constants here. Apart from the ID
 * and the parent product ID, the values can only come in through setItem.
 */
package com.dortevia.fbo.product;

import com.dortevia.sdk.constants.KitItemTypeConst;
import com.peldatec.common.tables.kititem.KitItemRecord;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An item of a kit product (a KitItem row): the product it holds, and for an optional item the
 * options to choose from. Its item type (KitItem.kitItemTypeID) is 10 for a required item, 20
 * for an optional one and 30 for a variable optional one. ID 0 is an item not stored yet.
 */
public class KitItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The kitItemTypeID of a required item. */
    public static final int ITEM_TYPE_REQUIRED = 10;
    /** The kitItemTypeID of an optional item. */
    public static final int ITEM_TYPE_OPTIONAL = 20;
    /** The kitItemTypeID of a variable optional item. */
    public static final int ITEM_TYPE_VARIABLE_OPTIONAL = 30;

    private int id = 0;
    private int parentProductID = 0;
    private int productID = 0;
    private int kitTypeID = 0;
    /**
     * A new item counts as required until setItem says otherwise.
     */
    private int kitItemTypeID = ITEM_TYPE_REQUIRED;
    private String description = "";
    private int discountID = 0;
    private int taxRateID = 0;
    private int soItemTypeID = 0;
    /**
     * Starts empty, and setItem leaves it alone, so calling setItem again on a used object keeps
     * the options already added.
     */
    private ArrayList<KitOption> kitOptions = new ArrayList<KitOption>();

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Takes the item's values from its row; its options are added apart.
     */
    public void setItem(KitItemRecord record)
    {
        // Copies every column except the options. parentProductID takes the row's kit product ID.
        id = record.getID();
        parentProductID = record.getKitProductID();
        productID = record.getProductID();
        kitTypeID = record.getKitTypeID();
        kitItemTypeID = record.getKitItemTypeID();
        description = record.getDescription();
        discountID = record.getDiscountID();
        taxRateID = record.getTaxRateID();
        soItemTypeID = record.getSoItemTypeID();
    }

    /**
     * The ID of the kit product the item belongs to.
     */
    public int getParentProductID()
    {
        return parentProductID;
    }

    public void setParentProductID(int parentProductID)
    {
        this.parentProductID = parentProductID;
    }

    public int getProductID()
    {
        return productID;
    }

    /**
     * The KitTypeConst ID: an item of a kit or a substitute product.
     */
    public int getKitTypeID()
    {
        return kitTypeID;
    }

    public int getKitItemTypeID()
    {
        return kitItemTypeID;
    }

    /**
     * OPTIONAL or VARIABLE_OPTIONAL for an item with options; null for a required item.
     */
    public KitItemTypeConst getKitItemType()
    {
        // For example, kitItemTypeID 20 gives OPTIONAL. Code 10, like any unknown code, falls to
        // default and gives null, so callers must handle null before using the result.
        switch (kitItemTypeID) {
            case ITEM_TYPE_OPTIONAL:
                return KitItemTypeConst.OPTIONAL;
            case ITEM_TYPE_VARIABLE_OPTIONAL:
                return KitItemTypeConst.VARIABLE_OPTIONAL;
            default:
                return null;
        }
    }

    public String getDescription()
    {
        return description;
    }

    public int getDiscountID()
    {
        return discountID;
    }

    public int getTaxRateID()
    {
        return taxRateID;
    }

    public int getSoItemTypeID()
    {
        return soItemTypeID;
    }

    public ArrayList<KitOption> getKitOptions()
    {
        // Returns the live list, so adding to it directly has the same effect as addKitOption.
        return kitOptions;
    }

    public void addKitOption(KitOption kitOption)
    {
        // Appends in call order, with no check for duplicates or null.
        kitOptions.add(kitOption);
    }
}
