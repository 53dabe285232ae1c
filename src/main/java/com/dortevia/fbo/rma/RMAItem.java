/*
 * Holds one returned line as mutable state. It records what came back, why and what is done about
 * it, its type, and a list of RMAItemLink objects tying it to other orders. The issue and
 * resolution are free strings with no check against their lists here.
 */
package com.dortevia.fbo.rma;

import com.dortevia.fbo.UOM;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An item of a return: the product and quantity returned, why, what is done about it, and its
 * links to the orders it came from.
 */
public class RMAItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int rmaItemID = 0;
    private int lineNum = 0;
    private String productNum = "";
    /**
     * Starts at zero and uom at null, and no setter in this class changes either.
     */
    private Quantity quantity = Quantity.quantityZero;
    private UOM uom = null;
    private String returnIssue = "";
    /**
     * Null until setRMAType is called, unlike the text fields, which start empty.
     */
    private RMAItemTypeConst rmaType = null;
    private String resolution = "";
    /**
     * Starts empty and is handed out live by getRMALinksList, which is the only way to add links.
     */
    private ArrayList<RMAItemLink> rmaLinksList = new ArrayList<RMAItemLink>();

    public int getRMAItemID()
    {
        return rmaItemID;
    }

    public void setRMAItemID(int rmaItemID)
    {
        this.rmaItemID = rmaItemID;
    }

    public int getLineNum()
    {
        return lineNum;
    }

    public void setLineNum(int lineNum)
    {
        this.lineNum = lineNum;
    }

    public String getProductNum()
    {
        return productNum;
    }

    public void setProductNum(String productNum)
    {
        this.productNum = productNum;
    }

    public Quantity getQuantity()
    {
        return quantity;
    }

    public UOM getUOM()
    {
        return uom;
    }

    /**
     * Why the item came back (an item of the "RMA Issue" list).
     */
    public String getReturnIssue()
    {
        return returnIssue;
    }

    public void setReturnIssue(String returnIssue)
    {
        this.returnIssue = returnIssue;
    }

    public RMAItemTypeConst getRMAType()
    {
        return rmaType;
    }

    public void setRMAType(RMAItemTypeConst rmaType)
    {
        this.rmaType = rmaType;
    }

    /**
     * What is done about it (an item of the "RMA Resolution" list).
     */
    public String getResolution()
    {
        return resolution;
    }

    public void setResolution(String resolution)
    {
        this.resolution = resolution;
    }

    public ArrayList<RMAItemLink> getRMALinksList()
    {
        return rmaLinksList;
    }
}
