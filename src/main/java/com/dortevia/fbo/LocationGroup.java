/*
 * Holds the ID of one location group, which an Order points to; the ID stays 0 until
 * setLocationGroupID is called.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * A location group (a warehouse), by its ID.
 */
public class LocationGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int locationGroupID = 0;

    public int getLocationGroupID()
    {
        return locationGroupID;
    }

    public void setLocationGroupID(int locationGroupID)
    {
        this.locationGroupID = locationGroupID;
    }
}
