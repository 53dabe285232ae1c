/*
 * Holds one unit's serial numbers keyed by PartTracking ID. A unit equals another exactly when
 * both hold the same IDs with the same numbers, and Tracking and TrackingItem keep lists of these
 * boxes.
 */
package com.dortevia.fbo.tracking;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One serialised unit: its serial numbers, one for each serial tracking of the part, by the
 * PartTracking ID.
 */
public class SerialBox implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<Integer, String> serialNumbers = new LinkedHashMap<Integer, String>();

    /**
     * The unit's serial number for that tracking; null when it has none.
     */
    public String getSerialNumber(int partTrackingID)
    {
        return serialNumbers.get(Integer.valueOf(partTrackingID));
    }

    public void setSerialNumber(int partTrackingID, String serialNumber)
    {
        serialNumbers.put(Integer.valueOf(partTrackingID), serialNumber);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the map contents regardless of insertion order, so two new boxes without
        // numbers are equal and hash alike.
        return obj instanceof SerialBox && ((SerialBox) obj).serialNumbers.equals(serialNumbers);
    }

    @Override
    public int hashCode()
    {
        return serialNumbers.hashCode();
    }
}
