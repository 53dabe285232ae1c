/*
 * Describes one tracking a part can carry. Its row ID, name, abbreviation and numeric type are
 * fixed at construction, and the type is one of the TYPE_ constants. Tracking, TrackingItem and
 * the text output read that type through isSerial, getTypeBit and getTypeID to decide how a value
 * is stored, parsed and shown.
 */
package com.dortevia.fbo.tracking;

import java.io.Serializable;

/**
 * A kind of tracking a part carries (a lot number, an expiration date, a serial number ...), as
 * its PartTracking row gives it.
 */
public class PartTracking implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Tracking types (PartTracking.typeID). */
    public static final int TYPE_EXPIRATION_DATE = 30;
    public static final int TYPE_SERIAL_NUMBER = 40;
    public static final int TYPE_DATE = 50;
    public static final int TYPE_MONEY = 70;
    public static final int TYPE_QUANTITY = 80;
    public static final int TYPE_COUNT = 90;
    public static final int TYPE_CHECKBOX = 100;

    private final int partTrackingID;
    private final String name;
    private final String abbr;
    private final int typeID;

    public PartTracking(int partTrackingID, String name, String abbr, int typeID)
    {
        this.partTrackingID = partTrackingID;
        this.name = name;
        this.abbr = abbr;
        this.typeID = typeID;
    }

    public int getPartTrackingID()
    {
        return partTrackingID;
    }

    public String getName()
    {
        return name;
    }

    public int getTypeID()
    {
        return typeID;
    }

    /**
     * Whether each unit carries its own value (a serial number) rather than the whole quantity
     * sharing one.
     */
    public boolean isSerial()
    {
        return typeID == TYPE_SERIAL_NUMBER;
    }

    /**
     * The bit of this tracking's type in the type masks that select trackings (lot number 0x1,
     * revision 0x2, expiration date 0x4, serial number 0x8 ... checkbox 0x200).
     */
    public int getTypeBit()
    {
        // Integer division drops the last digit before the shift: serial number 40 gives 40 / 10 -
        // 1 = 3 and 1 << 3 = 0x8, and types within the same ten share one bit.
        return 1 << (typeID / 10 - 1);
    }
}
