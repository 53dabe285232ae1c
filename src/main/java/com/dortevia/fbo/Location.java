/*
 * Holds one location as a mutable bean, keeping its group's ID and a copy of the group's name side
 * by side. Nothing ties the two together, so whoever fills it must set both. Strings start empty
 * and numbers at 0, so an unfilled location holds no nulls.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * A location of a location group, as built from its Location row and the name of its group.
 */
public class Location implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int locationID = 0;
    private String name = "";
    private int locationGroupID = 0;
    private String locationGroupName = "";
    private int sortOrder = 0;

    public int getLocationID()
    {
        return locationID;
    }

    public void setLocationID(int locationID)
    {
        this.locationID = locationID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getLocationGroupID()
    {
        return locationGroupID;
    }

    public void setLocationGroupID(int locationGroupID)
    {
        this.locationGroupID = locationGroupID;
    }

    public String getLocationGroupName()
    {
        return locationGroupName;
    }

    public void setLocationGroupName(String locationGroupName)
    {
        this.locationGroupName = locationGroupName;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }
}
