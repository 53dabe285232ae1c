/*
 * Holds an immutable product built from its ProductRecord. The ID, number and description are
 * copied from the row at construction, and the UOM is passed in beside it. Changes made to the
 * record afterwards do not reach this object.
 */
package com.dortevia.fbo.product;

import com.dortevia.fbo.UOM;
import com.peldatec.common.tables.product.ProductRecord;

import java.io.Serializable;

/**
 * A product (what is sold of a part), read from its Product row, with its unit of measure.
 */
public class Product implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String number;
    private final String description;
    private final UOM uom;

    public Product(ProductRecord record, UOM uom)
    {
        id = record.getID();
        number = record.getNum();
        description = record.getDescription();
        this.uom = uom;
    }

    public int getID()
    {
        return id;
    }

    public String getNumber()
    {
        return number;
    }

    public String getDescription()
    {
        return description;
    }

    public UOM getUOM()
    {
        return uom;
    }
}
