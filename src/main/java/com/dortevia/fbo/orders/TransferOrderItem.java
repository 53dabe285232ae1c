/*
 * Holds one transfer order line as a mutable bean: the part's number and description as text, the
 * quantity and its unit, and numeric type and status IDs. getType and getStatusString turn those
 * IDs into names through the SDK constant classes. The stored IDs stay the source, and the names
 * are looked up again on each call.
 */
package com.dortevia.fbo.orders;

import com.dortevia.fbo.UOM;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An item of a transfer order (an XOItem row): the part moved (its number and description), the
 * quantity, its type and status, and when it is scheduled.
 */
public class TransferOrderItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int transferOrderItemID = 0;
    private int lineItem = 0;
    private String lineNumber = "";
    private String lineDescription = "";
    private Quantity quantityToFulfill = Quantity.quantityZero;
    private UOM uom = null;
    /**
     * Both IDs start at 0 until set; the name getters look them up on every call.
     */
    private int typeID = 0;
    private int statusID = 0;
    private Date dateScheduled = null;

    public int getTransferOrderItemID()
    {
        return transferOrderItemID;
    }

    public void setTransferOrderItemID(int transferOrderItemID)
    {
        this.transferOrderItemID = transferOrderItemID;
    }

    /**
     * The line's position in the order.
     */
    public int getLineItem()
    {
        return lineItem;
    }

    public void setLineItem(int lineItem)
    {
        this.lineItem = lineItem;
    }

    /**
     * The number of the part on the line.
     */
    public String getLineNumber()
    {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public String getLineDescription()
    {
        return lineDescription;
    }

    public void setLineDescription(String lineDescription)
    {
        this.lineDescription = lineDescription;
    }

    public Quantity getQuantityToFulfill()
    {
        return quantityToFulfill;
    }

    public void setQuantityToFulfill(Quantity quantityToFulfill)
    {
        this.quantityToFulfill = quantityToFulfill;
    }

    public UOM getUOM()
    {
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    public int getTypeID()
    {
        return typeID;
    }

    public void setTypeID(int typeID)
    {
        this.typeID = typeID;
    }

    /**
     * The name of the item's type.
     */
    public String getType()
    {
        // Returns whatever TOItemTypeConst.getConstant gives for the stored ID.
        return TOItemTypeConst.getConstant(typeID);
    }

    public int getStatusID()
    {
        return statusID;
    }

    public void setStatusID(int statusID)
    {
        this.statusID = statusID;
    }

    /**
     * The name of the item's status.
     */
    public String getStatusString()
    {
        TOItemStatusConst status = TOItemStatusConst.getConstant(statusID);
        // An ID with no status constant gives an empty string rather than null, so the result can
        // be shown directly.
        return status == null ? "" : status.getName();
    }

    public Date getDateScheduled()
    {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }
}
