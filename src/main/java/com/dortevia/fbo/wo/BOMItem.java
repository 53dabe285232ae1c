/*
 * Holds one BOM line as plain settable fields; nothing checks the quantity against the unit, and
 * the two sort numbers are kept independently of each other.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * An item of a bill of materials: a quantity of a part in a unit that a build uses (raw good) or
 * makes (finished good), and where it sorts in the configuration and the instructions.
 */
public class BOMItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String description = "";
    /**
     * Part and unit stay null until set.
     */
    private Part part = null;
    private UOM uom = null;
    /**
     * Starts at Quantity.quantityZero rather than null.
     */
    private Quantity qty = Quantity.quantityZero;
    /**
     * Both sort numbers start at 0, so new items tie until they are numbered.
     */
    private int sortIDConfig = 0;
    private int sortIDInstruct = 0;
    /**
     * A new item counts as a raw good until setType says otherwise.
     */
    private BOMItemTypeConst type = BOMItemTypeConst.RAW_GOOD;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Part getPart()
    {
        return part;
    }

    public void setPart(Part part)
    {
        this.part = part;
    }

    public UOM getUOM()
    {
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    public Quantity getQty()
    {
        return qty;
    }

    public void setQty(Quantity qty)
    {
        // Stored as given, null included.
        this.qty = qty;
    }

    public int getSortIDConfig()
    {
        return sortIDConfig;
    }

    public void setSortIDConfig(int sortIDConfig)
    {
        this.sortIDConfig = sortIDConfig;
    }

    public int getSortIDInstruct()
    {
        return sortIDInstruct;
    }

    public void setSortIDInstruct(int sortIDInstruct)
    {
        this.sortIDInstruct = sortIDInstruct;
    }

    public BOMItemTypeConst getType()
    {
        return type;
    }

    public void setType(BOMItemTypeConst type)
    {
        this.type = type;
    }
}
