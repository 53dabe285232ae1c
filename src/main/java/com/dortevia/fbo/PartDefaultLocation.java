/*
 * Wraps one Location as a part's default location; the location is fixed at construction, and a
 * Part keeps a list of these.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * The location a part is put away to and picked from by default in one location group.
 */
public class PartDefaultLocation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Location location;

    public PartDefaultLocation(Location location)
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }
}
