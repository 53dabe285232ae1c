/*
 * Describes a unit of measure and converts quantities from it into another unit. Conversions are
 * kept per unit as a map from the other unit's ID to a {multiply, factor} pair. convert first
 * checks for the same unit, then tries this unit's own pair, then the other unit's pair used
 * backwards. UOMQuantity calls convert to give its quantity in a requested unit.
 */
package com.dortevia.fbo;

import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

/**
 * A unit of measure, with the conversions from it to other units as its UOMConversion rows give
 * them (a quantity in the other unit = quantity * multiply / factor).
 */
public class UOM implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int uomID = 0;
    private String name = "";
    private String code = "";
    private boolean integral = false;
    /** Other unit's ID to {multiply, factor}. */
    private final HashMap<Integer, BigDecimal[]> conversions = new HashMap<Integer, BigDecimal[]>();

    /**
     * Leaves the conversions empty, so convert reaches only a unit with the same ID or one that
     * holds a conversion back to this unit.
     */
    public UOM()
    {
    }

    /**
     * A unit as stored, without its code: its ID, name, whether it counts whole units only, and
     * its conversions (other unit's ID to {multiply, factor}).
     */
    public UOM(int uomID, String name, boolean integral, Map<Integer, BigDecimal[]> conversions)
    {
        this(uomID, name, "", integral, conversions);
    }

    /**
     * A unit as stored: its ID, name, code (abbreviation), whether it counts whole units only,
     * and its conversions (other unit's ID to {multiply, factor}).
     */
    public UOM(int uomID, String name, String code, boolean integral, Map<Integer, BigDecimal[]> conversions)
    {
        this.uomID = uomID;
        this.name = name;
        this.code = code;
        this.integral = integral;
        // Copies the entries into this unit's own map, so later changes to the caller's map do not
        // reach it, though the arrays themselves are shared.
        this.conversions.putAll(conversions);
    }

    public int getUOMID()
    {
        return uomID;
    }

    /**
     * Changing the ID changes which unit convert treats as the same and which reverse conversions
     * it finds.
     */
    public void setUOMID(int uomID)
    {
        this.uomID = uomID;
    }

    /**
     * The conversion from this unit to another ({multiply, factor}), or null when there is none.
     */
    public BigDecimal[] getConversionTo(Integer otherUOMID)
    {
        return conversions.get(otherUOMID);
    }

    public String getName()
    {
        return name;
    }

    /**
     * The unit's abbreviation, such as "ea".
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Whether the unit counts whole units only (such as Each).
     */
    public boolean isIntegral()
    {
        return integral;
    }

    /**
     * The quantity in the other unit: unchanged for the same unit, else through this unit's
     * conversion to it or the other unit's conversion to this one; null when there is neither.
     */
    Quantity convert(Quantity qty, UOM to)
    {
        // The same ID returns the given Quantity object as it is, with no arithmetic.
        if (to.uomID == uomID) {
            return qty;
        }
        BigDecimal[] direct = conversions.get(Integer.valueOf(to.uomID));
        if (direct != null) {
            // Example: case to each with {12, 1} turns 3 cases into 3 * 12 / 1 = 36 each; the
            // division rounds to 16 significant digits.
            return new Quantity(qty.toBigDecimal().multiply(direct[0]).divide(direct[1], MathContext.DECIMAL64));
        }
        BigDecimal[] reverse = to.conversions.get(Integer.valueOf(uomID));
        if (reverse != null) {
            // Inverts the other unit's pair: if each converts to case by {1, 12}, then 3 cases
            // give 3 * 12 / 1 = 36 each.
            return new Quantity(qty.toBigDecimal().multiply(reverse[1]).divide(reverse[0], MathContext.DECIMAL64));
        }
        // Only one step is tried, never a chain through a third unit, so callers must check for
        // null.
        return null;
    }
}
