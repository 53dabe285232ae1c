/*
 * Carries one candidate pick location for a part as a plain bean: the location's ID, name and sort
 * order, its group's ID and name, the location's own tag ID, and the Tag objects holding the part
 * there. Every field starts at 0, an empty string or an empty list, so an instance built without
 * setters reads as blank rather than null.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A location offered for picking a part: the location, its group, the location's own tag and the
 * part's tags found there.
 */
public class LocationInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int locationID = 0;
    private String locationName = "";
    private int sortOrder = 0;
    private int locationGroupID = 0;
    private String locationGroupName = "";
    private int tagID = 0;
    /**
     * Starts as an empty list rather than null, so callers may iterate it or add to it straight
     * away.
     */
    private ArrayList<Tag> tagList = new ArrayList<Tag>();

    public int getLocationID()
    {
        return locationID;
    }

    public void setLocationID(int locationID)
    {
        this.locationID = locationID;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public void setLocationName(String locationName)
    {
        this.locationName = locationName;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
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

    /**
     * Sets the name of the location group.
     */
    public void setLocationGroupName(String locationGroupName)
    {
        this.locationGroupName = locationGroupName;
    }

    /**
     * Sets the ID of the location's own tag.
     */
    public void setTagID(int tagID)
    {
        this.tagID = tagID;
    }

    /**
     * The part's tags at the location.
     */
    public ArrayList<Tag> getTagList()
    {
        // Returns the list itself, so adding or removing tags through it changes this location
        // info.
        return tagList;
    }

    public void setTagList(ArrayList<Tag> tagList)
    {
        this.tagList = tagList;
    }
}
