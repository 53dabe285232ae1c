/*
 * Holds one pick as plain mutable state: its IDs, status and priority as bare int codes, four
 * dates, and the live list of its PickItem objects. Nothing is computed. Each getter returns the
 * field as it was set. The dates and the item list are shared by reference, so a caller that
 * changes them changes the pick. The class is Serializable, so every PickItem in itemsList must be
 * serialisable too for a Pick to be written out.
 */
package com.dortevia.fbo.picking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A pick: the items to take from stock for orders, in one location group, with its status and
 * dates. dateLastModified is the stored pick's, so that a save can tell whether another user
 * changed the pick since it was loaded.
 */
public class Pick implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Each ID field is 0 until it is set, and no range check is made here.
     */
    private int pickID = 0;
    private String pickNum = "";
    private int typeID = 0;
    private int statusID = 0;
    private int priorityID = 0;
    private int locationGroupID = 0;
    /**
     * The three dates stay null until set, and nothing here keeps scheduled, started and finished
     * in order.
     */
    private Date dateScheduled = null;
    private Date dateStarted = null;
    private Date dateFinished = null;
    private Date dateLastModified = null;
    /**
     * Starts empty rather than null, so a new pick can take items at once.
     */
    private ArrayList<PickItem> itemsList = new ArrayList<PickItem>();

    public int getPickID()
    {
        return pickID;
    }

    public void setPickID(int pickID)
    {
        this.pickID = pickID;
    }

    public String getPickNum()
    {
        return pickNum;
    }

    public void setPickNum(String pickNum)
    {
        this.pickNum = pickNum;
    }

    public int getTypeID()
    {
        return typeID;
    }

    public void setTypeID(int typeID)
    {
        this.typeID = typeID;
    }

    public int getStatusID()
    {
        return statusID;
    }

    public void setStatusID(int statusID)
    {
        this.statusID = statusID;
    }

    public int getPriorityID()
    {
        return priorityID;
    }

    public void setPriorityID(int priorityID)
    {
        this.priorityID = priorityID;
    }

    public int getLocationGroupID()
    {
        return locationGroupID;
    }

    public void setLocationGroupID(int locationGroupID)
    {
        this.locationGroupID = locationGroupID;
    }

    public Date getDateScheduled()
    {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateStarted()
    {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted)
    {
        this.dateStarted = dateStarted;
    }

    public Date getDateFinished()
    {
        return dateFinished;
    }

    public void setDateFinished(Date dateFinished)
    {
        this.dateFinished = dateFinished;
    }

    public Date getDateLastModified()
    {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified)
    {
        this.dateLastModified = dateLastModified;
    }

    /**
     * The items (the list itself).
     */
    public ArrayList<PickItem> getItemsList()
    {
        return itemsList;
    }

    /**
     * Stores the caller's list itself, with no null check, so later changes to that list show
     * through getItemsList.
     */
    public void setItemsList(ArrayList<PickItem> itemsList)
    {
        this.itemsList = itemsList;
    }
}
