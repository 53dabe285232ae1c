/*
 * Represents one tag of inventory as a mutable bean: the part and location it is at, how much it
 * holds and how much of that is committed, its tracking, and the work order it came from.
 * getQuantityAvailable derives the free amount from the two quantities. The isCompatible pair
 * decides whether inventory may go onto the tag: it checks the part first, then leaves the
 * tracking check to Tracking.
 */
package com.dortevia.fbo;

import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * A tag: a quantity of one part at one location, with its tracking, and the work order it was
 * built by when it holds a work order's output.
 */
public class Tag implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int tagID = 0;
    private int num = 0;
    private int partID = 0;
    /**
     * Defaults to CHILD until setType is called.
     */
    private TagTypeConst type = TagTypeConst.CHILD;
    private Location location = null;
    /**
     * Both quantities start at zero rather than null, so getQuantityAvailable gives zero on a
     * fresh tag.
     */
    private Quantity quantity = Quantity.quantityZero;
    private Quantity quantityCommitted = Quantity.quantityZero;
    private Date dateCreated = null;
    /**
     * Starts as an empty Tracking, and setTracking replaces null with a new one, so
     * isCompatible(Tracking) can call this field without a null check.
     */
    private Tracking tracking = new Tracking();
    private int woID = 0;
    private int woItemID = 0;
    /**
     * The work-order fields stay 0 and an empty string until set.
     */
    private String woNum = "";

    public int getTagID()
    {
        return tagID;
    }

    public void setTagID(int tagID)
    {
        this.tagID = tagID;
    }

    public int getNum()
    {
        return num;
    }

    public void setNum(int num)
    {
        this.num = num;
    }

    public int getPartID()
    {
        return partID;
    }

    public void setPartID(int partID)
    {
        this.partID = partID;
    }

    public void setType(TagTypeConst type)
    {
        this.type = type;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    /**
     * The ID of the tag's location; 0 when it has none.
     */
    public int getLocationID()
    {
        return location == null ? 0 : location.getLocationID();
    }

    public Quantity getQuantity()
    {
        return quantity;
    }

    public void setQuantity(Quantity quantity)
    {
        this.quantity = quantity;
    }

    public Quantity getQuantityCommitted()
    {
        return quantityCommitted;
    }

    public void setQuantityCommitted(Quantity quantityCommitted)
    {
        this.quantityCommitted = quantityCommitted;
    }

    /**
     * The quantity on the tag that is not committed.
     */
    public Quantity getQuantityAvailable()
    {
        // Example: a quantity of 10 with 4 committed leaves 6.
        return quantity.subtract(quantityCommitted);
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public Tracking getTracking()
    {
        return tracking;
    }

    public void setTracking(Tracking tracking)
    {
        this.tracking = tracking == null ? new Tracking() : tracking;
    }

    public int getWOID()
    {
        return woID;
    }

    public void setWOID(int woID)
    {
        this.woID = woID;
    }

    public int getWOItemID()
    {
        return woItemID;
    }

    public void setWOItemID(int woItemID)
    {
        this.woItemID = woItemID;
    }

    public String getWONum()
    {
        return woNum;
    }

    public void setWONum(String woNum)
    {
        this.woNum = woNum;
    }

    /**
     * Whether the other tag's inventory may be put on this tag: the same part with the same
     * tracking.
     */
    public boolean isCompatible(Tag other)
    {
        // Returns false for null or a different part ID before any tracking is compared, so the
        // tracking rules are checked only for the same part.
        return other != null && other.partID == partID && isCompatible(other.getTracking());
    }

    /**
     * Whether inventory with that tracking may be put on this tag.
     */
    public boolean isCompatible(Tracking other)
    {
        // Leaves the tracking rules entirely to this tag's Tracking, with the other tracking as
        // the argument.
        return tracking.isCompatible(other);
    }
}
