/*
 * Keeps the order-level data shared by every kind of order, together with its list of items, typed
 * by T so each kind of order keeps its own item class. The items form a tree through each item's
 * parent ID. getItems(level) walks up that tree to cut it at a depth.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * An order: its items, the date it is scheduled for and the location group it is fulfilled
 * from.
 */
public class Order<T extends OrderItem> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private Date dateScheduled = null;
    private LocationGroup locationGroup = null;
    private ArrayList<T> items = new ArrayList<T>();

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public Date getDateScheduled()
    {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }

    public LocationGroup getLocationGroup()
    {
        return locationGroup;
    }

    public void setLocationGroup(LocationGroup locationGroup)
    {
        this.locationGroup = locationGroup;
    }

    /**
     * All the items (the list itself).
     */
    public ArrayList<T> getItems()
    {
        return items;
    }

    /**
     * The items down to a level of the item tree: level 1 is the items of the order itself (those
     * whose parent is not an item of the order), level 2 adds the items that belong to them, and
     * so on.
     */
    public ArrayList<T> getItems(int level)
    {
        // Indexes the items by ID so each parent is found in one lookup; items with an ID of 0 or
        // less are left out, so they can never act as a parent.
        HashMap<Integer, T> byID = new HashMap<Integer, T>();
        for (T item : items) {
            if (item.getID() > 0) {
                byID.put(Integer.valueOf(item.getID()), item);
            }
        }
        ArrayList<T> list = new ArrayList<T>();
        for (T item : items) {
            // Counts how deep the item lies by following parent IDs upward; an item whose parent
            // ID matches no indexed item, such as 0, is at depth 1.
            int depth = 1;
            T parent = byID.get(Integer.valueOf(item.getParentItemID()));
            // Stops once depth passes level, so a loop in the parent IDs cannot run forever.
            // Example with A (ID 1, parent 0), B (ID 2, parent 1), C (ID 3, parent 2) and level 2:
            // A gets depth 1, B depth 2 and C depth 3, so the list holds A and B.
            while (parent != null && parent != item && depth <= level) {
                depth++;
                parent = byID.get(Integer.valueOf(parent.getParentItemID()));
            }
            if (depth <= level) {
                list.add(item);
            }
        }
        return list;
    }
}
