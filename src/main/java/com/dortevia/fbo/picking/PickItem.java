/*
 * Holds one pick line as mutable state and can write itself out as XML. The order it serves is
 * named by three int IDs, and getOrderType turns orderTypeID into a short name through
 * OrderTypeConst. Its source and destination are held as Tag and Location objects, alongside a
 * bare sourceTagID. isFinishable reads status and tag together. getXml writes the whole object
 * graph with Java serialisation, Base64-encodes the bytes and wraps them in a small JDOM document,
 * so every field's type must be Serializable.
 */
package com.dortevia.fbo.picking;

import com.dortevia.fbo.FBORuntimeException;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;

/**
 * An item of a pick: a quantity of a part for an order item, taken from a tag (once committed)
 * at a source location to a destination tag, with its tracking.
 */
public class PickItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int pickItemID = 0;
    private int orderID = 0;
    private int orderItemID = 0;
    private int orderTypeID = 0;
    private Part part = null;
    private UOM uom = null;
    /**
     * Starts at zero rather than null, so getQty returns a value before setQty is called.
     */
    private Quantity qty = Quantity.quantityZero;
    /**
     * A new item starts ENTERED and NORMAL. setStatus takes any value, but getStatusID and getXml
     * call methods on status, so it must not be set to null.
     */
    private PickItemStatusConst status = PickItemStatusConst.ENTERED;
    private PickItemTypeConst pickItemType = PickItemTypeConst.NORMAL;
    /**
     * tag holds the chosen tag object, while sourceTagID keeps only an ID. The two are set apart,
     * and nothing here keeps them in step.
     */
    private Tag tag = null;
    private int sourceTagID = 0;
    private Tag destinationTag = null;
    private Location sourceLocation = null;
    private int slotNum = 0;
    /**
     * Never null through this class: it starts as an empty Tracking, and setTracking swaps null
     * for a new one.
     */
    private Tracking tracking = new Tracking();
    /**
     * Null by default, which the getter reads as any location. An empty list is a different value
     * and is not turned into null here.
     */
    private ArrayList<Integer> availablePickLocationIDs = null;

    /**
     * The item's ID; new items not stored yet carry IDs below 1.
     */
    public int getPickItemID()
    {
        return pickItemID;
    }

    public void setPickItemID(int pickItemID)
    {
        this.pickItemID = pickItemID;
    }

    public int getOrderID()
    {
        return orderID;
    }

    public void setOrderID(int orderID)
    {
        this.orderID = orderID;
    }

    public int getOrderItemID()
    {
        return orderItemID;
    }

    public void setOrderItemID(int orderItemID)
    {
        this.orderItemID = orderItemID;
    }

    public int getOrderTypeID()
    {
        return orderTypeID;
    }

    public void setOrderTypeID(int orderTypeID)
    {
        this.orderTypeID = orderTypeID;
    }

    /**
     * The short name of the order's type ("PO", "SO", "WO", "TO").
     */
    public String getOrderType()
    {
        // Only a lookup on the stored ID. What comes back for 0 or an unknown ID depends on
        // OrderTypeConst.
        return OrderTypeConst.getConstant(orderTypeID);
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
        this.qty = qty;
    }

    public PickItemStatusConst getStatus()
    {
        return status;
    }

    public void setStatus(PickItemStatusConst status)
    {
        this.status = status;
    }

    public int getStatusID()
    {
        // Throws NullPointerException if status was set to null.
        return status.getId();
    }

    public PickItemTypeConst getPickItemType()
    {
        return pickItemType;
    }

    public void setPickItemType(PickItemTypeConst pickItemType)
    {
        this.pickItemType = pickItemType;
    }

    /**
     * The tag the item is picked from; null until one is chosen.
     */
    public Tag getTag()
    {
        return tag;
    }

    public void setTag(Tag tag)
    {
        this.tag = tag;
    }

    /**
     * The ID of the tag the item was first committed from; 0 for none.
     */
    public int getSourceTagID()
    {
        return sourceTagID;
    }

    public void setSourceTagID(int sourceTagID)
    {
        this.sourceTagID = sourceTagID;
    }

    public Tag getDestinationTag()
    {
        return destinationTag;
    }

    public void setDestinationTag(Tag destinationTag)
    {
        this.destinationTag = destinationTag;
    }

    public Location getSourceLocation()
    {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation)
    {
        this.sourceLocation = sourceLocation;
    }

    public int getSlotNum()
    {
        return slotNum;
    }

    public void setSlotNum(int slotNum)
    {
        this.slotNum = slotNum;
    }

    public Tracking getTracking()
    {
        return tracking;
    }

    public void setTracking(Tracking tracking)
    {
        // A caller may pass null and still read back an empty Tracking, so code using getTracking
        // needs no null check.
        this.tracking = tracking == null ? new Tracking() : tracking;
    }

    /**
     * The IDs of the locations the item may be picked from, for items picked from a set
     * location; null when any location will do.
     */
    public ArrayList<Integer> getAvailablePickLocationIDs()
    {
        return availablePickLocationIDs;
    }

    public void setAvailablePickLocationIDs(ArrayList<Integer> availablePickLocationIDs)
    {
        this.availablePickLocationIDs = availablePickLocationIDs;
    }

    /**
     * Whether finishing the pick finishes the item: it is committed to a tag.
     */
    public boolean isFinishable()
    {
        // All three tests must hold. A COMMITTED item whose tag has ID 0 is not finishable, and
        // neither is an ENTERED item on a tag with ID 12. The null test comes first, so
        // tag.getTagID() is never called on null.
        return status == PickItemStatusConst.COMMITTED && tag != null && tag.getTagID() > 0;
    }

    /**
     * The item as an XML document: a PickItem element with the item's ID and status as
     * attributes and, in its data element, the whole item (part, tags, locations and tracking
     * included) in serialised form, from which FBObjectFactory.createPickItem builds a copy.
     */
    public String getXml()
    {
        try {
            // The bytes are built first, so a serialisation failure throws before any XML exists.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            // Closing flushes the stream's buffered data into bytes. Reading toByteArray before
            // this could miss the tail of the stream.
            out.close();
            Element root = new Element("PickItem");
            root.setAttribute("pickItemID", Integer.toString(pickItemID));
            // The ID and status sit as plain attributes, readable without decoding data.
            // status.name() gives the constant's name.
            root.setAttribute("status", status.name());
            Element data = new Element("data");
            // Base64 turns the binary stream into characters that fit in XML text.
            data.setText(Base64.getEncoder().encodeToString(bytes.toByteArray()));
            root.addContent(data);
            return new XMLOutputter().outputString(new Document(root));
        }
        catch (IOException e) {
            // Any IOException comes out unchecked, with the item's ID in the message. This
            // includes NotSerializableException when an object reachable from a field cannot be
            // serialised.
            throw new FBORuntimeException("Cannot write pick item " + pickItemID + " as XML", e);
        }
    }
}
