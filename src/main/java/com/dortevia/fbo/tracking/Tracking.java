/*
 * Groups the tracking values recorded for one quantity of a part, one TrackingItem per
 * PartTracking ID, and answers questions across them: which item carries the serial units, whether
 * two quantities may be merged, and how the whole reads as text. Items are kept in insertion
 * order, which every listing and the text output follow. Serial calls are forwarded to the first
 * item whose tracking is serial, so the units live on that item rather than here.
 */
package com.dortevia.fbo.tracking;

import com.dortevia.fbo.FBORuntimeException;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The tracking of a quantity of a part on a record (a tag, a pick item, a ship item ...): one
 * item for each tracking of the part, the serial units on the item of serial tracking.
 */
public class Tracking implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The items by PartTracking ID, in the order of the part's trackings. */
    private final LinkedHashMap<Integer, TrackingItem> items = new LinkedHashMap<Integer, TrackingItem>();

    /**
     * Adds the item, replacing one of the same tracking.
     */
    public void addTrackingItem(TrackingItem item)
    {
        // A LinkedHashMap keeps a key's first position when its value is replaced, so a replacing
        // item takes the old item's place in the order.
        items.put(Integer.valueOf(item.getPartTrackingID()), item);
    }

    /**
     * The items, in the order of the part's trackings.
     */
    public ArrayList<TrackingItem> getTrackingItems()
    {
        // A new list on each call, so adding to or removing from it leaves the items unchanged;
        // the items themselves are shared.
        return new ArrayList<TrackingItem>(items.values());
    }

    /**
     * The item of that tracking, or null.
     */
    public TrackingItem getTrackingItem(int partTrackingID)
    {
        return items.get(Integer.valueOf(partTrackingID));
    }

    public boolean hasTrackingItem()
    {
        return !items.isEmpty();
    }

    /**
     * The items of expiration date tracking that hold a date.
     */
    public ArrayList<TrackingItem> getExpirationDateItems()
    {
        ArrayList<TrackingItem> list = new ArrayList<TrackingItem>();
        for (TrackingItem item : items.values()) {
            // For this type getTracking returns the stored value, so a null there means no date
            // was entered.
            if (item.getPartTracking().getTypeID() == PartTracking.TYPE_EXPIRATION_DATE && item.getTracking() != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The item of serial tracking (which holds the serial units), or null when the part has no
     * serial tracking.
     */
    public TrackingItem getSerialTracking()
    {
        for (TrackingItem item : items.values()) {
            // Only the first serial item is returned; a later one is never reached.
            if (item.getPartTracking().isSerial()) {
                return item;
            }
        }
        return null;
    }

    /**
     * The serial units (a new list; empty without serial tracking).
     */
    public ArrayList<SerialBox> getSerialList()
    {
        TrackingItem serial = getSerialTracking();
        return serial == null ? new ArrayList<SerialBox>() : serial.getSerialList();
    }

    /**
     * Sets the serial units for a quantity, as {@link TrackingItem#setSerialList} does.
     *
     * @throws FBORuntimeException when there are units to set but no serial tracking
     */
    public void setSerialList(Quantity qty, ArrayList<SerialBox> serials)
    {
        TrackingItem serial = getSerialTracking();
        if (serial != null) {
            serial.setSerialList(qty, serials);
        }
        else if (serials != null && !serials.isEmpty()) {
            throw new FBORuntimeException("The tracking has no serial tracking to hold " + serials.size() + " serial numbers");
        }
    }

    /**
     * Whether quantities with the two trackings may be put together: every tracking other than
     * serial tracking holds the same value on both (a tracking one of them lacks counts as
     * empty). Serial numbers go with each unit and do not matter.
     */
    public boolean isCompatible(Tracking other)
    {
        // A null other is treated as a tracking with no items, so every non-serial value here must
        // be null for a match.
        if (other == null) {
            other = new Tracking();
        }
        // The union of both ID sets, so a tracking present on only one side is still compared,
        // against null on the other.
        LinkedHashMap<Integer, TrackingItem> all = new LinkedHashMap<Integer, TrackingItem>(items);
        for (TrackingItem item : other.items.values()) {
            all.putIfAbsent(Integer.valueOf(item.getPartTrackingID()), item);
        }
        for (TrackingItem item : all.values()) {
            if (item.getPartTracking().isSerial()) {
                continue;
            }
            TrackingItem mine = getTrackingItem(item.getPartTrackingID());
            TrackingItem theirs = other.getTrackingItem(item.getPartTrackingID());
            String mineInfo = mine == null ? null : mine.getInfo();
            String theirInfo = theirs == null ? null : theirs.getInfo();
            // Values are compared by their getInfo text: lot "A" against a missing lot compares
            // "A" with null and returns false, while Money 1.50 and 1.5 both give "1.5" and match.
            if (mineInfo == null ? theirInfo != null : !mineInfo.equals(theirInfo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tracking as text: the values of the trackings whose type bit is in the mask (see
     * {@link PartTracking#getTypeBit()}), joined by the separator; serial units give their
     * serial numbers. With names, each value follows its tracking's name and a colon.
     */
    public String trackingToStringWithSeparator(String separator, int typeMask, boolean withNames)
    {
        StringBuilder text = new StringBuilder();
        for (TrackingItem item : items.values()) {
            PartTracking partTracking = item.getPartTracking();
            if ((partTracking.getTypeBit() & typeMask) == 0) {
                continue;
            }
            ArrayList<String> values = new ArrayList<String>();
            if (partTracking.isSerial()) {
                // Each box is asked for the number under this tracking's ID, and a box without one
                // adds nothing.
                for (SerialBox box : getSerialList()) {
                    String serial = box.getSerialNumber(partTracking.getPartTrackingID());
                    if (serial != null) {
                        values.add(serial);
                    }
                }
            }
            else if (item.getInfo() != null) {
                values.add(item.getInfo());
            }
            // A tracking with nothing to show adds neither its name nor a separator.
            if (values.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(separator);
            }
            if (withNames) {
                text.append(partTracking.getName()).append(": ");
            }
            // The same separator also joins the serial numbers, so with names and ", " a lot and
            // two serials read "Lot: A, Serial: S1, S2".
            text.append(String.join(separator, values));
        }
        return text.toString();
    }

    /**
     * The tracking as text: every value, joined by ", ".
     *
     * @param withNames each value follows its tracking's name and a colon
     * @param withSerials whether serial numbers are listed
     */
    public String toString(boolean withNames, boolean withSerials)
    {
        // 0x0FFF sets the bits of every type up to 120; without serials the serial bit 1 << (40 /
        // 10 - 1) = 0x8 is cleared, leaving 0x0FF7.
        int mask = 0x0FFF;
        if (!withSerials) {
            mask &= ~(1 << (PartTracking.TYPE_SERIAL_NUMBER / 10 - 1));
        }
        return trackingToStringWithSeparator(", ", mask, withNames);
    }
}
