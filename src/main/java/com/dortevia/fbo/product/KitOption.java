/*
 * Holds one option row's values, set in one step from its KitOptionRecord by setItem. A Product
 * may be attached later with setProduct. The price adjustment has no setter, so only setItem
 * changes it.
 */
package com.dortevia.fbo.product;

import com.peldatec.common.tables.kitoption.KitOptionRecord;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A choice of an optional kit item (a KitOption row): the product chosen, whether it is chosen
 * unless the user picks another, and what it adds to the kit's price. ID 0 is an option not
 * stored yet.
 */
public class KitOption implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private int kitItemID = 0;
    private int productID = 0;
    private Product product = null;
    private boolean defaultFlag = false;
    /**
     * Zero until a row is read, so an option built by hand adds nothing to the price.
     */
    private Money priceAdjustment = Money.moneyZero;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Takes the option's values from its row: its ID, kit item, product, default flag and price
     * adjustment.
     */
    public void setItem(KitOptionRecord record)
    {
        id = record.getID();
        kitItemID = record.getKitItemID();
        productID = record.getProductID();
        defaultFlag = record.isDefaultFlag();
        // product is left as it was, because setItem does not load it.
        priceAdjustment = record.getPriceAdjustment();
    }

    public int getProductID()
    {
        return productID;
    }

    /**
     * The product, when the option was read with it.
     */
    public Product getProduct()
    {
        return product;
    }

    public void setProduct(Product product)
    {
        // Also overwrites productID with the product's own ID, keeping the two in step. The
        // product must not be null, since its ID is read at once.
        this.product = product;
        productID = product.getID();
    }

    public boolean isDefault()
    {
        return defaultFlag;
    }

    public void setDefault(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag;
    }

    public Money getPriceAdjustment()
    {
        return priceAdjustment;
    }
}
