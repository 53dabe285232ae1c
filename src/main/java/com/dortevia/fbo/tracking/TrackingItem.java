/*
 * Holds the value of one tracking and converts it to and from the text stored for it. getInfo
 * writes the text according to the value's Java type, while parseInfo rebuilds a value according
 * to the tracking's type, so a value round-trips only when the two agree. Serial tracking ignores
 * the value and keeps a list of SerialBox units instead, filled by setSerialList.
 */
package com.dortevia.fbo.tracking;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The value of one tracking of a part on a record: a lot number, a date, an amount ... or, for
 * serial tracking, the serialised units.
 */
public class TrackingItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** How dates are stored in TrackingInfo.info and shown. */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final PartTracking partTracking;
    /**
     * Kept even for serial tracking, where getTracking never returns it.
     */
    private Object tracking;
    private ArrayList<SerialBox> serialList = new ArrayList<SerialBox>();

    /**
     * @param tracking the value: a String for lot, revision and text, a Date for dates, Money,
     *            a Quantity for quantity and count, a Boolean for a checkbox; unused for serial
     *            tracking, whose units are set by {@link #setSerialList}
     */
    public TrackingItem(PartTracking partTracking, Object tracking)
    {
        this.partTracking = partTracking;
        this.tracking = tracking;
    }

    public PartTracking getPartTracking()
    {
        return partTracking;
    }

    public int getPartTrackingID()
    {
        return partTracking.getPartTrackingID();
    }

    /**
     * The value; for serial tracking, the list of serialised units.
     */
    public Object getTracking()
    {
        // For serial tracking this is a fresh copy of the units, never null.
        return partTracking.isSerial() ? getSerialList() : tracking;
    }

    /**
     * The serialised units (empty unless this is serial tracking).
     */
    public ArrayList<SerialBox> getSerialList()
    {
        return new ArrayList<SerialBox>(serialList);
    }

    /**
     * Sets the units for a quantity: the first units of the list, as many as the quantity counts;
     * when the list holds fewer, units without serial numbers yet make up the rest.
     */
    public void setSerialList(Quantity qty, ArrayList<SerialBox> serials)
    {
        // intValue drops the fraction, so a quantity of 2.7 yields two units, and zero or a
        // negative quantity yields none.
        int count = qty == null ? 0 : qty.toBigDecimal().intValue();
        ArrayList<SerialBox> list = new ArrayList<SerialBox>();
        for (int i = 0; i < count; i++) {
            // Quantity 3 with serials [a] gives [a, new, new]; units past the count are dropped.
            list.add(serials != null && i < serials.size() ? serials.get(i) : new SerialBox());
        }
        serialList = list;
    }

    /**
     * The value in the text form TrackingInfo.info stores it in; null when there is none.
     */
    public String getInfo()
    {
        if (tracking == null) {
            return null;
        }
        if (tracking instanceof Date) {
            // A new formatter on each call, as a SimpleDateFormat keeps mutable state; the time of
            // day is dropped from the text.
            return new SimpleDateFormat(DATE_FORMAT).format((Date) tracking);
        }
        if (tracking instanceof Money) {
            // Trailing zeros go, so 12.50 gives "12.5", and toPlainString keeps 100 as "100"
            // instead of "1E+2".
            return ((Money) tracking).toBigDecimal().stripTrailingZeros().toPlainString();
        }
        if (tracking instanceof Quantity) {
            return ((Quantity) tracking).toBigDecimal().stripTrailingZeros().toPlainString();
        }
        return tracking.toString();
    }

    /**
     * The value of a tracking from its stored text form.
     */
    public static Object parseInfo(PartTracking partTracking, String info)
    {
        if (info == null) {
            return null;
        }
        switch (partTracking.getTypeID()) {
            case PartTracking.TYPE_EXPIRATION_DATE:
            case PartTracking.TYPE_DATE:
                try {
                    // Parsed in the default time zone, the same one getInfo formats in.
                    return new SimpleDateFormat(DATE_FORMAT).parse(info);
                }
                catch (ParseException e) {
                    throw new IllegalArgumentException("Tracking " + partTracking.getName() + " holds no date: " + info, e);
                }
            case PartTracking.TYPE_MONEY:
                // Text that is not a number makes BigDecimal throw NumberFormatException, which
                // unlike a bad date is not wrapped.
                return new Money(new BigDecimal(info));
            case PartTracking.TYPE_QUANTITY:
            case PartTracking.TYPE_COUNT:
                return new Quantity(new BigDecimal(info));
            case PartTracking.TYPE_CHECKBOX:
                // Only "true", in any case, gives TRUE; any other text gives FALSE.
                return Boolean.valueOf(info);
            default:
                // Every other type, serial included, comes back as the text itself.
                return info;
        }
    }
}
