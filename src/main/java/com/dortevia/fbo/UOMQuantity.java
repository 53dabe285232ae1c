/*
 * Pairs a quantity with its unit and leaves conversion to that UOM, so the quantity can be read in
 * any unit the two units connect.
 */
package com.dortevia.fbo;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A quantity together with the unit it is counted in.
 */
public class UOMQuantity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Quantity quantity;
    private final UOM uom;

    public UOMQuantity(Quantity quantity, UOM uom)
    {
        // A null quantity becomes zero, so greaterThanZero and the conversions never see null.
        this.quantity = quantity == null ? Quantity.quantityZero : quantity;
        this.uom = uom;
    }

    /**
     * The unit the quantity is counted in.
     */
    public UOM getBaseUOM()
    {
        return uom;
    }

    /**
     * The quantity counted in the given unit; null when the units have no conversion.
     */
    public Quantity getQuantity(UOM to)
    {
        // Returns null when neither unit holds a conversion to the other.
        return uom.convert(quantity, to);
    }

    public boolean greaterThanZero()
    {
        return quantity.greaterThan(0);
    }
}
