/*
 * A pick line that cannot be changed after construction, used both as a request to Picker.allocate
 * and as the rows it produces. A request needs the sales order and line IDs, the part, the
 * quantity and the UOM. The allocator builds the result rows and fills in the part number, the
 * description, the serial flag and, for lines taken from stock, the location and the tag.
 */
package com.peldatec.common.data.pick;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A line of the legacy pick list: a quantity of a part (in a UOM) for a sales order line, and the
 * location and tag to take it from (none on a line that is short or not yet allocated). A client
 * sends lines without location and tag to ask for them ("Part Pickers").
 */
public class PickRowDataOLD implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int soID;
    private final int soItemID;
    private final int partID;
    private final String partNum;
    private final String partDesc;
    /**
     * Is 0, with location "" and tagID 0, on short lines and on lines of parts that are not
     * stocked.
     */
    private final int locationID;
    private final String location;
    private final int tagID;
    /**
     * Counted in the UOM that uomID names, which need not be the part's own UOM; the allocator
     * converts quantities back to it.
     */
    private final Quantity qty;
    private final int uomID;
    private final boolean serialized;

    public PickRowDataOLD(int soID, int soItemID, int partID, String partNum, String partDesc, int locationID,
                          String location, int tagID, Quantity qty, int uomID, boolean serialized)
    {
        this.soID = soID;
        this.soItemID = soItemID;
        this.partID = partID;
        this.partNum = partNum;
        this.partDesc = partDesc;
        this.locationID = locationID;
        this.location = location;
        this.tagID = tagID;
        this.qty = qty;
        this.uomID = uomID;
        this.serialized = serialized;
    }

    /**
     * Package-private, like the two getters below, so only code in this package, such as Picker,
     * reads the order, line and part IDs.
     */
    int getSOID()
    {
        return soID;
    }

    int getSOItemID()
    {
        return soItemID;
    }

    int getPartID()
    {
        return partID;
    }

    public String getPartNum()
    {
        return partNum;
    }

    public String getPartDesc()
    {
        return partDesc;
    }

    /**
     * The name of the location to pick from; "" when there is none.
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * The tag to pick from; 0 when there is none.
     */
    public int getTagID()
    {
        return tagID;
    }

    public Quantity getQty()
    {
        return qty;
    }

    public int getUOMID()
    {
        return uomID;
    }

    /**
     * Whether the part is tracked by serial number.
     */
    public boolean isSerialized()
    {
        return serialized;
    }
}
