/*
 * Holds a manufacture order's header as settable fields on top of Order, whose item type is bound
 * to MOItem. The location group is not a field here: getLocGroup and setLocGroup pass through to
 * Order's getLocationGroup and setLocationGroup, so both pairs of names read and write the same
 * value.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbo.LocationGroup;
import com.dortevia.fbo.Order;
import com.dortevia.sdk.constants.wo.MOStatusConst;

import java.util.Date;

/**
 * A manufacture order: the builds (MO items) a sales order or a user asks for.
 */
public class MO extends Order<MOItem>
{
    private static final long serialVersionUID = 1L;

    private String num = "";
    /**
     * Null until set.
     */
    private Date dateCreated = null;
    private int revision = 0;
    /**
     * A new MO starts in ENTERED status, at revision 0 and with no sales order.
     */
    private MOStatusConst status = MOStatusConst.ENTERED;
    private int qbClassID = 0;
    private int soID = 0;
    private int typeID = 0;

    public String getNum()
    {
        return num;
    }

    public void setNum(String num)
    {
        this.num = num;
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public int getRevision()
    {
        return revision;
    }

    public void setRevision(int revision)
    {
        this.revision = revision;
    }

    public MOStatusConst getStatus()
    {
        return status;
    }

    public void setStatus(MOStatusConst status)
    {
        this.status = status;
    }

    public int getQbClassID()
    {
        return qbClassID;
    }

    public void setQbClassID(int qbClassID)
    {
        this.qbClassID = qbClassID;
    }

    /**
     * The sales order the MO builds for; 0 for none.
     */
    public int getSOID()
    {
        return soID;
    }

    public void setSOID(int soID)
    {
        this.soID = soID;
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
     * The location group the MO is built in.
     */
    public LocationGroup getLocGroup()
    {
        return getLocationGroup();
    }

    /**
     * Changing it here changes what getLocationGroup returns, and the reverse.
     */
    public void setLocGroup(LocationGroup locationGroup)
    {
        setLocationGroup(locationGroup);
    }
}
