/*
 * Pairs a consumed part with its UOMQuantity; both are fixed in the constructor and never
 * reassigned, and neither is checked for null.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.part.Part;

import java.io.Serializable;

/**
 * A part a work order consumes, with the quantity and unit it consumes.
 */
public class ConsumeItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Part part;
    private final UOMQuantity uomQuantity;

    public ConsumeItem(Part part, UOMQuantity uomQuantity)
    {
        this.part = part;
        this.uomQuantity = uomQuantity;
    }

    public Part getPart()
    {
        return part;
    }

    public UOMQuantity getUOMQuantity()
    {
        return uomQuantity;
    }
}
